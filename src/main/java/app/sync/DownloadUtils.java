/*
 * Helpers shared by downloads: a currency check against the global session epoch and a page
 * validator, a notification builder on the "downloads" channel, a notification poster that
 * respects the notification permission, and a sink factory. On API 29 and later the sink writes a
 * pending MediaStore Downloads entry. Below that, it writes a de-duplicated file in app storage.
 */
package app.sync;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.valtenex.app.R;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import storage.DownloadSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DownloadUtils {

    /**
     * Atomic counter that starts at 30000; incrementing it atomically gives distinct values across
     * threads.
     */
    public static final AtomicInteger nextNotificationId = new AtomicInteger(30000);

    public static final boolean isCurrent(long epoch, PageCurrentCheck validator) {
        // Short-circuits, so the validator runs only when the epoch still equals
        // DeviceAuth.sessionEpoch.
        return epoch == DeviceAuth.sessionEpoch && validator.invoke().booleanValue();
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context, String contentTitle) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
        builder.notification.icon = R.drawable.ic_stat_download;
        builder.contentTitle = NotificationCompat.Builder.limitCharSequenceLength(contentTitle);
        builder.priority = NotificationCompat.PRIORITY_DEFAULT;
        return builder;
    }

    public static DownloadSink createSink(Context context, String displayName, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put("_display_name", displayName);
            values.put("mime_type", mimeType);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // With is_pending set to 1 the entry stays hidden until the commit action (type 0)
            // clears the flag, while the abort action (type 1) deletes the row. A null insert or
            // stream throws IOException, which the caller treats as a failed download.
            values.put("is_pending", 1);
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("insert");
            }
            OutputStream stream = contentResolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("open");
            }
            return new DownloadSink(stream, new MediaFileAction(contentResolver, uri, 0), new MediaFileAction(contentResolver, uri, 1), 9);
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // Uses internal app storage when external storage is unavailable.
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, displayName);
        // Splits at the last dot. "a.tar.gz" gives base "a.tar" and ".gz", so a clash yields
        // "a.tar (1).gz". "notes" yields "notes (1)". ".bashrc" has an empty base and yields "
        // (1).bashrc".
        int dotIndex = displayName.lastIndexOf('.');
        String baseName;
        if (dotIndex == -1) {
            baseName = displayName;
        } else {
            baseName = displayName.substring(0, dotIndex);
            Intrinsics.checkNotNullExpressionValue(baseName, "substring(...)");
        }
        String extension = kotlin.text.StringsKt.substringAfterLast(displayName, '.', "");
        if (!(extension.length() == 0)) {
            extension = ".".concat(extension);
        }
        // Append " (n)" to the base name until the file name is free.
        int copy = 1;
        while (file.exists()) {
            file = new File(dir, ((Object) baseName) + " (" + copy + ")" + extension);
            copy++;
        }
        return new DownloadSink(new FileOutputStream(file), new PlainFileCommit(4), new TaskCallable(3, file), 9);
    }

    public static void showNotification(Context context, int id, NotificationCompat.Builder builder) {
        Notification n = builder.build();
        Intrinsics.checkNotNullExpressionValue(n, "build(...)");
        Intrinsics.checkNotNullParameter(context, "ctx");
        // On API 33 and later the notification is posted only when POST_NOTIFICATIONS is granted
        // (0). Otherwise, or on a SecurityException, it is dropped silently.
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
            try {
                new NotificationManagerCompat(context).notify(id, n);
            } catch (SecurityException ignored) {
            }
        }
    }
}
