/** Stand-in for AndroidX SQLite's FrameworkSQLiteOpenHelper (WorkDatabase internals); no app job opens it. */
package a0;

import android.content.Context;

public class h_2 implements Z.c_2 {
    public h_2(Context context, String name, E1.b_2 callback, boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
    }
}
