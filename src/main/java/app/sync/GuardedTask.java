package app.sync;

import android.net.Uri;

import com.valtenex.app.MainActivity;
import com.valtenex.app.ShareActivity;

import java.io.IOException;
import java.io.InputStream;

public final class GuardedTask implements a2.a_2 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public GuardedTask(Object obj, int i3, Object obj2) {
        this.kind = i3;
        this.primary = obj;
        this.secondary = obj2;
    }

    @Override
    public final Object a() {
        try {
            switch (this.kind) {
                case 0:
                    // True only while the snapshot's ticket equals the session epoch and the
                    // fetcher reports true.
                    return ((LoginSnapshot) this.primary).ticket == DeviceAuth.sessionEpoch && ((Boolean) ((ActivityFetcher) this.secondary).a()).booleanValue();
                case 1:
                    int i3 = MainActivity.$r8$clinit;
                    ((MainActivity) this.primary).openInExternalApp((String) this.secondary);
                    return O1.i.a;
                default:
                    int i4 = ShareActivity.DEFAULT_FLAGS;
                    InputStream open = ((ShareActivity) this.primary).getContentResolver().openInputStream((Uri) this.secondary);
                    // A null stream becomes an IOException, so callers get either an open stream
                    // or an exception.
                    if (open == null) {
                        throw new IOException("open");
                    }
                    return open;
            }
        } catch (Throwable th) {
            // Any throwable, checked or not, propagates unwrapped.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions unchanged, since a() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
