/** Stand-in for Play services' OnCompleteListener (short name as the code spells it): c = onComplete. */
package l1;

public interface d_2 {
    void c(n_2 task);
}
