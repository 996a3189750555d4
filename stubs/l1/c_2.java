/** Stand-in for Play services' OnCanceledListener (short name as the code spells it): k = onCanceled. */
package l1;

public interface c_2 {
    void k();
}
