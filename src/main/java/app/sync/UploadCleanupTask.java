package app.sync;

import android.content.Context;

import com.valtenex.app.UploadWorker;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the worker's upload directory only when its WorkInfo reports state value 6.
 */
public final class UploadCleanupTask extends U1.g_2 implements a2.p_2 {
    public final UploadWorker worker;

    public UploadCleanupTask(UploadWorker uploadWorker, S1.d_2 continuation) {
        super(2, continuation);
        this.worker = uploadWorker;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        j2.p_2 scope = (j2.p_2) obj;
        UploadCleanupTask uploadCleanupTask = (UploadCleanupTask) g((S1.d_2) obj2, scope);
        O1.i unit = O1.i.a;
        uploadCleanupTask.j(unit);
        return unit;
    }

    @Override
    public final S1.d_2 g(S1.d_2 continuation, Object obj) {
        return new UploadCleanupTask(this.worker, continuation);
    }

    @Override
    public final Object j(Object obj) {
        A2.l_2.y(obj);
        UploadWorker uploadWorker = this.worker;
        File file = uploadWorker.uploadDir();
        // A null directory leaves nothing to clean.
        if (file != null) {
            boolean shouldDelete;
            try {
                Context context = uploadWorker.a;
                b2.h_2.d(context, "getApplicationContext(...)");
                r0.r_2 workManager = r0.r_2.r(context);
                UUID id = uploadWorker.b.a;
                b2.h_2.d(id, "getId(...)");
                q.l_2 future = workManager.s(id);
                TimeUnit timeUnit = TimeUnit.SECONDS;
                // Waits at most two seconds. A timeout, an interrupt or any other failure keeps
                // the directory.
                q0.D_2 workInfo = (q0.D_2) future.c.get(2L, timeUnit);
                // A null WorkInfo counts as 0, so it never triggers deletion.
                shouldDelete = (workInfo != null ? workInfo.l : 0) == 6;
            } catch (Exception unused) {
                shouldDelete = false;
            }
            if (shouldDelete) {
                Y1.i.G(file);
            }
        }
        return O1.i.a;
    }
}
