/** Stand-in for the javax.inject-style Provider of the event transport: {@code get()} yields the value. */
package I0;

public interface b_2 {
    Object get();
}
