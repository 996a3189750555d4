/** Stand-in for AppCompat's MenuBuilder, an android.view.Menu; the app builds no menus. */
package menu;

public abstract class MenuTree implements android.view.Menu {
    public MenuTree rootMenu() {
        return this;
    }

    /**
     * Empty, where MenuBuilder notifies its presenters.
     */
    public void close(boolean allMenusAreClosing) {
    }
}
