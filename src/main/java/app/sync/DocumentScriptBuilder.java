/*
 * Stateless singleton whose private constructor makes INSTANCE the only instance.
 */
package app.sync;

/** Owner of the per-load rbDoc document-start script (BrowserTask kind 1 writes its text). */
public final class DocumentScriptBuilder {
    public static final DocumentScriptBuilder INSTANCE = new DocumentScriptBuilder();

    private DocumentScriptBuilder() {
    }
}
