/** Stand-in for AndroidX SQLite's SupportSQLiteOpenHelper.Configuration (WorkDatabase internals): b = name, c = callback. */
package Z;

public class a_2 {
    public String b;
    public E1.b_2 c;
}
