/** Stand-in for AndroidX core's WindowInsetsControllerCompat.Impl30: bar appearance through the window's insets controller. */
package viewcompat;

import android.view.Window;
import android.view.WindowInsetsController;

import systembars.SystemBarsController;

public final class BarsControllerApi30 extends SystemBarsController {
    public final Window window;

    public BarsControllerApi30(Window window) {
        this.window = window;
    }

    /**
     * Unlike AndroidX, this stub skips also toggling the legacy light-status-bar system UI flag.
     */
    @Override
    public void setLightStatusBars(boolean light) {
        set(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        set(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void set(int flag, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
