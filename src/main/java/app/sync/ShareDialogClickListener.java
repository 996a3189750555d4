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
    public final String title;
    public final String text;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ShareActivity shareActivity = this.activity;
        // The toast appears before the coroutine is launched.
        Toast.makeText(shareActivity, R.string.share_started, Toast.LENGTH_SHORT).show();
        androidx.lifecycle.LifecycleCoroutineScope scope = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(shareActivity);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new ShareSubmitCoroutine(shareActivity, this.items, this.title, this.text).invoke((Continuation) c));
    }

    public ShareDialogClickListener(ShareActivity shareActivity, List list, String str, String str2) {
        this.activity = shareActivity;
        this.items = list;
        this.title = str;
        this.text = str2;
    }
}
