/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (task completion listener). */
package async;

public interface CompletionListener {
    void onComplete(PendingResult task);
}
