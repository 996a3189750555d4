/**
 * Stand-in for Play services' Task: completes once with a result; completion listeners run on the
 * completing thread.
 */
package async;

import java.util.ArrayList;
import java.util.List;

public class PendingResult {
    private boolean complete;
    private Object result;
    private final List<CompletionListener> listeners = new ArrayList<>();

    public synchronized boolean isSuccessful() {
        return complete;
    }

    public synchronized Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        return result;
    }

    public PendingResult addOnCompleteListener(CompletionListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // An already complete task runs the listener at once on the caller's thread, before this
        // returns, where Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }

    /** Completes the task with result (later calls are ignored) and runs the waiting listeners. */
    public void complete(Object result) {
        List<CompletionListener> run;
        synchronized (this) {
            if (complete) return;
            complete = true;
            this.result = result;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CompletionListener listener : run) listener.onComplete(this);
    }
}
