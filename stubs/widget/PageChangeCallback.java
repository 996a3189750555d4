/** Stand-in for an AppCompat page-change callback: scroll state, selected page and scroll position. */
package widget;

public interface PageChangeCallback {
    void onPageScrollStateChanged(int state);

    void onPageSelected(int position);

    void onPageScrolled(int position, float offset);
}
