/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (ContextCompat.getNoBackupFilesDir). */
package compat;

import android.content.Context;

import java.io.File;

public final class ContextDirs {
    public static File noBackupFilesDir(Context context) {
        return context.getNoBackupFilesDir();
    }
}
