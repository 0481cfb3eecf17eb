package tw.talrator.cyclepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ansca.corona.CoronaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsUpdateCheckThenCoronaScreenWithoutServer() {
        MainActivity activity = AppHarness.launch();
        AppHarness.idleUntil(() -> AppHarness.coronaFragment(activity) != null);
        AppHarness.idle(600);
        CoronaView corona = activity.findViewById(R.id.view_outer);
        assertNotNull(corona);
        assertEquals(1, AppHarness.sent(corona, "zipName").size());
    }
}
