/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (event store database helper). */
package events;

import android.content.Context;

public final class EventDatabaseHelper {
    public static final int SCHEMA_VERSION = 1;

    public EventDatabaseHelper(int version, Context context, String name) {
    }
}
