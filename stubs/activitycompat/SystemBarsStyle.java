/** Stand-in for AndroidX activity's EdgeToEdge: transparent bars without the system's contrast scrim (API 29+). */
package activitycompat;

import android.view.Window;

public final class SystemBarsStyle {
    private SystemBarsStyle() {
    }

    public static void applyEdgeToEdge(Window window) {
        // Only the contrast scrim is turned off here. AndroidX's EdgeToEdge also makes the bars
        // transparent and lays the content out behind them.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
