/** Stand-in for kotlin's CoroutineContext (t = plus) as the copied kotlinx context-fold lambdas in TaskFunction spell it; no app job reaches them. */
package S1;

public interface i {
    i t(g_2 element);
}
