/*
 * Four actions: reload, forget, forget the device, or do nothing.
 */
package app.sync;

public enum ReloadAction {
    RELOAD,
    FORGET,
    FORGET_DEVICE,
    NOTHING,
}
