/** Stand-in for kotlinx.coroutines' internal ThreadState as TaskFunction's default kind (a copied context-fold lambda) spells it; no app job reaches it. */
package o2;

public final class w_2 {
}
