/*
 * Wraps a call to MainActivity.isCurrentNavigation as a Function0, so that show and continueTo in
 * SessionFlows can hand the check on or run it later. The epoch, session and page generation are
 * fixed when the object is built.
 */
package app.sync;

import com.valtenex.app.MainActivity;
import kotlin.jvm.functions.Function0;

/**
 * Holds the arguments for MainActivity.isCurrentNavigation and makes the call only when invoke() runs.
 */
public final class NavigationCurrentCheck implements Function0<Boolean> {
    @Override
    public final Boolean invoke() {
        // Both kinds make the same call, so kind does not change the result.
        switch (this.kind) {
            case 0:
                return MainActivity.isCurrentNavigation(this.activity, this.epoch, this.session, this.pageGen);
            default:
                return MainActivity.isCurrentNavigation(this.activity, this.epoch, this.session, this.pageGen);
        }
    }

    /**
     * Because every field is final, each invoke compares the same epoch, session and pageGen
     * against whatever the activity holds at that moment.
     */
    public NavigationCurrentCheck(MainActivity mainActivity, long epoch, SessionInfo session, long pageGen, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.epoch = epoch;
        this.session = session;
        this.pageGen = pageGen;
    }
    public final int kind;
    public final MainActivity activity;
    public final long epoch;
    public final SessionInfo session;
    public final long pageGen;
}
