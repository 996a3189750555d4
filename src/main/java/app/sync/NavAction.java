/*
 * Three navigation actions, with ordinals 0 to 2 in declaration order.
 */
package app.sync;

public enum NavAction {
    PROCEED,
    SWITCHED,
    LEAVE
}
