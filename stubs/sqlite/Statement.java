/** Stand-in for AndroidX WorkManager internals (SupportSQLiteStatement); only TaskCallable kinds 6 and default name it, and no app job reaches them. */
package sqlite;

public interface Statement {
    int executeUpdate();
}
