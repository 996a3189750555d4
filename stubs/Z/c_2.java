/** Stand-in for AndroidX SQLite's SupportSQLiteOpenHelper (WorkDatabase internals); no app job opens it. */
package Z;

public interface c_2 {
}
