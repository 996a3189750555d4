/*
 * Builds the reply to a device info request. It first reads a login snapshot, then checks through
 * MainActivity.isCurrentNavigation that the epoch and page generation still match. Only then does
 * it send a result message for reqId on the given channel.
 */
package app.sync

import android.os.Build
import com.valtenex.app.MainActivity
import kotlin.coroutines.Continuation
import org.json.JSONObject

/**
 * Answers the page's `device.info` on [channel]: this phone and app, and the device id stored for
 * it (null when none). Dropped when the page that asked or the session epoch changed meanwhile.
 */
class DeviceInfoReporter(
    private val epoch: Long,
    private val activity: MainActivity,
    private val pageGen: Long,
    private val channel: WebMessagePoster,
    private val reqId: Long,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : FlowBlock() {
    override suspend fun body() {
        val snapshot = snapshotOf(activity, activity.applicationContext)
        // A missing snapshot still produces a SessionInfo, with a null cookie and device, which is
        // then checked.
        val session = SessionInfo(snapshot?.cookie, snapshot?.device, epoch)
        // When stale, it returns without replying, so the page gets no answer for this request.
        if (!MainActivity.isCurrentNavigation(activity, epoch, session, pageGen)) return
        // trim drops the joining space when a Build field is empty, and take(60) then caps the
        // name at 60 characters.
        val info = JSONObject()
            .put("platform", "android")
            .put("appVersion", "1.0.1")
            .put("versionCode", 2)
            // The name this phone registers under.
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("deviceId", snapshot?.device ?: JSONObject.NULL)
        activity.sendReply(channel, BridgeMessages.resultMessage(reqId, info, 4))
    }
}
