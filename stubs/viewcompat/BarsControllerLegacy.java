/** Stand-in for AndroidX core's WindowInsetsControllerCompat.Impl26: bar appearance through the decor view's system UI flags. */
package viewcompat;

import android.view.View;
import android.view.Window;

import systembars.SystemBarsController;

@SuppressWarnings("deprecation")
public final class BarsControllerLegacy extends SystemBarsController {
    public final Window window;

    public BarsControllerLegacy(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        set(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        set(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    private void set(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Unlike AndroidX, going light sets no window flags here: it neither clears translucent
        // bars nor adds FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
