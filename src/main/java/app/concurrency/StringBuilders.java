/*
 * Finishes a toString for the value classes by appending a value and its closing text to the
 * caller's builder.
 */
package app.concurrency;

/** String building shared by the value classes' toString methods. */
public final class StringBuilders {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private StringBuilders() {
    }

    /** Appends value and tail to builder and returns the built string. */
    public static String appendAndBuild(StringBuilder builder, String value, String tail) {
        return builder.append(value).append(tail).toString();
    }
}
