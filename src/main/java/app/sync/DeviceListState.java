/*
 * Three-way answer, so callers can tell a device that is not listed from a list that could not be
 * judged.
 */
package app.sync;

/** Whether the server's device list holds this device: CURRENT, OTHER (not listed) or UNKNOWN. */
public enum DeviceListState {
    CURRENT,
    OTHER,
    UNKNOWN
}
