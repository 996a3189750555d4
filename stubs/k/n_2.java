/** Stand-in for AppCompat's MenuBuilder, an android.view.Menu; the app builds no menus. */
package k;

public abstract class n_2 implements android.view.Menu {
}
