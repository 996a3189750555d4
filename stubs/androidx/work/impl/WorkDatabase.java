/** Stand-in for AndroidX WorkManager's WorkDatabase; no app job reaches it, so it holds no data. */
package androidx.work.impl;

public class WorkDatabase {
    private final z0.r_2 workSpecDao = new z0.r_2(this);

    /** workSpecDao */
    public z0.r_2 t() {
        return workSpecDao;
    }

    public void beginTransaction() {
    }

    public void setTransactionSuccessful() {
    }

    public void endTransaction() {
    }

    public void assertNotSuspendingTransaction() {
    }
}
