package tw.talrator.cyclepower;

import com.ansca.corona.CoronaView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (mvn test-compile exec:java). It prints each event the app
 * sends to Corona, and hands each line of standard input, "MODE TEXT", to the Corona view's
 * listener as the Lua side would, printing the answer. It ends at the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        CoronaView view = AppHarness.launchCorona();
        int printed = 0;
        for (String line = lines.poll(); !END.equals(line); line = lines.poll()) {
            printed = print(view, printed);
            if (line != null && !line.trim().isEmpty()) {
                String[] parts = line.trim().split(" ", 2);
                Object answer = view.dispatchLuaEvent(parts[0], parts.length > 1 ? parts[1] : null);
                System.out.println("Lua -> " + parts[0] + ": answer " + answer);
            }
            AppHarness.idle(20);
        }
        AppHarness.idle(2000);
        print(view, printed);
    }

    private static int print(CoronaView view, int printed) {
        List<Hashtable<Object, Object>> events = view.getSentEvents();
        for (Hashtable<Object, Object> event : events.subList(printed, events.size())) {
            System.out.println("Corona <- " + event.get("mode") + ": " + event.get("kt"));
        }
        return events.size();
    }
}
