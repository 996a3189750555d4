/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (sub-menu builder). */
package menu;

public class SubMenuTree extends MenuTree {
    public MenuTree parentMenu;
    public Object item;
}
