/** Stand-in for AndroidX webkit's WebViewFeatureInternal entries the app checks. */
package webkitcompat;

import webfeatures.FeatureSupport;

public final class FeatureFlags {
    public static final FeatureFlags documentStartScript = new FeatureFlags("DOCUMENT_START_SCRIPT");
    public static final FeatureFlags webMessageListener = new FeatureFlags("WEB_MESSAGE_LISTENER");

    public final String feature;

    private FeatureFlags(String feature) {
        this.feature = feature;
    }

    public boolean isSupportedByWebView() {
        return FeatureSupport.isEnabled(feature);
    }
}
