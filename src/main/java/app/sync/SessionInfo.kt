/*
 * Bundles what a session job was started against; epoch is volatile so another thread's update is
 * seen, and active can be passed in so the owner and the job share one flag.
 */
package app.sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The session a restore, sign-out or registration job expects: the Cookie header read when it
 * started, the device id it expects, and the session epoch it belongs to. [active] is cleared
 * when the owner no longer cares about the job.
 */
class SessionInfo @JvmOverloads constructor(
    @JvmField val cookie: String?,
    @JvmField val deviceId: String?,
    @JvmField @Volatile var epoch: Long,
    @JvmField val active: AtomicBoolean = AtomicBoolean(true),
) {
    fun isActive(): Boolean = active.get()
}
