/**
 * Stand-in for AndroidX ComponentActivity/AppCompatActivity on a plain Activity: saved-state
 * registry, context-available listeners, activity-result launchers, the back dispatcher and the
 * lifecycle-bound coroutine scope.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import activityresult.ResultLauncher;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleCoroutineScope;

import contracts.ResultContract;

import java.util.ArrayList;

import result.ResultCallback;

import savedstate.StateRegistryController;

public class BaseActivity extends Activity implements LifecycleOwner {
    private static final int FIRST_REQUEST_CODE = 0x100;
    private static final String SAVED_STATE_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";

    public final StateRegistryController savedStateController = new StateRegistryController();
    private final ArrayList<ContextListener> contextListeners = new ArrayList<>();
    private final ArrayList<ResultLauncher> launchers = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(() -> super.onBackPressed());
    private LifecycleCoroutineScope lifecycleScope;

    /**
     * A listener added after onCreate is never called, whereas ComponentActivity calls it at once
     * when the context already exists.
     */
    public void addOnContextAvailableListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    public ResultLauncher registerForActivityResult(ResultContract contract, ResultCallback callback) {
        // Codes run 0x100, 0x101, … in registration order, where ActivityResultRegistry draws
        // random ones, and registering once STARTED is not refused here.
        ResultLauncher launcher = new ResultLauncher(this, FIRST_REQUEST_CODE + launchers.size(), contract, callback);
        launchers.add(launcher);
        return launcher;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public synchronized LifecycleCoroutineScope getLifecycleScope() {
        if (lifecycleScope == null) lifecycleScope = new LifecycleCoroutineScope();
        return lifecycleScope;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (ContextListener listener : contextListeners) listener.onContextAvailable(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing reads this Bundle back, because onCreate restores no state as ComponentActivity
        // does.
        outState.putBundle(SAVED_STATE_KEY, savedStateController.registry.save());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultLauncher launcher = launcherFor(requestCode);
        if (launcher != null) launcher.deliver(resultCode, data);
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultLauncher launcher = launcherFor(requestCode);
        if (launcher != null) {
            launcher.deliver(RESULT_OK, new Intent()
                    .putExtra(ResultContract.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ResultContract.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycleScope().cancel();
    }

    private ResultLauncher launcherFor(int requestCode) {
        int i = requestCode - FIRST_REQUEST_CODE;
        return i >= 0 && i < launchers.size() ? launchers.get(i) : null;
    }
}
