/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (pending task). */
package async;

public class PendingResult {
}
