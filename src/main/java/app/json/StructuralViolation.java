package app.json;

/** Thrown by the strict JSON reader on malformed input. */
public final class StructuralViolation extends Exception {
    public StructuralViolation() {
        super("malformed JSON");
    }
}
