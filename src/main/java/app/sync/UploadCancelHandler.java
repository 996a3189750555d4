package app.sync;

/**
 * Event listener that flags the call's FileRequestBody, if the request carries one.
 */
public final class UploadCancelHandler extends s2.l_2 {
    @Override
    public final void a(w2.i call) {
        s2.c_2 l = (s2.c_2) call.c.e;
        // Any other body type is left untouched.
        FileRequestBody requestBody = l instanceof FileRequestBody ? (FileRequestBody) l : null;
        // This flag lets isSendable accept a cancelled upload of an empty file.
        if (requestBody != null) requestBody.cancelled = true;
    }
}
