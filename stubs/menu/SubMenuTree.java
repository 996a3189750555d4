/** Stand-in for AppCompat's SubMenuBuilder; the app builds no menus. */
package menu;

/**
 * rootMenu still returns this, whereas SubMenuBuilder returns its parent's root menu.
 */
public abstract class SubMenuTree extends MenuTree {
    public MenuTree parentMenu;
    public Object item;
}
