/** Stand-in for AndroidX SQLite's SupportSQLiteOpenHelper.Factory (WorkDatabase internals): a = create. */
package Z;

public interface b_2 {
    c_2 a(a_2 configuration);
}
