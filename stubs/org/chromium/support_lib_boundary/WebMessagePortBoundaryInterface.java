/** Stand-in for the WebView support-library boundary interface of the same name (only cast to here). */
package org.chromium.support_lib_boundary;

public interface WebMessagePortBoundaryInterface {
}
