/*
 * Thin logging wrapper: debug calls are dropped, while error and info messages are formatted with
 * String.format and logged under one fixed tag.
 */
package tw.talrator.cyclepower;

import android.util.Log;

public class Logger {
    public static void d(String s, Object... args) {
    }

    /**
     * A format that does not fit its arguments throws inside the try, and then nothing is logged.
     */
    public static void e(String s, Object... args) {
        try {
            Log.e("Logger", String.format(s, args));
        } catch (Exception e) {
        }
    }

    public static void i(String s, Object... args) {
        try {
            Log.i("Logger", String.format(s, args));
        } catch (Exception e) {
        }
    }
}
