/*
 * Drives UploadRunner to the end for an upload folder whose files are taken as sent, and checks
 * which WorkResult each case yields. Each run makes a fresh folder under the no-backup share
 * directory, an UploadWorker whose id is that folder's name and whose run attempt is chosen, and a
 * DoneMarkers over a given marker directory, then blocks on the runner. The stored credential's
 * device id, the caller's coroutine context and whether a receipt can be written decide between
 * SUCCESS, RETRY, FAILURE, SIGNED_OUT and STOPPED.
 */
package app.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.valtenex.app.R;
import com.valtenex.app.UploadWorker;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The finishing step of an upload whose files all went out: which WorkResult each case gives. */
@RunWith(RobolectricTestRunner.class)
public class UploadRunnerTest {
    final Application app = RuntimeEnvironment.getApplication();
    File dir;

    @Before
    public void setUp() throws Exception {
        // Installed before store, which encrypts the credential it writes; setUp stores device
        // dev, the same id every run passes to the runner.
        keystore.AndroidKeyStoreProvider.install();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        store("dev");
    }

    @Test
    public void readyUploadWritesItsReceiptThenSucceedsElseRetries() throws Exception {
        File markers = new File(app.getNoBackupFilesDir(), "share-terminal");
        // On success the folder is removed, an id.done receipt appears under the markers
        // directory, and the sent notification is shown.
        assertEquals(WorkResult.SUCCESS, run(0, EmptyCoroutineContext.INSTANCE, markers));
        assertFalse(dir.exists());
        assertTrue(new File(markers, id() + ".done").isFile());
        assertTrue(shown(app.getString(R.string.share_sent)));

        // The receipt cannot be written: retried twice, then taken as done.
        File notADir = File.createTempFile("markers", "");
        // A plain file stands where the marker directory should be, so the receipt cannot be
        // created: attempt 1 retries and keeps the folder, attempt 2 succeeds anyway.
        assertEquals(WorkResult.RETRY, run(1, EmptyCoroutineContext.INSTANCE, notADir));
        assertTrue(new File(dir, "0").exists());
        assertEquals(WorkResult.SUCCESS, run(2, EmptyCoroutineContext.INSTANCE, notADir));
    }

    @Test
    public void unreadableStoreRetriesThenFailsAndAnotherDeviceSignsOutOrStops() throws Exception {
        // An int under creds is how this test makes the credential store unreadable: attempt 1
        // retries and attempt 2 fails.
        app.getSharedPreferences("rb_secure", 0).edit().putInt("creds", 1).commit();
        File markers = new File(app.getNoBackupFilesDir(), "share-terminal");
        assertEquals(WorkResult.RETRY, run(1, EmptyCoroutineContext.INSTANCE, markers));
        assertEquals(WorkResult.FAILURE, run(2, EmptyCoroutineContext.INSTANCE, markers));

        app.getSharedPreferences("rb_secure", 0).edit().remove("creds").commit();
        // A credential for another device than the runner's dev gives SIGNED_OUT.
        store("other");
        assertEquals(WorkResult.SIGNED_OUT, run(0, EmptyCoroutineContext.INSTANCE, markers));
        // An already cancelled job as the caller's context gives STOPPED; neither this nor the
        // sign-out deletes the folder or writes a receipt.
        Job stopped = JobKt.Job((Job) null);
        stopped.cancel((CancellationException) null);
        assertEquals(WorkResult.STOPPED, run(0, stopped, markers));
        assertTrue(new File(dir, "0").exists());
        assertFalse(new File(markers, id() + ".done").exists());
    }

    /** Runs UploadRunner for a fresh folder of device "dev" at run attempt [attempt]. */
    WorkResult run(int attempt, CoroutineContext caller, File markers) throws Exception {
        dir = new File(app.getNoBackupFilesDir(), "share/" + UUID.randomUUID());
        assertTrue(new File(dir, "0").mkdirs());
        // The worker id is parsed from the folder name, a random UUID, so id() names both the work
        // and its receipt file.
        UploadWorker worker = new UploadWorker(app, new WorkerParameters(UUID.fromString(id()), new Data(Map.of()), attempt));
        UploadRunner runner = new UploadRunner(dir, DeviceAuth.sessionEpoch, worker, app, "dev", caller,
                new DoneMarkers(5, markers), id(), null, null);
        // runBlocking runs the runner as its coroutine body on this thread and returns its result.
        return (WorkResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, runner);
    }

    String id() {
        return dir.getName();
    }

    void store(String device) throws Exception {
        String json = "{\"i\":\"" + device + "\",\"s\":\"secret\"}";
        // The JSON holds the device id under i; it is encrypted through DeviceAuth before
        // SecureCredentialStore writes it.
        new SecureCredentialStore(app).writeOrQueue(DeviceAuth.encryptCredential(json.getBytes(UTF_8), true));
    }

    /**
     * Matches a notification by its body text, not its title.
     */
    boolean shown(String text) {
        return Arrays.stream(app.getSystemService(NotificationManager.class).getActiveNotifications())
                .anyMatch(n -> text.contentEquals(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
