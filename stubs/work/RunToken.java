/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (start-stop token of a work id). */
package work;

import support.WorkId;

public final class RunToken {
    /**
     * Ignores the id, unlike StartStopToken.
     */
    public RunToken(WorkId id) {
    }
}
