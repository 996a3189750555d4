/** Stand-in for Play services' OnFailureListener (short name as the code spells it): l = onFailure. */
package l1;

public interface e_2 {
    void l(Exception exception);
}
