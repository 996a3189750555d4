/** Stand-in for AndroidX activity's ActivityResultLauncher, registered on a host.BaseActivity. */
package activityresult;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import contracts.ResultContract;

import host.BaseActivity;

import result.ResultCallback;

public final class ResultLauncher {
    public final BaseActivity activity;
    public final int requestCode;
    public final ResultContract contract;
    public final ResultCallback callback;

    public ResultLauncher(BaseActivity activity, int requestCode, ResultContract contract, ResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    /** Starts the contract's request; a result known at once is delivered on the next main-loop turn. */
    public void launch(Object input) {
        Object now = contract.getSynchronousResult(activity, input);
        if (now != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(now));
            return;
        }
        Intent intent = contract.createIntent(activity, input);
        if (ResultContract.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            activity.requestPermissions(intent.getStringArrayExtra(ResultContract.EXTRA_PERMISSIONS), requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Same as {@link #launch}. */
    public void A(Object input) {
        launch(input);
    }

    /** Hands a result from the activity to the callback through the contract. */
    public void deliver(int resultCode, Intent data) {
        // Calls the callback at once, whatever the activity's lifecycle state. AndroidX's registry
        // keeps the result of a lifecycle-bound callback until its owner is started.
        callback.onResult(contract.parseResult(resultCode, data));
    }
}
