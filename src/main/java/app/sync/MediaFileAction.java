/*
 * Zero-argument callback for one MediaStore Uri: type 0 publishes the entry, and any other type
 * deletes it.
 */
package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public final class MediaFileAction implements Function0 {
    public final int type;
    public final ContentResolver resolver;
    public final Uri uri;

    public MediaFileAction(ContentResolver resolver, Uri uri, int type) {
        this.type = type;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            // Clearing is_pending makes the entry visible, and the Uri is returned for the viewer
            // intent; deleting returns Unit.
            case 0:
                ContentValues values = new ContentValues();
                values.put("is_pending", Integer.valueOf(0));
                this.resolver.update(this.uri, values, null, null);
                return this.uri;
            default:
                this.resolver.delete(this.uri, null, null);
                return Unit.INSTANCE;
        }
    }
}
