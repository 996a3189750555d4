/** Stand-in for the coroutine-internal receiver that WorkRunningCheck's non-zero kinds hand a throwable to ({@code l}); nothing constructs those kinds. */
package j2;

public interface T_2 {
    void l(Throwable cause);
}
