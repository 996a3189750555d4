/**
 * Stand-in for AndroidX activity's ActivityResultContracts: kind 1 = OpenDocument
 * (String[] MIME types -> Uri or null), kind 2 = OpenMultipleDocuments (String[] -> List of Uri,
 * empty on cancel), kind 4 = RequestPermission (String -> Boolean).
 */
package contracts;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ResultContract {
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public Intent createIntent(Context context, Object input) {
        if (kind == 4) {
            return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, new String[]{(String) input});
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                .setType("*/*");
        if (kind == 2) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    /** The result known without launching (a permission already held), else null. */
    public Object getSynchronousResult(Context context, Object input) {
        // The Boolean comes back bare, while AndroidX wraps it in a SynchronousResult; other kinds
        // get null, as OpenDocument does.
        if (kind == 4 && context.checkSelfPermission((String) input) == PackageManager.PERMISSION_GRANTED) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object parseResult(int resultCode, Intent data) {
        boolean ok = resultCode == Activity.RESULT_OK && data != null;
        switch (kind) {
            case 4: {
                int[] grants = ok ? data.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) : null;
                return grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            }
            case 2: {
                LinkedHashSet<Uri> uris = new LinkedHashSet<>();
                if (ok) {
                    if (data.getData() != null) uris.add(data.getData());
                    ClipData clip = data.getClipData();
                    for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null) uris.add(uri);
                    }
                }
                return new ArrayList<>(uris);
            }
            default:
                return ok ? data.getData() : null;
        }
    }
}
