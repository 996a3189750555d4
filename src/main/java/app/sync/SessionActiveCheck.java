/*
 * Wraps a SessionInfo so its isActive() can be passed around and called later as a Boolean
 * Function0. Each invoke asks the session again rather than caching the answer.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

public final class SessionActiveCheck implements Function0<Boolean> {
    public final int kind;
    public final SessionInfo source;

    public SessionActiveCheck(SessionInfo sessionInfo, int kind) {
        this.kind = kind;
        this.source = sessionInfo;
    }

    @Override
    public final Boolean invoke() {
        // Both kinds return source.isActive(), so kind never changes the result.
        switch (this.kind) {
            case 0:
                return this.source.isActive();
            default:
                return this.source.isActive();
        }
    }
}
