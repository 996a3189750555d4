package app.sync;

/** One shared item being staged: its display name and the task that opens its stream. */
public final class DeviceEntry {
    /** The display name (named as ForegroundOrShareTask reads it). */
    public final String deviceId;
    public final GuardedTask status;

    public DeviceEntry(String deviceId, GuardedTask status) {
        this.deviceId = deviceId;
        this.status = status;
    }
}
