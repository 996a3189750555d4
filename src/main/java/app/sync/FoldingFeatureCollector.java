/*
 * Flow collector for window layout updates. Each emitted WindowLayoutInfo is filtered down to its
 * HardwareFoldingFeature entries. The first of these becomes the activity's foldingInfo, and
 * notifyWindowChanged then lets the activity react. emit returns Unit without suspending.
 */
package app.sync;

import androidx.window.layout.HardwareFoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import com.valtenex.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Hands the first matching display feature of each layout update to the activity.
 */
public final class FoldingFeatureCollector implements FlowCollector {

    public final MainActivity activity_;

    public FoldingFeatureCollector(MainActivity activity) {
        activity_ = activity;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        // Other kinds of display feature are skipped by the filter below.
        Object features = ((WindowLayoutInfo) value).displayFeatures;
        ArrayList list = new ArrayList<>();
        for (Iterator iterator = ((Iterable) features).iterator(); iterator.hasNext();) {
            Object feature = iterator.next();
            if (feature instanceof HardwareFoldingFeature) {
                list.add(feature);
            }
        }
        // Only the first HardwareFoldingFeature element is kept. With none, foldingInfo becomes null and replaces
        // any previous value.
        HardwareFoldingFeature info = (HardwareFoldingFeature) (list.isEmpty() ? null : list.get(0));
        MainActivity activity = activity_;
        activity.foldingInfo = info;
        // Called on every update, even when foldingInfo has not changed.
        activity.notifyWindowChanged();
        return Unit.INSTANCE;
    }
}
