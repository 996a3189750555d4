/*
 * Finishes the given ShareActivity when any button of a dialog this listener is set on is clicked;
 * the button index in which is ignored.
 */
package app.sync;

import android.content.DialogInterface;

import com.valtenex.app.ShareActivity;

public final class ShareDismissClickListener implements DialogInterface.OnClickListener {
    public final ShareActivity activity;

    public ShareDismissClickListener(ShareActivity shareActivity) {
        this.activity = shareActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
