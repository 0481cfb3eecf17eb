package tw.talrator.cyclepower;

import androidx.core.util.Pair;

import com.ansca.corona.CoronaView;

import java.util.Hashtable;

public class Utils {
    /**
     * Sends the event table {name: name, first: second, ...} to the Corona side.
     */
    @SafeVarargs
    public static void sendToCorona(CoronaView view, String name, Pair<String, String>... fields) {
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("name", name);
        for (Pair<String, String> field : fields) {
            event.put(field.first, field.second);
        }
        view.sendEvent(event);
    }

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }
}
