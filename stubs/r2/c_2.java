/** Stand-in for kotlinx.coroutines' MutexImpl (c = unlock) as ActionDispatcher's default kind (a copied unlock-on-cancel lambda) spells it; no app job reaches it. */
package r2;

public interface c_2 {
    void c(Object owner);
}
