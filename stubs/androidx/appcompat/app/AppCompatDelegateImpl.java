/** Stand-in for AppCompat's AppCompatDelegateImpl: {@code window} = its window, {@code checkCloseActionMenu} = close the panel of a menu. */
package androidx.appcompat.app;

import android.view.Window;

import menu.MenuTree;

public class AppCompatDelegateImpl {
    public Window window;

    /**
     * Empty here. AppCompat's version dismisses the bar's popups and reports the panel closed to
     * the window callback.
     */
    public void checkCloseActionMenu(MenuTree menu) {
    }
}
