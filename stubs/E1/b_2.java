/** Stand-in for AndroidX SQLite's SupportSQLiteOpenHelper.Callback (WorkDatabase internals); no app job uses it. */
package E1;

public class b_2 {
}
