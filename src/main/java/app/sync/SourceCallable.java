package app.sync;

import kotlin.jvm.functions.Function0;

public final class SourceCallable implements Function0<Boolean> {
    public final int kind;
    public final SessionInfo source;

    public SourceCallable(SessionInfo sessionInfo, int i2) {
        this.kind = i2;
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
