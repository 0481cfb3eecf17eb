package tw.talrator.cyclepower;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ansca.corona.CoronaView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.LangMapping;
import tw.talrator.cyclepower.fragement.CoronaFragment;
import tw.talrator.cyclepower.service.BLEService;

/**
 * Plays the phone's part for the tests and the start: Bluetooth on, BLEService started and bound
 * as Android does it, the app launched from its launcher intent, and the main looper run.
 */
public final class AppHarness {
    /** A loopback port where no update server listens, unless a test starts one. */
    public static final String NO_UPDATE_SERVER = "http://127.0.0.1:1/updateinfo.json";

    public static BLEService service;

    private AppHarness() {
    }

    /**
     * Launches MainActivity as the launcher does, without waiting for the update check.
     */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        resetAppState();
        if (System.getProperty("cyclepower.update_url") == null) {
            System.setProperty("cyclepower.update_url", NO_UPDATE_SERVER);
        }
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();

        Intent serviceIntent = new Intent(app, BLEService.class);
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class, serviceIntent)
                .create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(serviceIntent));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Launches the app and waits until the Corona screen shows and BLEService is bound.
     */
    public static CoronaView launchCorona() {
        MainActivity activity = launch();
        idleUntil(() -> coronaFragment(activity) != null && coronaFragment(activity).getView() != null);
        idle(600);
        return activity.findViewById(R.id.view_outer);
    }

    public static CoronaFragment coronaFragment(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof CoronaFragment ? (CoronaFragment) fragment : null;
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /**
     * Runs the main looper for this many milliseconds of its clock; at least as much wall-clock
     * time passes, as the app's background threads need.
     */
    public static void idle(long ms) {
        for (long done = 0; done < ms; done += 10) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Hands a Lua event to the app, as the Corona side does, then runs the main looper. */
    public static Object lua(CoronaView view, String mode, Object text) {
        Object answer = view.dispatchLuaEvent(mode, text);
        idle(50);
        return answer;
    }

    /** The kt values of the events of that mode sent to Corona so far. */
    public static List<String> sent(CoronaView view, String mode) {
        List<String> values = new ArrayList<>();
        for (Hashtable<Object, Object> event : view.getSentEvents()) {
            if (mode.equals(event.get("mode"))) {
                values.add((String) event.get("kt"));
            }
        }
        return values;
    }

    /**
     * The app keeps some state in statics, which outlive a test's application. The local broadcast
     * manager is one: without a new one, the screens of earlier tests would still get this test's
     * broadcasts and act on them. The DFU library's progress receiver, kept by the screens of
     * earlier tests, was registered with the old one.
     */
    private static void resetAppState() {
        MainApplication.setCurrentType(CyclePowerData.DATA_TYPE.NORMAL);
        for (LangMapping mapping : LangMapping.values()) {
            MainApplication.setLangStr(mapping, null);
        }
        CoronaFragment.setAutoReconnect(false);
        try {
            for (Field field : new Field[]{MyDBHelper.class.getDeclaredField("instance"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    DfuServiceListenerHelper.class.getDeclaredField("mProgressBroadcastReceiver")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
