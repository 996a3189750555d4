/*
 * Checked exception type with no message, cause or extra fields.
 */
package app.sync;

public final class MissingDeviceKeyException extends Exception {}
