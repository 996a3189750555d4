package app.sync;

import kotlin.jvm.functions.Function0;

public final class ExpiryCheck implements Function0<Boolean> {
    public final int kind;
    public final long id;
    public final Function0 source;

    public ExpiryCheck(long j3, ActivityFetcher activityFetcher, int i3) {
        this.kind = i3;
        this.id = j3;
        this.source = activityFetcher;
    }

    /**
     * This constructor always selects kind 2.
     */
    public ExpiryCheck(TaskCallable taskCallable, long j3) {
        this.kind = 2;
        this.source = taskCallable;
        this.id = j3;
    }

    @Override
    public final Boolean invoke() {
        Boolean valueOf;
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 behave identically.
                valueOf = DeviceAuth.isEpochValid(this.id, (ActivityFetcher) this.source);
                break;
            case 1:
                valueOf = DeviceAuth.isEpochValid(this.id, (ActivityFetcher) this.source);
                break;
            default:
                TaskCallable taskCallable = (TaskCallable) this.source;
                long j3 = this.id;
                // The callable is consulted first, and id must also still match the current
                // session epoch.
                valueOf = Boolean.valueOf(((Boolean) taskCallable.invoke()).booleanValue() && j3 == DeviceAuth.sessionEpoch);
                break;
        }
        return valueOf;
    }
}
