/** Stand-in for kotlinx.coroutines' ThreadContextElement as TaskFunction kinds 6-7 (copied context-fold lambdas) spell it; no app job reaches them. */
package j2;

public interface g0_2 extends S1.g_2 {
}
