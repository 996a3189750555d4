/** Stand-in for kotlinx.coroutines' internal ThreadState (not accessible outside its package) as TaskFunction's default kind (a copied context-fold lambda) spells it; no app job reaches it. */
package coroutines;

public final class ThreadState {
}
