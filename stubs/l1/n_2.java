/**
 * Stand-in for Play services' Task (short name as the code spells it): completes once with a
 * result; h() = isSuccessful, f() = getResult; completion listeners run on the completing thread.
 */
package l1;

import java.util.ArrayList;
import java.util.List;

public class n_2 {
    private boolean complete;
    private Object result;
    private final List<d_2> listeners = new ArrayList<>();

    public synchronized boolean h() {
        return complete;
    }

    public synchronized Object f() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        return result;
    }

    public n_2 addOnCompleteListener(d_2 listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.c(this);
        return this;
    }

    /** Completes the task with result (later calls are ignored) and runs the waiting listeners. */
    public void complete(Object result) {
        List<d_2> run;
        synchronized (this) {
            if (complete) return;
            complete = true;
            this.result = result;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (d_2 listener : run) listener.c(this);
    }
}
