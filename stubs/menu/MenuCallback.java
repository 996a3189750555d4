/** Stand-in for AppCompat's MenuPresenter.Callback. */
package menu;

public interface MenuCallback {
    void onCloseMenu(MenuTree menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuTree menu);
}
