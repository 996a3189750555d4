package app.sync;

/**
 * Outcome of one file upload call: {@link Aborted} when the call was
 * aborted before an answer, {@link Failure} when it failed on I/O, {@link Completed} when the server
 * answered.
 */
public abstract class UploadCallOutcome {
}
