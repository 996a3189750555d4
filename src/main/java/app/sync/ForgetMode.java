/*
 * Three forget modes, with ordinals 0 to 2 in declaration order.
 */
package app.sync;

public enum ForgetMode {
    NONE,
    FORGET_DEVICE,
    FORGET_DEVICE_AND_COOKIE
}
