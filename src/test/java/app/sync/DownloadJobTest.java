package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.Host;
import start.HostTest;
import storage.DownloadSink;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends HostTest {
    static int users;
    Host host;

    @After
    public void noDisposition() {
        Host.server().setContentDisposition("a.txt", null);
    }

    /** Launches the app signed in as a fresh user; notifications allowed when notify. */
    private void start(boolean signIn, boolean notify) throws Throwable {
        host = Host.launch(null);
        host.report();
        if (notify) shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        if (signIn) host.act("signin dl" + ++users);
    }

    private String act(String line) throws Throwable {
        return String.join("\n", host.act(line));
    }

    private String bridge(String args) throws Throwable {
        return act("page {\"id\":7,\"method\":\"download\",\"args\":" + args + "}");
    }

    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(p + " in\n" + out, out.contains(p));
    }

    @Test
    public void webViewAndBridgeDownloadsAreSavedAndOpenFromTheDoneNotification() throws Throwable {
        start(true, true);
        String out = act("download " + Host.base() + "/files/report.pdf");
        has(out, "GET /files/report.pdf -> 200 Cookie=rba_session X-rb-app=android/2",
                "_display_name=report.pdf mime_type=application/pdf is_pending=1 relative_path=Download",
                "saved (17 bytes, same as served report.pdf)",
                "[downloads] report.pdf - Download complete, tap: android.intent.action.VIEW content://media/external/downloads/");
        java.util.regex.Matcher tap = java.util.regex.Pattern.compile("downloads/(\\d+) type=application/pdf").matcher(out);
        assertTrue(out, tap.find());
        has(out, "downloads/" + tap.group(1) + " saved");
        out = bridge("{\"path\":\"/files/a.txt\",\"name\":\"My notes.txt\"}");
        has(out, "{\"id\":7,\"ok\":true,\"result\":null", "GET /files/a.txt -> 200 Cookie=rba_session",
                "_display_name=My notes.txt mime_type=text/plain", "same as served a.txt",
                "[downloads] My notes.txt - Download complete, tap: android.intent.action.VIEW content://", "type=text/plain");
    }

    @Test
    public void nameComesFromGivenNameThenDispositionThenUrlAndTypeFromContentType() throws Throwable {
        start(true, false);
        has(bridge("{\"path\":\"/files/a.txt\",\"name\":\" ../x:y?.txt \"}"), "_display_name=_x_y_.txt mime_type=text/plain");
        Host.server().setContentDisposition("a.txt", "attachment; filename=\"r\\\"e:port.txt\"");
        has(bridge("{\"path\":\"/files/a.txt\",\"name\":\"..\"}"), "_display_name=r_e_port.txt ");
        Host.server().setContentDisposition("a.txt", null);
        has(bridge("{\"path\":\"/files/a.txt?v=2\"}"), "_display_name=a.txt ");
        // "/" gives no URL name; its "text/html; charset=utf-8" loses the parameter.
        has(bridge("{\"path\":\"/\"}"), "_display_name=download mime_type=text/html is_pending=1");
        assertEquals("download", FileNames.sanitize(" . ", "download"));
        assertEquals("a_b_c_d", FileNames.sanitize("a\u0001b\\c|d", "x"));
        String longName = FileNames.sanitize("n".repeat(200) + ".pdf", "x");
        assertEquals(120, longName.length());
        assertTrue(longName, longName.endsWith("n.pdf"));
    }

    @Test
    public void contentDispositionGivesExtendedThenPlainFileName() {
        assertEquals("€ rates+.txt", FileNames.fromContentDisposition(
                "attachment; filename=\"plain.txt\"; filename*=UTF-8''%E2%82%AC%20rates+.txt"));
        assertEquals("a;\"b\".txt", FileNames.fromContentDisposition("attachment; filename=\"a;\\\"b\\\".txt\""));
        assertEquals("token.txt", FileNames.fromContentDisposition("attachment; FILENAME = token.txt ;size=3"));
        assertEquals("y.txt", FileNames.fromContentDisposition("attachment; filename*=nope''x.txt; filename=y.txt"));
        assertNull(FileNames.fromContentDisposition("attachment; filename=\"\""));
        assertNull(FileNames.fromContentDisposition("inline"));
        assertNull(FileNames.fromContentDisposition(null));
    }

    @Test
    public void belowApi29FilesTakeTheFirstFreeNameAndAbortDeletesThem() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            DownloadSink last = null;
            for (String name : new String[]{"r.pdf", "r.pdf", "r.pdf", "notes", "notes"}) {
                last = DownloadUtils.createSink(app, name, "application/pdf");
                ((OutputStream) last.stream).close();
            }
            File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String[] names = dir.list();
            Arrays.sort(names);
            assertEquals("[notes, notes (1), r (1).pdf, r (2).pdf, r.pdf]", Arrays.toString(names));
            assertNull(((Function0<?>) last.commit).invoke());
            ((Function0<?>) last.abort).invoke();
            assertFalse(new File(dir, "notes (1)").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void failedDownloadLeavesNoFileAndPostsOnlyWithPermission() throws Throwable {
        start(true, false);
        String out = bridge("{\"path\":\"/files/missing.pdf\"}");
        has(out, "GET /files/missing.pdf -> 404");
        assertFalse(out, out.contains("notification") || out.contains("file created"));
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        out = bridge("{\"path\":\"/files/missing.pdf\"}");
        has(out, "[downloads] missing.pdf - Download failed");
        assertFalse(out, out.contains("file created"));
        // The next MediaStore item's stream breaks while the body is copied.
        ContentValues probe = new ContentValues();
        probe.put(MediaStore.MediaColumns.DISPLAY_NAME, "probe.txt");
        probe.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        Uri used = host.app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, probe);
        Uri next = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(Long.parseLong(used.getLastPathSegment()) + 1));
        shadowOf(host.app.getContentResolver()).registerOutputStream(next, new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        out = bridge("{\"path\":\"/files/report.pdf\"}");
        has(out, "_display_name=report.pdf", "file " + next + " deleted", "[downloads] report.pdf - Download failed");
        assertFalse(out, out.contains("saved"));
    }

    @Test
    public void noSessionExternalUrlOrStaleJobDoesNothing() throws Throwable {
        start(false, true);
        String out = act("download " + Host.base() + "/files/a.txt") + bridge("{\"path\":\"/files/a.txt\"}");
        assertFalse(out, out.contains("X-rb-app") || out.contains("notification"));
        host.act("signin dl" + ++users);
        out = act("download https://example.org/files/a.txt");
        assertFalse(out, out.contains("server:") || out.contains("notification"));
        int requests = Host.server().requests().size();
        long page = ((AtomicLong) host.activity.pageGate.first).get();
        long epoch = DeviceAuth.sessionEpoch;
        new DownloadJob(host.app, "/files/a.txt", null, 1, epoch + 1, new PageCurrentCheck(host.activity, page, 0), null).invokeSuspend(Unit.INSTANCE);
        new DownloadJob(host.app, "/files/a.txt", null, 1, epoch, new PageCurrentCheck(host.activity, page + 1, 0), null).invokeSuspend(Unit.INSTANCE);
        out = String.join("\n", host.report());
        assertEquals(out, requests, Host.server().requests().size());
        assertFalse(out, out.contains("notification") || out.contains("file created"));
    }
}
