/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (popup presenter callback). */
package widget;

public interface PopupCallback {
}
