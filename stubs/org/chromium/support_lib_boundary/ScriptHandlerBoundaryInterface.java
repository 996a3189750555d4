/** Stand-in for the WebView support-library boundary interface of the same name: handle of a document-start script. */
package org.chromium.support_lib_boundary;

public interface ScriptHandlerBoundaryInterface {
    void remove();
}
