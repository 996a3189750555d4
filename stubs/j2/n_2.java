/** Stand-in for kotlinx.coroutines' CoroutineDispatcher as ValueMapper's default kind (a copied dispatcher-key lambda) spells it; no app job reaches it. */
package j2;

public interface n_2 extends S1.g_2 {
}
