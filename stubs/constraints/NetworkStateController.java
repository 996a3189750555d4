/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (network constraint controller). */
package constraints;

public final class NetworkStateController extends ConstraintController {
    public NetworkStateController(Object tracker) {
    }
}
