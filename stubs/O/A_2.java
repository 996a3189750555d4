/** Stand-in for AndroidX fragment's LaunchedFragmentInfo: {@code a} = fragment who, {@code b} = request code. */
package O;

public class A_2 {
    public String a;
    public int b;
}
