/** Stand-in for AndroidX SQLite's SupportSQLiteOpenHelper (WorkDatabase internals); no app job opens it. */
package androidx.sqlite.db;

public interface SupportSQLiteOpenHelper {
    /** The database to open: {@code name} and the {@code callback} that sets it up. */
    class Configuration {
        public String name;
        public Callback callback;
    }

    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }

    /** No app job uses it. */
    class Callback {
    }
}
