/** Stand-in for AndroidX WorkManager's Logger (short name): {@code f(tag)} = prefixed tag, {@code d()} = the logger, {@code e} = info, {@code a} = debug. */
package q0;

import android.util.Log;

public final class v_2 {
    private static final v_2 INSTANCE = new v_2();

    public static String f(String tag) {
        String prefixed = "WM-" + tag;
        return prefixed.length() > 23 ? prefixed.substring(0, 23) : prefixed;
    }

    public static v_2 d() {
        return INSTANCE;
    }

    public void e(String tag, String message) {
        Log.i(tag, message);
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }
}
