/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (a constructor parameter of its kind 7). */
package app.sync;

public final class ActionHandler {
}
