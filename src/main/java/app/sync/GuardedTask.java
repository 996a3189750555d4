/*
 * Wraps three zero-argument tasks in one Function0, chosen by kind. Kind 0 checks that a login
 * snapshot's ticket equals DeviceAuth.sessionEpoch and that the PageCurrentCheck reports true.
 * Kind 1 opens a view intent on the main activity, and any other kind opens a shared Uri as an
 * InputStream. Any throwable, checked ones included, leaves invoke unchanged through rethrow.
 */
package app.sync;

import android.net.Uri;

import com.valtenex.app.MainActivity;
import com.valtenex.app.ShareActivity;

import java.io.IOException;
import java.io.InputStream;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class GuardedTask implements Function0 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public GuardedTask(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    return ((LoginSnapshot) this.primary).ticket == DeviceAuth.sessionEpoch && ((PageCurrentCheck) this.secondary).invoke().booleanValue();
                case 1:
                    ((MainActivity) this.primary).openViewIntent((String) this.secondary);
                    return Unit.INSTANCE;
                default:
                    InputStream stream = ((ShareActivity) this.primary).getContentResolver().openInputStream((Uri) this.secondary);
                    // openInputStream may return null, and that case becomes an IOException, so
                    // this kind either returns a non-null stream or throws.
                    if (stream == null) {
                        throw new IOException("open");
                    }
                    return stream;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions unchanged, since invoke() cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
