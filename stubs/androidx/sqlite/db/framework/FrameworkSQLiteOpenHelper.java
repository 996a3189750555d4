/** Stand-in for AndroidX SQLite's FrameworkSQLiteOpenHelper (WorkDatabase internals); no app job opens it. */
package androidx.sqlite.db.framework;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {
    /**
     * Ignores all its arguments and can open no database, unlike the library's helper.
     */
    public FrameworkSQLiteOpenHelper(Context context, String name, SupportSQLiteOpenHelper.Callback callback, boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
    }
}
