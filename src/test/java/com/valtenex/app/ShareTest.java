/*
 * Exercises the share sheet path. Host hands files to ShareActivity, which asks whether to sync
 * them to the paired browser, stages copies under the app's no-backup share folder and starts an
 * upload that empties that folder again. Each test registers a fresh user, optionally pairs a
 * browser name, shares temp files and then reads the host's report lines for dialogs, toasts,
 * share folder changes and intents. The cases cover a full sync, no stored device, no pairing,
 * cancelling by button or by back, and an unreadable file.
 */
package com.valtenex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;
import start.Host;
import start.HostTest;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends HostTest {
    static int users;
    Host host;

    /**
     * Writes the text as UTF-8 into a new temp file; the file's name later becomes the upload name
     * checked against the server.
     */
    private static File file(String text) throws Exception {
        File f = File.createTempFile("shared", ".txt");
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    /**
     * Formats a string resource with arguments, so the expected text matches the app's own
     * wording, for example the dialog naming 2 files and the browser.
     */
    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    /** Launches, signs a fresh user in and opens /home, which registers this phone (done with the device's cookie). */
    private void register() throws Throwable {
        host = registered("share" + ++users);
    }

    @Test
    public void syncStagesTheFilesAndUploadsThemThenTheFolderGoes() throws Throwable {
        register();
        // Granted up front so that no permission dialog interrupts the flow and the notification
        // texts checked below are allowed to appear.
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The browser name is unique per test, so server.uploads(browser) sees only this test's
        // files.
        String browser = "Laptop" + users;
        host.act("pair " + browser);
        File a = file("one"), b = file("two");
        List<String> out = host.act("share " + a + " " + b);
        assertTrue(out.toString(), out.contains("dialog: " + text(R.string.share_sync_to_account, 2, browser) + " [1 Sync] [2 Cancel]"));
        out = host.act("tap 1");
        File share = new File(host.app.getNoBackupFilesDir(), "share");
        // Polls up to 60 reports until both files have reached the server and the share folder is
        // empty again; one more report then collects the lines from the final steps.
        for (int i = 0; i < 60 && (Host.server().uploads(browser).size() < 2 || share.list().length > 0); i++) out.addAll(host.report());
        out.addAll(host.report());
        assertTrue(out.toString(), out.contains("toast: " + text(R.string.share_started)));
        // The staging folder is named by a 36-character UUID; copies are numbered from 0, so
        // seeing 1 added shows that the second file was staged too.
        Matcher staged = Pattern.compile("share folder: ([0-9a-f-]{36})/names.json added").matcher(out.toString());
        assertTrue(out.toString(), staged.find());
        assertTrue(out.toString(), out.contains("share folder: " + staged.group(1) + "/1 added"));
        List<String> names = new ArrayList<>();
        for (AppServer.Upload u : Host.server().uploads(browser)) names.add(u.name + "=" + new String(u.bytes, UTF_8));
        // Uploads arrive in share order and carry the source files' names, for example
        // shared123.txt=one followed by the second file's name =two.
        assertEquals(List.of(a.getName() + "=one", b.getName() + "=two"), names);
        assertTrue(out.toString(), out.toString().contains("Uploading files…"));
        assertTrue(out.toString(), out.toString().contains(text(R.string.share_sent)));
        assertEquals(0, share.list().length);
    }

    @Test
    public void withoutAStoredDeviceTheAppOpensAtHome() throws Throwable {
        host = Host.launch(null);
        List<String> out = host.act("share " + file("x"));
        assertTrue(out.toString(), out.contains("toast: " + text(R.string.phone_disconnected_share)));
        assertTrue(out.toString(), out.contains("intent to the app: null to .MainActivity rb_url=/home"));
    }

    @Test
    public void unpairedGoesHomeAndCancelBackOrUnreadableStagesNothing() throws Throwable {
        register();
        File a = file("x");
        List<String> out = host.act("share " + a);
        assertTrue(out.toString(), out.contains("toast: " + text(R.string.phone_no_paired_account)));
        assertTrue(out.toString(), out.contains("intent to the app: null to .MainActivity rb_url=/home"));
        // Pairing is required for the sync dialog; without it the same share went home with a
        // toast, as asserted above.
        host.act("pair P" + users);
        out = host.act("share " + a);
        out.addAll(host.act("tap 2"));
        out.addAll(host.act("share " + a));
        out.addAll(host.act("back"));
        // Both Cancel (tap 2) and back close the share screen, so there are exactly two close
        // lines, no staging and no toast.
        assertEquals(out.toString(), 2, out.stream().filter(l -> l.equals("share screen closed")).count());
        assertFalse(out.toString(), out.toString().contains("share folder") || out.toString().contains("toast"));
        // A file that cannot be read stages nothing: the "not paired" toast.
        host.act("share " + a + ".gone");
        out = host.act("tap 1");
        assertTrue(out.toString(), out.contains("toast: " + text(R.string.phone_not_paired)));
        assertFalse(out.toString(), out.toString().contains("share folder"));
    }
}
