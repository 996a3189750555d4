/** Stand-in for AndroidX core's ContentInfoCompat; only its Compat view of a ContentInfo, which ValueHolder implements. */
package androidx.core.view;

import android.content.ClipData;
import android.view.ContentInfo;

public final class ContentInfoCompat {
    public interface Compat {
        ContentInfo getWrapped();

        ClipData getClip();

        int getSource();

        int getFlags();
    }
}
