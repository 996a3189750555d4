/** Stand-in for AppCompat's MenuPresenter.Callback ({@code a} = onCloseMenu, {@code b} = onOpenSubMenu). */
package k;

public interface y_2 {
}
