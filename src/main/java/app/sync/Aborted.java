/*
 * Upload outcome that carries no data, used when a call ended without a response.
 */
package app.sync;

/**
 * The upload call was aborted before an answer. Stateless, shared through the single INSTANCE.
 */
public final class Aborted extends UploadCallOutcome {

    public static final Aborted INSTANCE = new Aborted();
}
