package app.sync;

import com.valtenex.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Hands the first matching display feature of each layout update to the activity.
 */
public final class ResultCollector implements FlowCollector {

    public final MainActivity activity_;

    public ResultCollector(MainActivity activity) {
        activity_ = activity;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        Object features = ((k0.j_2) obj).a;
        ArrayList list = new ArrayList<>();
        for (Iterator iterator = ((Iterable) features).iterator(); iterator.hasNext();) {
            Object feature = iterator.next();
            if (feature instanceof k0.c_2) {
                list.add(feature);
            }
        }
        // Only the first k0.c_2 element is kept. With none, foldingInfo becomes null and replaces
        // any previous value.
        k0.c_2 info = (k0.c_2) (list.isEmpty() ? null : list.get(0));
        MainActivity activity = activity_;
        activity.foldingInfo = info;
        activity.notifyWindowChanged();
        return Unit.INSTANCE;
    }
}
