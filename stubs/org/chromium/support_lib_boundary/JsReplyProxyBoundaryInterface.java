/** Stand-in for the WebView support-library boundary interface of the same name: posts back to the page. */
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface extends IsomorphicObjectBoundaryInterface {
    void postMessage(String message);
}
