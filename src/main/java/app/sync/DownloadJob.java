package app.sync;

import U1.SuspendLambda;
import a2.Function0;
import a2.Function2;
import a.a_2;
import b2.Intrinsics;
import i2.e_2;
import s2.t_2;
import s2.x_2;
import s2.y_2;
import s.o_2;
import I1.C_2;
import G0.h_2;
import O.NoWhenBranchMatchedException;
import storage.DownloadSink;
import S1.Continuation;
import j2.CoroutineScope;
import O1.Unit;
import session.SessionState;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads url with the session header into a DownloadSink and reports progress under one
 * notification id. isCurrent is rechecked between steps, so a changed session epoch or a false
 * validator stops the job before its next side effect.
 */
public final class DownloadJob extends SuspendLambda implements Function2 {
    public final Context context;
    public final String url;
    public final String fileName;
    public final int notificationId;
    public final long generation;
    public final ActivityFetcher validator;

    public DownloadJob(Context context, String str, String str2, int i, long j, ActivityFetcher activityFetcher, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.url = str;
        this.fileName = str2;
        this.notificationId = i;
        this.generation = j;
        this.validator = activityFetcher;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        DownloadJob downloadJob = (DownloadJob) g((Continuation) p1, (CoroutineScope) p0);
        Unit unit = Unit.INSTANCE;
        // The result of invokeSuspend is discarded; this always returns Unit.
        downloadJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation g(Continuation p0, Object p1) {
        return new DownloadJob(this.context, this.url, this.fileName, this.notificationId, this.generation, this.validator, p0);
    }

    @Override
    public final Object invokeSuspend(Object p0) {
        A2.l_2.y(p0);
        ActivityFetcher activityFetcher = this.validator;
        long generation = this.generation;
        Unit unit = Unit.INSTANCE;
        if (!DownloadUtils.isCurrent(generation, activityFetcher)) {
            return unit;
        }
        SessionState value = SessionHelper.getSessionCookie();
        // Without a session cookie the job ends silently, with no notification.
        if (value.equals(NoneState.INSTANCE)) {
            return unit;
        }
        if (!(value instanceof ValueState)) {
            // Thrown outside the try below, so no failure notification is shown.
            throw new NoWhenBranchMatchedException();
        }
        String header = ((ValueState) value).header;
        if (!DownloadUtils.isCurrent(generation, activityFetcher)) {
            return unit;
        }
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        int notificationId = this.notificationId;
        String url = this.url;
        String fileName = this.fileName;
        // This name titles the failure notification if the job fails before the response gives a
        // better one.
        String safeName;
        if (fileName == null) {
            // Fall back to the last path segment of the URL without its query.
            String path = e_2.U(url, '?');
            safeName = e_2.T(path, '/', path);
        } else {
            safeName = fileName;
        }
        DownloadSink sink = null;
        // Only Exception is caught. A return taken after a false isCurrent skips the failure
        // notification.
        try {
            if (!DownloadUtils.isCurrent(generation, activityFetcher)) {
                return unit;
            }
            t_2 client = (t_2) SessionHelper.httpClient.getValue();
            C_2 requestBuilder = SessionHelper.buildRequest(url, header);
            requestBuilder.j();
            h_2 request = requestBuilder.g();
            x_2 response = new w2.i(client, request).f();
            Throwable responseCause = null;
            try {
                if (!DownloadUtils.isCurrent(generation, activityFetcher)) {
                    return unit;
                }
                int code = response.e;
                // Any non-2xx status goes to the failure path through this IOException.
                if (code < 200 || code >= 300) {
                    throw new IOException("http " + code);
                }
                y_2 body = response.h;
                if (body == null) {
                    throw new IOException("no body");
                }
                // The name comes from fileName, then Content-Disposition, then the URL segment. It
                // is then sanitized, with "download" as the fallback.
                String name = fileName;
                if (name == null) {
                    name = FileNameUtils.fromContentDisposition(x_2.a("Content-Disposition", response));
                    if (name == null) {
                        name = safeName;
                    }
                }
                safeName = FileNameUtils.sanitize(name, "download");
                String mimeType = null;
                String contentType = x_2.a("Content-Type", response);
                if (contentType != null) {
                    // Parameters after ';' are dropped and the type is lower-cased with
                    // Locale.ROOT, so "Text/HTML;charset=utf-8" becomes "text/html".
                    mimeType = e_2.W(e_2.U(contentType, ';')).toString().toLowerCase(Locale.ROOT);
                    if (mimeType.length() <= 0) {
                        mimeType = null;
                    }
                }
                if (mimeType == null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e_2.T(safeName, '.', ""));
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                }
                // Zero or a negative value means the length is unknown; the progress code checks
                // for this.
                long contentLength = body.a();
                if (!DownloadUtils.isCurrent(generation, activityFetcher)) {
                    return unit;
                }
                // No isCurrent check follows. From here on a failure aborts the sink.
                sink = DownloadUtils.createOutputStream(context, safeName, mimeType);
                o_2 notificationBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                notificationBuilder.f = o_2.b(context.getString(2131623998));
                notificationBuilder.c(2, true);
                notificationBuilder.c(8, true);
                notificationBuilder.m = 0;
                notificationBuilder.n = 0;
                notificationBuilder.o = true;
                DownloadUtils.showNotification(context, notificationId, notificationBuilder);
                OutputStream output = (OutputStream) sink.stream;
                Throwable outputCause = null;
                try {
                    InputStream input = body.d().z();
                    Throwable inputCause = null;
                    try {
                        byte[] buffer = new byte[65536];
                        long downloaded = 0L;
                        // Starting at 0 means the first chunk always refreshes the notification.
                        long lastUpdate = 0L;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            downloaded += (long) read;
                            long currentTimeMillis = System.currentTimeMillis();
                            // Refresh the progress notification at most every half second.
                            if (currentTimeMillis - lastUpdate > 500L) {
                                o_2 progressBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                                progressBuilder.f = o_2.b(context.getString(2131623998));
                                progressBuilder.c(2, true);
                                progressBuilder.c(8, true);
                                if (contentLength > 0L) {
                                    // Computed in long before dividing, so large files don't
                                    // overflow int. For example, 3 MB of 12 MB gives 25.
                                    int percent = (int) (100 * downloaded / contentLength);
                                    progressBuilder.m = 100;
                                    progressBuilder.n = percent;
                                    progressBuilder.o = false;
                                } else {
                                    progressBuilder.m = 0;
                                    progressBuilder.n = 0;
                                    progressBuilder.o = true;
                                }
                                DownloadUtils.showNotification(context, notificationId, progressBuilder);
                                lastUpdate = currentTimeMillis;
                            }
                        }
                    } catch (Throwable th) {
                        inputCause = th;
                        throw th;
                    } finally {
                        a_2.d(input, inputCause);
                    }
                } catch (Throwable th) {
                    outputCause = th;
                    throw th;
                } finally {
                    a_2.d(output, outputCause);
                }
                // Runs only after the copy and both stream blocks finish without throwing. The Uri
                // may be null, and then the notification gets no open action.
                Uri uri = (Uri) ((Function0) sink.commit).invoke();
                o_2 doneBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
                doneBuilder.f = o_2.b(context.getString(2131623996));
                doneBuilder.c(16, true);
                if (uri != null) {
                    Intent intent = new Intent("android.intent.action.VIEW")
                            .setDataAndType(uri, mimeType)
                            .addFlags(268435457);
                    // Uses the notification id as request code, so each download has its own
                    // PendingIntent.
                    doneBuilder.g = PendingIntent.getActivity(context, notificationId, intent, 201326592);
                }
                DownloadUtils.showNotification(context, notificationId, doneBuilder);
            } catch (Throwable th) {
                responseCause = th;
                throw th;
            } finally {
                a_2.d(response, responseCause);
            }
            return unit;
        } catch (Exception e) {
        }
        // The download failed: discard the partial file and report the failure.
        if (sink != null) {
            // A failure to abort is ignored so that the failure notification is still shown.
            try {
                ((Function0) sink.abort).invoke();
            } catch (Exception e) {
            }
        }
        o_2 failBuilder = DownloadUtils.createNotificationBuilder(context, safeName);
        failBuilder.f = o_2.b(context.getString(2131623997));
        failBuilder.c(16, true);
        DownloadUtils.showNotification(context, notificationId, failBuilder);
        return unit;
    }
}
