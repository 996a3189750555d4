/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (constraint trackers). */
package trackers;

import android.content.Context;

public final class ConstraintTrackers {
    public Context context;
    public Object batteryCharging, batteryNotLow, storageNotLow, network;
}
