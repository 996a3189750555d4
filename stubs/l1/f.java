/** Stand-in for Play services' OnSuccessListener (short name as the code spells it): m = onSuccess. */
package l1;

public interface f {
    void m(Object result);
}
