/*
 * Acts as two callbacks that share the context given at construction. As a
 * SupportSQLiteOpenHelper.Factory it builds framework SQLite helpers for named databases. As a
 * CompletionListener it takes a finished push-token task, stores a non-empty token in Prefs under
 * "pushToken" and launches PushTokenUploadJob on Prefs.appScope.
 */
package app.sync;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import async.CompletionListener;
import async.PendingResult;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class AppComponents implements CompletionListener, SupportSQLiteOpenHelper.Factory {
    public final Context context;

    public AppComponents(Context context) {
        this.context = context;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        Context ctx = this.context;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        String databaseName = configuration.name;
        // A null (in-memory) or empty name is refused because the helper below is created with its
        // no-backup-directory flag set, and that placement needs a real file name.
        if (databaseName == null || databaseName.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        // In the androidx constructor the two true arguments are useNoBackupDirectory and
        // allowDataLossOnRecovery, in that order.
        return new FrameworkSQLiteOpenHelper(ctx, databaseName, callback, true, true);
    }

    // Stores a delivered push token and launches its upload.
    @Override
    public void onComplete(PendingResult task) {
        String token;
        if (task.isSuccessful()) {
            token = (String) task.getResult();
        } else {
            token = null;
        }
        // A failed task and an empty or null token both end here, so neither Prefs nor the upload
        // job is touched.
        if (token == null || token.length() == 0) return;
        Prefs.put("pushToken", token);
        Context ctx = this.context;
        // The job is given the application context rather than the context this component was
        // built with.
        Context applicationContext = ctx.getApplicationContext();
        BuildersKt.launch(Prefs.appScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PushTokenUploadJob(applicationContext, null));
    }
}
