/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (action menu presenter). */
package widget;

import menu.MenuCallback;
import menu.MenuTree;

public final class ActionMenuHelper {
    public MenuCallback callback;
    public MenuTree menu;
}
