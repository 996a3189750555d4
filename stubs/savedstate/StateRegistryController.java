/** Stand-in for AndroidX savedstate's SavedStateRegistryController: owns the activity's registry. */
package savedstate;

public final class StateRegistryController {
    public final StateRegistry registry = new StateRegistry();
}
