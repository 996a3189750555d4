/** Stand-in for AndroidX WorkManager's WorkInfo.State.isFinished on a state code: SUCCEEDED (3), FAILED (4) or CANCELLED (6). */
package D1;

public final class d_2 {
    private d_2() {
    }

    public static boolean a(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
