/*
 * Tests the staging step of sharing on its own. ForegroundOrShareTask copies a list of file URIs
 * into a StagingDirectory, and its toFile returns the final folder or null. The first test checks
 * numbered copies, sanitised names in names.json, a folder named by the directory's id, and no
 * leftover staging dir. The second checks the refusals, which all return null: no files, more than
 * fifty, a staging dir already present, or a context whose job is already cancelled.
 */
package work.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import app.sync.StagingDirectory;

import com.valtenex.app.ShareActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundOrShareTaskTest {
    /**
     * Built with an empty intent and used as the Context whose no-backup folder holds share.
     */
    final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent()).create().get();
    final File share = new File(activity.getNoBackupFilesDir(), "share");

    private File stage(StagingDirectory dir, List<Uri> uris, CoroutineContext ctx) {
        // The last argument 1 is passed as given to the task.
        return new ForegroundOrShareTask(activity, dir, uris, ctx, 1).toFile();
    }

    private static Uri file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return Uri.fromFile(f);
    }

    @Test
    public void stagesNumberedCopiesAndSanitizedNamesUnderAUuidFolder() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        StagingDirectory dir = new StagingDirectory(share);
        // a:b*c.txt becomes a_b_c.txt and ..x.. becomes x; the empty second file still gets copy
        // 1.
        File staged = stage(dir, List.of(file(src, "a:b*c.txt", "hi"), file(src, "..x..", "")), EmptyCoroutineContext.INSTANCE);
        assertEquals(new File(share, dir.id.toString()), staged);
        assertEquals("hi", new String(Files.readAllBytes(new File(staged, "0").toPath()), UTF_8));
        assertEquals("[\"a_b_c.txt\",\"x\"]", new String(Files.readAllBytes(new File(staged, "names.json").toPath()), UTF_8));
        assertArrayEquals(new String[]{"0", "1", "names.json"}, sorted(staged.list()));
        assertFalse(dir.stagingDir.exists());
    }

    @Test
    public void refusesNoneOverFiftyLeftoverOrCancelledShares() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        Uri one = file(src, "f", "data");
        assertNull(stage(new StagingDirectory(share), Collections.emptyList(), EmptyCoroutineContext.INSTANCE));
        // Fifty-one copies are refused before anything is written, so the share folder is never
        // created.
        assertNull(stage(new StagingDirectory(share), new ArrayList<>(Collections.nCopies(51, one)), EmptyCoroutineContext.INSTANCE));
        assertFalse(share.exists());
        StagingDirectory leftover = new StagingDirectory(share);
        leftover.stagingDir.mkdirs();
        assertNull(stage(leftover, List.of(one), EmptyCoroutineContext.INSTANCE));
        // A Job cancelled before staging starts makes the task give up and leave neither the
        // staging nor the final folder.
        Job cancelled = JobKt.Job(null);
        cancelled.cancel(null);
        StagingDirectory dir = new StagingDirectory(share);
        assertNull(stage(dir, List.of(one), cancelled));
        assertFalse(dir.stagingDir.exists() || dir.finalDir.exists());
        // Exactly 50 files are accepted: 50 numbered copies plus names.json, which is why one is
        // subtracted.
        assertEquals(50, stage(new StagingDirectory(share), Collections.nCopies(50, one), EmptyCoroutineContext.INSTANCE).list().length - 1);
    }

    private static String[] sorted(String[] a) {
        java.util.Arrays.sort(a);
        return a;
    }
}
