package app.sync;

public final class ExpiryCheck implements a2.a_2 {
    public final int kind;
    public final long id;
    public final a2.a_2 source;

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
    public final Object a() {
        Object valueOf;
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
                valueOf = Boolean.valueOf(((Boolean) taskCallable.a()).booleanValue() && j3 == DeviceAuth.sessionEpoch);
                break;
        }
        return valueOf;
    }
}
