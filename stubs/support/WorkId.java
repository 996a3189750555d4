/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (work generation id). */
package support;

public final class WorkId {
    public String workSpecId;
}
