/*
 * Checked exception with one fixed message, so callers must handle malformed input.
 */
package app.json;

/** Thrown by the strict JSON reader on malformed input. */
public final class MalformedJsonException extends Exception {
    public MalformedJsonException() {
        super("malformed JSON");
    }
}
