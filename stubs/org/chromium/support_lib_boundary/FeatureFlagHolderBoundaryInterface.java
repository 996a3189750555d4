/** Stand-in for the WebView support-library boundary interface of the same name: the features an app-side object supports. */
package org.chromium.support_lib_boundary;

public interface FeatureFlagHolderBoundaryInterface {
    String[] getSupportedFeatures();
}
