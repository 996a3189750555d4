/** Stand-in for kotlin's CoroutineContext.Element as the copied kotlinx context-fold lambdas (TaskFunction kinds 2-7, ValueMapper's default kind) spell it; no app job reaches them. */
package S1;

public interface g_2 {
}
