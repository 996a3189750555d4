/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (menu presenter callback). */
package menu;

public interface MenuCallback {
    void onCloseMenu(MenuTree menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuTree menu);
}
