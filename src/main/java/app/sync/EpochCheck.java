/*
 * Boolean guard that says whether work started under a given session epoch may go on. Kinds 0 and
 * 1 delegate to DeviceAuth.isEpochValid with a page check. Any other kind, which the TaskCallable
 * constructor sets, requires both the callable's answer and an unchanged DeviceAuth.sessionEpoch.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

public final class EpochCheck implements Function0<Boolean> {
    public final int kind;
    public final long epoch;
    /**
     * Holds a PageCurrentCheck or a TaskCallable, and invoke casts it according to kind.
     */
    public final Function0 source;

    public EpochCheck(long epoch, PageCurrentCheck pageCheck, int kind) {
        this.kind = kind;
        this.epoch = epoch;
        this.source = pageCheck;
    }

    /**
     * This constructor always selects kind 2.
     */
    public EpochCheck(TaskCallable taskCallable, long epoch) {
        this.kind = 2;
        this.source = taskCallable;
        this.epoch = epoch;
    }

    @Override
    public final Boolean invoke() {
        Boolean valid;
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 behave identically.
                valid = DeviceAuth.isEpochValid(this.epoch, (PageCurrentCheck) this.source);
                break;
            case 1:
                valid = DeviceAuth.isEpochValid(this.epoch, (PageCurrentCheck) this.source);
                break;
            default:
                TaskCallable taskCallable = (TaskCallable) this.source;
                // For example, epoch 5 against a sessionEpoch of 6 gives false even when the
                // callable returns true.
                long epoch = this.epoch;
                // The callable is consulted first, and epoch must also still match the current
                // session epoch.
                valid = Boolean.valueOf(((Boolean) taskCallable.invoke()).booleanValue() && epoch == DeviceAuth.sessionEpoch);
                break;
        }
        return valid;
    }
}
