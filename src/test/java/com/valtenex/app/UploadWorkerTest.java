/*
 * Tests UploadWorker directly, without the share screen. stage writes a folder as the share screen
 * would, enqueue schedules one WorkManager request whose id is that folder's UUID, and finish
 * pumps the host until that work reaches a final state. Because the work id equals the folder
 * name, state and the folder's existence together tell what the worker did. Server answers are
 * scripted ahead with answerNextUpload, and the retry backoff is shortened for the class so that
 * retry paths end within finish's 60 reports. The cases cover auth failures, 5xx retries, removed
 * or replaced credentials, cancellation, already-notified folders and pruning of old done markers.
 */
package com.valtenex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.sync.DeviceAuth;
import app.sync.Present;
import app.sync.SecureCredentialStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.HostTest;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest extends HostTest {
    /**
     * Per-class counter that, together with nanoTime, gives each test its own user and browser.
     */
    static int users;
    Host host;
    String device;

    @BeforeClass
    public static void shortBackoff() {
        // Retries wait 20 ms instead of 30 s while this class runs; the field is static, so the
        // value is restored after the class to keep later classes unaffected.
        WorkManagerImpl.backoffMillis = 20;
    }

    @AfterClass
    public static void backoff() {
        WorkManagerImpl.backoffMillis = 30_000;
    }

    @Test
    public void authFailureSignsInAgainOnceThenDropsTheUpload() throws Throwable {
        String browser = register();
        // A 401 on the first upload makes the worker sign in again, which is the second session
        // POST, and then send both files; state 3 shows the work still succeeded.
        Host.server().answerNextUpload(401, "{}");
        File dir = upload(browser, "one", "two");
        List<String> out = finish(dir);
        assertEquals(3, state(dir));
        assertEquals(out.toString(), 2, Host.server().uploads(browser).size());
        assertEquals(out.toString(), 2, count(out, "POST /api/devices/session"));
        // The last upload request's Content-type header shows that file bytes go out as
        // application/octet-stream.
        String octet = Host.server().requests().stream().filter(r -> r.path.startsWith("/upload?user="))
                .reduce((x, y) -> y).get().headers.get("Content-type").get(0);
        assertEquals("application/octet-stream", octet);
        assertFalse(dir.exists());

        // This time a 401 is followed by a 403: after one fresh sign-in the second refusal drops
        // the upload, giving two upload POSTs, no new stored file and failed state 4.
        Host.server().answerNextUpload(401, "{}");
        Host.server().answerNextUpload(403, "{}");
        dir = upload(browser, "three");
        out = finish(dir);
        assertEquals(4, state(dir));
        assertEquals(out.toString(), 2, count(out, "POST /upload"));
        assertEquals(2, Host.server().uploads(browser).size());
        assertTrue(out.toString(), out.toString().contains(text(R.string.upload_dropped)));
        assertFalse(dir.exists());
    }

    @Test
    public void serverErrorsRetryOnlyWhileNothingWasStored() throws Throwable {
        String browser = register();
        // Three 503 answers that say nothing was stored: the first two are retried, and after the
        // third the work fails while staged copy 0 stays in place.
        for (int i = 0; i < 3; i++) Host.server().answerNextUpload(503, "{\"stored\":false}");
        File dir = upload(browser, "one");
        List<String> out = finish(dir);
        assertEquals(out.toString(), 3, count(out, "POST /upload"));
        assertEquals(4, state(dir));
        assertTrue(out.toString(), out.toString().contains(text(R.string.upload_failed)));
        assertTrue(new File(dir, "0").isFile());

        // A 5xx after the body went out may have been kept, and any other code is refused: no retry.
        for (int code : new int[]{500, 400}) {
            Host.server().answerNextUpload(code, "{}");
            dir = upload(browser, "two");
            out = finish(dir);
            assertEquals(out.toString(), 1, count(out, "POST /upload"));
            assertEquals(4, state(dir));
            assertTrue(out.toString(), out.toString().contains(text(R.string.upload_failed)));
        }
        assertEquals(0, Host.server().uploads(browser).size());
    }

    @Test
    public void signedOutOrChangedDeviceDropsTheUpload() throws Throwable {
        String browser = register();
        // With the device removed at the server, the worker drops the upload without posting any
        // file, and its folder is deleted.
        Host.server().removeDevice(device);
        File dir = upload(browser, "one");
        List<String> out = finish(dir);
        assertEquals(out.toString(), 0, count(out, "POST /upload"));
        assertTrue(out.toString(), out.toString().contains(text(R.string.upload_dropped)));
        assertFalse(dir.exists());

        // Replaces the stored credential with one for another device id than the work's input, so
        // the worker sends no request at all and fails.
        new SecureCredentialStore(host.app).writeOrQueue(DeviceAuth.encryptCredential("{\"i\":\"other\",\"s\":\"x\"}".getBytes(UTF_8), true));
        dir = upload(browser, "two");
        out = finish(dir);
        assertEquals(out.toString(), 0, count(out, "POST"));
        assertEquals(4, state(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void cancelledUploadIsRemovedAndAFinishedOneOnlyCleansUp() throws Throwable {
        String browser = register();
        File dir;
        synchronized (Host.server()) {
            // The server answers nothing while this lock is held, so the work is cancelled mid-run.
            dir = upload(browser, "one");
            UUID id = UUID.fromString(dir.getName());
            // Waits up to 30 s for the work to start running (state 2) before cancelling it, then
            // up to 30 s more for the folder to be removed.
            for (int i = 0; i < 3000 && state(dir) != 2; i++) Thread.sleep(10);
            WorkManager.getInstance(host.app).cancelWorkById(id);
            for (int i = 0; i < 3000 && dir.exists(); i++) Thread.sleep(10);
        }
        host.report();
        assertFalse(dir.exists());
        assertEquals(6, state(dir));

        dir = stage("two");
        // A .completion-notified file makes the worker treat the folder as already done: no POST,
        // no sent message, success, and the folder replaced by a .done marker under
        // share-terminal.
        Files.write(new File(dir, ".completion-notified").toPath(), "notified".getBytes(UTF_8));
        List<String> out = finish(enqueue(dir, browser));
        assertEquals(3, state(dir));
        assertEquals(out.toString(), 0, count(out, "POST"));
        assertFalse(out.toString(), out.toString().contains(text(R.string.share_sent)));
        assertFalse(dir.exists());
        File markers = new File(host.app.getNoBackupFilesDir(), "share-terminal");
        assertTrue(new File(markers, dir.getName() + ".done").isFile());

        // A run that uploads deletes done markers older than a week of work no longer known.
        File old = new File(markers, UUID.randomUUID() + ".done");
        File recent = new File(markers, UUID.randomUUID() + ".done");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Backdated eight days, past the one-week limit; recent keeps its fresh time and must
        // survive the uploading run.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        finish(upload(browser, "three"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals(1, Host.server().uploads(browser).size());
    }

    /** Signs a fresh user in, which registers the phone as a device; returns a browser name to upload to. */
    String register() throws Throwable {
        // nanoTime keeps the name unique even if the per-class counter repeats against the
        // process-wide server.
        String user = "uploader" + (++users) + "x" + System.nanoTime();
        host = registered(user);
        // The device id of the stored credential goes into each work's input, which is how the
        // test of a changed credential makes it mismatch.
        device = ((Present) DeviceAuth.loadState(host.app)).credentials.deviceId;
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The returned browser name is the upload target, and server.uploads(browser) filters by
        // it.
        return user + "-pc";
    }

    File upload(String browser, String... contents) throws Exception {
        return enqueue(stage(contents), browser);
    }

    /** Stages files as the share screen does. */
    File stage(String... contents) throws Exception {
        // A random UUID names the folder; enqueue reuses it as the work id, and state looks the
        // work up by it.
        File dir = new File(host.app.getNoBackupFilesDir(), "share/" + UUID.randomUUID());
        dir.mkdirs();
        JSONArray names = new JSONArray();
        for (int i = 0; i < contents.length; i++) {
            // Files are numbered 0, 1 and so on, and names.json lists f0, f1 and so on in the same
            // order.
            Files.write(new File(dir, "" + i).toPath(), contents[i].getBytes(UTF_8));
            names.put("f" + i);
        }
        Files.write(new File(dir, "names.json").toPath(), names.toString().getBytes(UTF_8));
        return dir;
    }

    /** Enqueues the upload of a staged folder as UploadEnqueueCoroutine does. */
    File enqueue(File dir, String browser) {
        // Input carries the folder's absolute path, the target browser and the device id recorded
        // by register.
        Data input = new Data(Map.of("dir", dir.getAbsolutePath(), "user", browser, "device", device));
        WorkManager.getInstance(host.app).enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setId(UUID.fromString(dir.getName())).setInputData(input).build());
        return dir;
    }

    /** Lets the work of this folder run to its end; returns what the host saw meanwhile. */
    List<String> finish(File dir) throws Exception {
        List<String> out = new ArrayList<>();
        // Up to 60 reports until the work has finished; one more report collects what was said on
        // the way to the end.
        for (int i = 0; i < 60 && !WorkInfo.isFinished(state(dir)); i++) out.addAll(host.report());
        out.addAll(host.report());
        return out;
    }

    /** The work's state code: 2 running, 3 succeeded, 4 failed, 6 cancelled. */
    int state(File dir) throws Exception {
        // Blocks on the work-info future for the id set in enqueue, which is the folder's name.
        return ((WorkInfo) WorkManagerImpl.getInstance(host.app).getWorkInfoById(UUID.fromString(dir.getName())).future.get()).state;
    }

    String text(int id) {
        return host.app.getString(id);
    }

    /**
     * Matches substrings, so "POST" also counts "POST /upload" and "POST /api/devices/session"
     * lines.
     */
    static int count(List<String> lines, String part) {
        return (int) lines.stream().filter(l -> l.contains(part)).count();
    }
}
