/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (fragment manager's launched requests and store). */
package fragment;

import java.util.ArrayDeque;

public final class FragmentRegistry {
    public final ArrayDeque<Launched> launchedFragments = new ArrayDeque<>();
    public final Store fragmentStore = new Store();

    public static final class Launched {
        public String who;
        public int requestCode;
    }

    public static final class Store {
        public Fragment findActive(String who) {
            return null;
        }
    }

    public static class Fragment {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
