/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (menu builder). */
package menu;

public class MenuTree {
    public MenuTree rootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
    }
}
