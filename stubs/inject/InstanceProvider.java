/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (instance provider). */
package inject;

public interface InstanceProvider {
    Object get();
}
