/*
 * Three install choices, with ordinals 0 to 2 in declaration order.
 */
package app.sync;

public enum InstallChoice {
    INSTALL,
    KEEP_JAR,
    LEAVE_UNKNOWN
}
