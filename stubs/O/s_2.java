/** Stand-in for AndroidX fragment's FragmentController: {@code e} = the fragment manager it drives. */
package O;

public class s_2 {
    public final D_2 e = new D_2();
}
