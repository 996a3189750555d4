/**
 * Stand-in for AndroidX fragment's FragmentManager: its launched requests, its fragment store and
 * the execution of pending actions. The app has no fragments.
 */
package fragment;

import android.content.Intent;

import java.util.ArrayDeque;

public final class FragmentRegistry {
    public final ArrayDeque<Launched> launchedFragments = new ArrayDeque<>();
    public final Store fragmentStore = new Store();

    /**
     * Always false and runs nothing, where FragmentManager runs its queued transactions.
     */
    public boolean execPendingActions() {
        return false;
    }

    /** LaunchedFragmentInfo: the fragment that launched a request and its request code. */
    public static final class Launched {
        public String who;
        public int requestCode;
    }

    /** FragmentStore: the active fragments by id; the app has none. */
    public static final class Store {
        /**
         * Always null, where FragmentStore looks who up among the active fragments.
         */
        public Fragment findActive(String who) {
            return null;
        }
    }

    public static class Fragment {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
