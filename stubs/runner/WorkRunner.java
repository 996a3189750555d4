/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (shared task runner). */
package runner;

public final class WorkRunner {
    public static final WorkRunner SHARED = new WorkRunner();
}
