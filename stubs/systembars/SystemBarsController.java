/** Stand-in for AndroidX core's WindowInsetsControllerCompat.Impl: light or dark system bar icons. */
package systembars;

public abstract class SystemBarsController {
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);
}
