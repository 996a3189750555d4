/*
 * Starts a share when a dialog button is pressed. It shows a short toast, then launches a
 * ShareSubmitCoroutine in the activity's lifecycle scope with the items, browser and device id
 * given at construction.
 */
package app.sync;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valtenex.app.R;
import com.valtenex.app.ShareActivity;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener {
    public final ShareActivity activity;
    public final List items;
    public final String browser;
    public final String deviceId;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ShareActivity shareActivity = this.activity;
        // The toast appears before the coroutine is launched.
        Toast.makeText(shareActivity, R.string.share_started, Toast.LENGTH_SHORT).show();
        androidx.lifecycle.LifecycleCoroutineScope scope = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(shareActivity);
        // Neither the dialog nor which is read, so every button using this listener starts the
        // share. The lifecycle scope cancels the work if the activity is destroyed.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new ShareSubmitCoroutine(shareActivity, this.items, this.browser, this.deviceId).invoke((Continuation) c));
    }

    public ShareDialogClickListener(ShareActivity shareActivity, List items, String browser, String deviceId) {
        this.activity = shareActivity;
        this.items = items;
        this.browser = browser;
        this.deviceId = deviceId;
    }
}
