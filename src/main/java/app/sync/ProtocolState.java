package app.sync;

/**
 * Outcome of one file upload call: {@link Idle} when the call was
 * aborted before an answer, {@link Failure} when it failed on I/O, {@link Response} when the server
 * answered.
 */
public abstract class ProtocolState {
}
