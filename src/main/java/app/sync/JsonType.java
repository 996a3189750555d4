/*
 * One constant per JSON value kind, with separate constants for true and false.
 */
package app.sync;

/** The kind of a strict-mode JSON value. */
public enum JsonType {
    OBJECT, ARRAY, STRING, NUMBER, TRUE, FALSE, NULL
}
