/*
 * Gives callers a Boolean Function0 over MainActivity.pageGate for a page generation captured at
 * construction. Code that runs later, such as settle and show in SessionFlows (kinds 0 and 1) and
 * RestoreAccountCoroutine (kind 2), uses it to ask whether that page is still current before
 * acting.
 */
package app.sync;

import com.valtenex.app.MainActivity;
import kotlin.jvm.functions.Function0;

/**
 * Deferred lookup of one id in the activity's pageGate, read at each invoke() call rather than
 * when built.
 */
public final class PageCurrentCheck implements Function0<Boolean> {
    public final int kind;
    public final MainActivity activity;
    public final long id;

    /**
     * pageGen is stored as id; invoke returns false once pageGate no longer reports that
     * generation as current.
     */
    public PageCurrentCheck(MainActivity mainActivity, long pageGen, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.id = pageGen;
    }

    @Override
    public final Boolean invoke() {
        // Every kind reads pageGate.isCurrent(id), so kind never changes the result.
        switch (this.kind) {
            case 0:
                return this.activity.pageGate.isCurrent(this.id);
            case 1:
                return this.activity.pageGate.isCurrent(this.id);
            case 2:
                return this.activity.pageGate.isCurrent(this.id);
            case 3:
                return this.activity.pageGate.isCurrent(this.id);
            case 4:
                return this.activity.pageGate.isCurrent(this.id);
            case 5:
                return this.activity.pageGate.isCurrent(this.id);
            case 6:
                return this.activity.pageGate.isCurrent(this.id);
            case 7:
                return this.activity.pageGate.isCurrent(this.id);
            default:
                return this.activity.pageGate.isCurrent(this.id);
        }
    }
}
