/**
 * Stand-in for AndroidX window's WindowInfoTracker: the window layout as a flow. Without window
 * extensions the device reports no display features.
 */
package windowinfo;

import android.app.Activity;

import androidx.window.layout.WindowLayoutInfo;

import java.util.Collections;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class WindowInfoTracker {
    private static final MutableStateFlow<WindowLayoutInfo> layouts = StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Collections.emptyList()));

    private WindowInfoTracker() {
    }

    /**
     * Ignores the activity and always reports no features, unlike AndroidX on foldables.
     */
    public static Flow<WindowLayoutInfo> windowLayoutInfo(Activity activity) {
        return layouts;
    }
}
