/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (tracker-backed constraint controller). */
package constraints;

public final class TrackerController extends ConstraintController {
    public TrackerController(Object tracker) {
    }

    public TrackerController(Object tracker, int kind) {
    }
}
