/** Stand-in for AndroidX fragment's FragmentHostCallback: {@code fragmentManager} = the fragment manager it hosts. */
package androidx.fragment.app;

import fragment.FragmentRegistry;

public class FragmentHostCallback {
    public final FragmentRegistry fragmentManager = new FragmentRegistry();
}
