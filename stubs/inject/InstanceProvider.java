/** Stand-in for the javax.inject-style Provider of the event transport: {@code get()} yields the value. */
package inject;

public interface InstanceProvider {
    Object get();
}
