/*
 * Hooks OkHttp's cancel event to flag a file upload body as cancelled, so later checks of that
 * body's send state can take the cancellation into account.
 */
package app.sync;

/**
 * Event listener that flags the call's FileRequestBody, if the request carries one.
 */
public final class UploadCancelListener extends okhttp3.EventListener {
    @Override
    public final void canceled(okhttp3.Call call) {
        okhttp3.RequestBody body = call.request().body();
        // Any other body type is left untouched.
        FileRequestBody requestBody = body instanceof FileRequestBody ? (FileRequestBody) body : null;
        // This flag lets isSendable accept a cancelled upload of an empty file.
        if (requestBody != null) requestBody.cancelled = true;
    }
}
