/*
 * Decides whether a share can go ahead and, if it can, asks the user to confirm the sync. Stored
 * credentials are loaded on the IO dispatcher and then classified in order: missing credentials
 * close the share activity with a toast, and credentials without a device id send the user to
 * MainActivity at /home. Otherwise the last browser account from Prefs must belong to that device.
 * A match shows a confirmation dialog whose listeners take over, while a mismatch redirects home
 * like the disconnected case. Every rejection path finishes the activity, and the dialog path
 * leaves it open for its listeners.
 */
package app.sync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.valtenex.app.MainActivity
import com.valtenex.app.R
import com.valtenex.app.ShareActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs preflight checks for [ShareActivity]
 **/
class ShareCheckCoroutine(
    private val activity: ShareActivity,
    private val items: List<Uri>,
) {
    suspend operator fun invoke() {
        // Loading runs off the caller's thread. The result is untyped (Any?), so the checks below
        // classify it by comparing it with Absent.MISSING and then casting it to Present.
        val stored = withContext(Dispatchers.IO, CredentialLoadJob(activity, null) as suspend CoroutineScope.() -> Any?)
        if (stored == Absent.MISSING) {
            Toast.makeText(activity, R.string.phone_not_paired, Toast.LENGTH_LONG).show()
            // The early return after finish keeps the rest of the flow from running for an
            // activity that is closing.
            activity.finish()
            return
        }
        // Any state that is neither MISSING nor a Present with a device id counts as
        // disconnected and reopens MainActivity at /home.
        val state = stored as? Present
        val deviceId = state?.credentials?.deviceId
        if (deviceId == null) {
            Toast.makeText(activity, R.string.phone_disconnected_share, Toast.LENGTH_LONG).show()
            // The rb_url extra carries the /home route to MainActivity.
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("rb_url", "/home"),
            )
            activity.finish()
            return
        }
        // The account's value is the display name shown in the dialog, and its owner's device is
        // compared with the stored device id.
        val account = Prefs.browsers.registry.lastBrowser
        // Only a signed-in account whose device matches the stored one is offered
        val paired = account.value.let { name ->
            // The device must match the stored device id exactly; a signed-in account of a
            // different device is not offered.
            if (!name.isNullOrBlank() && account.owner?.device == deviceId) name else null
        }
        if (paired.isNullOrBlank() || paired.isBlank()) {
            Toast.makeText(activity, R.string.phone_no_paired_account, Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("rb_url", "/home"),
            )
            activity.finish()
        } else {
            // The item count becomes the first format argument of the confirmation message, and
            // the account name is the second.
            val count = items.size
            // The coroutine may resume after the activity has started closing. Showing a dialog on
            // a finishing or destroyed activity can fail, so the dialog is skipped in that case.
            if (!activity.isFinishing && !activity.isDestroyed) {
                // Only the positive listener gets the items, account name and device id needed to
                // submit. The negative and cancel listeners get only the activity.
                AlertDialog.Builder(activity)
                    .setMessage(
                        activity.getString(
                            R.string.share_sync_to_account,
                            count,
                            paired,
                        ),
                    )
                    .setPositiveButton(
                        R.string.button_sync,
                        ShareDialogClickListener(
                            activity,
                            items,
                            paired,
                            deviceId,
                        ),
                    )
                    .setNegativeButton(
                        R.string.cancel,
                        ShareDismissClickListener(activity),
                    ).setOnCancelListener(
                        ShareCancelListener(activity),
                    )
                    .show()
            }
        }
    }
}
