/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (text input helper). */
package support;

import android.widget.EditText;

public final class TextInputHelper {
    public TextInputHelper(EditText text) {
    }
}
