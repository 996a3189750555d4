/** Stand-in for kotlinx-coroutines-android's HandlerContext (its private handler field as handler); only ActionDispatcher kind 2 names it, and no app job reaches it. */
package coroutines;

import android.os.Handler;

public class HandlerContext {
    public Handler handler;
}
