/** Stand-in for AndroidX WorkManager's WorkSpecDao (short name); {@code i(id)} = getWorkSpec, none stored; {@code resetStatement} as TaskCallable reads it. */
package z0;

import androidx.work.impl.WorkDatabase;

public final class r_2 {
    public final WorkDatabase db;
    public final sql.SharedStatement resetStatement = new sql.SharedStatement();

    public r_2(WorkDatabase db) {
        this.db = db;
    }

    public o_2 i(String id) {
        return null;
    }
}
