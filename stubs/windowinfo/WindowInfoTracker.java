/**
 * Stand-in for AndroidX window's WindowInfoTracker: the window layout as a flow. Without window
 * extensions the device reports no display features.
 */
package windowinfo;

import android.app.Activity;

import java.util.Collections;

import k0.j_2;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class WindowInfoTracker {
    private static final MutableStateFlow<j_2> layouts = StateFlowKt.MutableStateFlow(new j_2(Collections.emptyList()));

    private WindowInfoTracker() {
    }

    public static Flow<j_2> windowLayoutInfo(Activity activity) {
        return layouts;
    }
}
