/** Stand-in for AndroidX WorkManager's WorkSpecDao; {@code getWorkSpec(id)}, none stored; {@code resetStatement} as TaskCallable reads it. */
package androidx.work.impl.model;

import androidx.work.impl.WorkDatabase;

public final class WorkSpecDao {
    public final WorkDatabase db;
    public final sql.SharedStatement resetStatement = new sql.SharedStatement();

    public WorkSpecDao(WorkDatabase db) {
        this.db = db;
    }

    public WorkSpec getWorkSpec(String id) {
        // Always null, unlike the library's DAO, which reads the stored spec.
        return null;
    }
}
