/*
 * Finishes the given ShareActivity when a dialog this listener is set on is cancelled, such as by
 * the back button or a touch outside it.
 */
package app.sync;

import android.content.DialogInterface;

import com.valtenex.app.ShareActivity;

public final class ShareCancelListener implements DialogInterface.OnCancelListener {
    public final ShareActivity activity;

    public ShareCancelListener(ShareActivity shareActivity) {
        this.activity = shareActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
