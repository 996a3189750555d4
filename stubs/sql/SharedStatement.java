/** Stand-in for AndroidX WorkManager internals (Room's SharedSQLiteStatement); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package sql;

import sqlite.Statement;

public class SharedStatement {
    /**
     * Room's SharedSQLiteStatement returns a statement here; this throws.
     */
    public Statement acquire() {
        throw new UnsupportedOperationException("WorkManager internals are not part of the stand-in");
    }

    public void release(Statement statement) {
    }
}
