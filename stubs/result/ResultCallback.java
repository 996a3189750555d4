/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (activity result callback). */
package result;

public interface ResultCallback {
    void onResult(Object result);
}
