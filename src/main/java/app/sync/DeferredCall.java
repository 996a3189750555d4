package app.sync;

import com.valtenex.app.MainActivity;
import kotlin.jvm.functions.Function0;

/**
 * Holds the arguments for MainActivity.isCurrentNavigation and makes the call only when a() runs.
 */
public final class DeferredCall implements Function0<Boolean> {
    @Override
    public final Boolean invoke() {
        // Both kinds make the same call, so kind does not change the result.
        switch (this.kind) {
            case 0:
                return MainActivity.isCurrentNavigation(this.activity, this.navigationId, this.session, this.expectedId);
            default:
                return MainActivity.isCurrentNavigation(this.activity, this.navigationId, this.session, this.expectedId);
        }
    }

    public DeferredCall(MainActivity mainActivity, long navigationId, SessionInfo session, long expectedId, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.navigationId = navigationId;
        this.session = session;
        this.expectedId = expectedId;
    }
    public final int kind;
    public final MainActivity activity;
    public final long navigationId;
    public final SessionInfo session;
    public final long expectedId;
}
