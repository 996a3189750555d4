package app.sync;

import android.content.Context;

import com.valtenex.app.MainActivity;

/**
 * Coroutine body that returns MainActivity.currentNavigationInfo for the captured activity and
 * context.
 */
public final class MainActivityLoader extends U1.g_2 implements a2.p_2 {
    public final MainActivity $activity;
    public final Context $ctx;

    public MainActivityLoader(MainActivity mainActivity, Context context, S1.d_2 continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$ctx = context;
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        MainActivity mainActivity = this.$activity;
        Context context = this.$ctx;
        b2.h_2.b(context);
        return MainActivity.currentNavigationInfo(mainActivity, context);
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        // Both captured values are copied into every new instance created for a continuation.
        return new MainActivityLoader(this.$activity, this.$ctx, continuation);
    }

    @Override
    public final Object d(Object scope, Object cont) {
        return ((MainActivityLoader) g((S1.d_2) cont, (j2.p_2) scope))
                .j(O1.i.a);
    }
}
