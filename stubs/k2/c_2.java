/** Stand-in for kotlinx-coroutines-android's HandlerContext (its private handler as d); only ActionDispatcher kind 2 names it, and no app job reaches it. */
package k2;

import android.os.Handler;

public class c_2 {
    public Handler d;
}
