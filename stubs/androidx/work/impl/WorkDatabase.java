/** Stand-in for AndroidX WorkManager's WorkDatabase; no app job reaches it, so it holds no data. */
package androidx.work.impl;

import androidx.work.impl.model.WorkSpecDao;

public class WorkDatabase {
    private final WorkSpecDao workSpecDao = new WorkSpecDao(this);

    public WorkSpecDao workSpecDao() {
        return workSpecDao;
    }

    /**
     * Does nothing, unlike Room, which opens a database transaction.
     */
    public void beginTransaction() {
    }

    public void setTransactionSuccessful() {
    }

    public void endTransaction() {
    }

    public void assertNotSuspendingTransaction() {
    }
}
