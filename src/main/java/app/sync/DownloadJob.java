/*
 * Downloads a URL with the session cookie into a storage sink, and reports progress, completion or
 * failure through one notification id. Before each costly step, the coroutine body checks again
 * that the captured epoch and page validator are still current, and it stops silently when they
 * are not. The file name comes from the caller, then from Content-Disposition, then from the URL.
 * The MIME type comes from Content-Type, then from the file extension. DownloadUtils supplies the
 * currency check, the sink and the notification builders, and the sink's commit or abort callback
 * finishes the file.
 */
package app.sync;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import androidx.core.app.NotificationCompat;
import okhttp3.Request;
import kotlin.NoWhenBranchMatchedException;
import storage.DownloadSink;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.valtenex.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class DownloadJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final String url;
    public final String fileName;
    public final int notificationId;
    public final long epoch;
    public final PageCurrentCheck validator;

    public DownloadJob(Context context, String url, String fileName, int notificationId, long epoch, PageCurrentCheck validator, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.notificationId = notificationId;
        this.epoch = epoch;
        this.validator = validator;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // Builds a fresh copy bound to the completion and runs its body at once; the body's result
        // is dropped and Unit is returned.
        DownloadJob downloadJob = (DownloadJob) create((CoroutineScope) receiver, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        downloadJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies every captured argument, so each run starts from the same inputs and only the
        // continuation differs.
        return new DownloadJob(this.context, this.url, this.fileName, this.notificationId, this.epoch, this.validator, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        long epoch = this.epoch;
        Unit unit = Unit.INSTANCE;
        // A stale epoch or page ends the job before any network or file work, and no notification
        // is posted.
        if (!DownloadUtils.isCurrent(epoch, validator)) {
            return unit;
        }
        CookieState value = SessionHelper.getSessionCookie();
        // An unreadable cookie store also ends the job silently. Any CookieState other than these
        // two throws just below, outside the try, so it never reaches the failure notification.
        if (value.equals(CookieUnreadable.INSTANCE)) {
            return unit;
        }
        if (!(value instanceof CookieHeader)) {
            throw new NoWhenBranchMatchedException();
        }
        String header = ((CookieHeader) value).header;
        // A readable cookie store without a cookie is no session either.
        if (header == null) {
            return unit;
        }
        // Checked again after the cookie lookup, because the page or session can change in the
        // meantime.
        if (!DownloadUtils.isCurrent(epoch, validator)) {
            return unit;
        }
        Intrinsics.checkNotNull(context);
        int notificationId = this.notificationId;
        String safeName;
        if (fileName == null) {
            // Fall back to the last path segment of the URL without its query.
            String path = StringsKt.substringBefore(url, '?', url);
            // For "files/report.pdf?v=2" the query is cut to give "files/report.pdf", and this
            // gives "report.pdf"; a path with no slash is kept whole.
            safeName = StringsKt.substringAfterLast(path, '/', path);
        } else {
            safeName = fileName;
        }
        // Stays null until the sink is created, so the failure path knows whether a partial file
        // exists to abort.
        DownloadSink sink = null;
        try {
            if (!DownloadUtils.isCurrent(epoch, validator)) {
                return unit;
            }
            OkHttpClient client = SessionHelper.getClient();
            Request.Builder requestBuilder = SessionHelper.newRequestBuilder(url, header);
            requestBuilder.get();
            Request request = requestBuilder.build();
            // execute blocks this thread for the whole request; an IOException here reaches the
            // outer catch and the failure notification, with no sink to abort.
            Response response = client.newCall(request).execute();
            Throwable responseCause = null;
            try {
                if (!DownloadUtils.isCurrent(epoch, validator)) {
                    // Returning here still closes the response through the finally below, and it
                    // skips the failure notification.
                    return unit;
                }
                int code = response.code();
                // A non-2xx code such as 404 becomes an IOException and ends in the failure
                // notification; nothing has been written yet.
                if (code < 200 || code >= 300) {
                    throw new IOException("http " + code);
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("no body");
                }
                // Name priority is the explicit fileName, then the Content-Disposition header,
                // then the name taken from the URL. The sanitized result replaces safeName, so the
                // sink and every later notification use it; a failure before this point reports
                // the unsanitized URL name.
                String name = fileName;
                if (name == null) {
                    name = FileNames.fromContentDisposition(response.header("Content-Disposition"));
                    if (name == null) {
                        name = safeName;
                    }
                }
                safeName = FileNames.sanitize(name, "download");
                String mimeType = null;
                String contentType = response.header("Content-Type");
                if (contentType != null) {
                    // Keeps only the media type before any parameters, trimmed and lowercased, so
                    // "Text/HTML; charset=utf-8" becomes "text/html". A blank result falls through
                    // to the extension lookup.
                    mimeType = StringsKt.trim(StringsKt.substringBefore(contentType, ';', contentType)).toString().toLowerCase(Locale.ROOT);
                    if (mimeType.length() <= 0) {
                        mimeType = null;
                    }
                }
                if (mimeType == null) {
                    // Looks up the text after the last dot, for example "pdf" for "report.pdf". A
                    // name without a dot passes an empty string, and a null lookup result falls
                    // back to application/octet-stream.
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringsKt.substringAfterLast(safeName, '.', ""));
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                }
                // Can be -1 when the length is unknown; any value not above zero selects
                // indeterminate progress below.
                long contentLength = body.contentLength();
                if (!DownloadUtils.isCurrent(epoch, validator)) {
                    return unit;
                }
                // This is the last currency check. Once the sink exists, a later failure removes
                // the partial file only through abort.
                sink = DownloadUtils.createSink(context, safeName, mimeType);
                NotificationCompat.Builder notificationBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                notificationBuilder.contentText = NotificationCompat.Builder.limitCharSequenceLength(context.getString(R.string.download_in_progress));
                notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                notificationBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                // The first notification is indeterminate and is marked ongoing and alert-once, so
                // later updates under the same id replace it without alerting again.
                notificationBuilder.progressMax = 0;
                notificationBuilder.progress = 0;
                notificationBuilder.progressIndeterminate = true;
                DownloadUtils.showNotification(context, notificationId, notificationBuilder);
                OutputStream output = sink.stream;
                Throwable outputCause = null;
                try {
                    InputStream input = body.byteStream();
                    Throwable inputCause = null;
                    try {
                        // Data is copied in 64 KiB chunks until read returns a negative count at
                        // end of stream.
                        byte[] buffer = new byte[65536];
                        long downloaded = 0L;
                        long lastUpdate = 0L;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            downloaded += (long) read;
                            // lastUpdate starts at 0, so the first chunk always posts an update.
                            long currentTimeMillis = System.currentTimeMillis();
                            // Refresh the progress notification at most every half second.
                            if (currentTimeMillis - lastUpdate > 500L) {
                                NotificationCompat.Builder progressBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                                progressBuilder.contentText = NotificationCompat.Builder.limitCharSequenceLength(context.getString(R.string.download_in_progress));
                                progressBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                                progressBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                                if (contentLength > 0L) {
                                    // The multiplication is done in long before the cast, so large
                                    // files don't overflow; 3,000,000 of 12,000,000 bytes gives
                                    // 25.
                                    int percent = (int) (100 * downloaded / contentLength);
                                    progressBuilder.progressMax = 100;
                                    progressBuilder.progress = percent;
                                    progressBuilder.progressIndeterminate = false;
                                } else {
                                    progressBuilder.progressMax = 0;
                                    progressBuilder.progress = 0;
                                    progressBuilder.progressIndeterminate = true;
                                }
                                DownloadUtils.showNotification(context, notificationId, progressBuilder);
                                lastUpdate = currentTimeMillis;
                            }
                        }
                    } catch (Throwable error) {
                        inputCause = error;
                        throw error;
                    } finally {
                        // Input closes first, then output, and both close before commit, so the
                        // sink is complete and closed when it is committed.
                        CloseableKt.closeFinally(input, inputCause);
                    }
                } catch (Throwable error) {
                    outputCause = error;
                    throw error;
                } finally {
                    CloseableKt.closeFinally(output, outputCause);
                }
                // commit finishes the file. A non-null Uri makes tapping the done notification
                // open the file in a viewer for the same MIME type.
                Uri uri = (Uri) ((Function0) sink.commit).invoke();
                NotificationCompat.Builder doneBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                doneBuilder.contentText = NotificationCompat.Builder.limitCharSequenceLength(context.getString(R.string.download_done));
                doneBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                if (uri != null) {
                    Intent intent = new Intent("android.intent.action.VIEW")
                            .setDataAndType(uri, mimeType)
                            .addFlags(268435457);
                    // Using notificationId as the request code keeps each download's PendingIntent
                    // separate.
                    doneBuilder.contentIntent = PendingIntent.getActivity(context, notificationId, intent, 201326592);
                }
                DownloadUtils.showNotification(context, notificationId, doneBuilder);
            } catch (Throwable error) {
                responseCause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(response, responseCause);
            }
            // Reached only on success; the failure path below runs only after an Exception escapes
            // the try.
            return unit;
        } catch (Exception e) {
        }
        // The download failed: discard the partial file and report the failure.
        if (sink != null) {
            // An exception from abort is ignored, so the failure notification is still posted.
            try {
                ((Function0) sink.abort).invoke();
            } catch (Exception e) {
            }
        }
        // Posting under the same id replaces any ongoing progress notification with a failure
        // message that can be dismissed.
        NotificationCompat.Builder failBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
        failBuilder.contentText = NotificationCompat.Builder.limitCharSequenceLength(context.getString(R.string.download_failed));
        failBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        DownloadUtils.showNotification(context, notificationId, failBuilder);
        return unit;
    }
}
