/*
 * Three worker statuses, with ordinals 0 to 2 in declaration order.
 */
package app.sync;

public enum WorkerStatus {
    READY,
    RETRY,
    CANCELLED
}
