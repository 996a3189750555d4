/** Stand-in for AndroidX webkit's WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER check. */
package app.bridge;

import webfeatures.FeatureSupport;

public final class FeatureChecks {
    public static final FeatureChecks MESSAGE_ARRAY_BUFFER = new FeatureChecks("WEB_MESSAGE_ARRAY_BUFFER");

    public final String feature;

    private FeatureChecks(String feature) {
        this.feature = feature;
    }

    public boolean isSupported() {
        return FeatureSupport.isEnabled(feature);
    }
}
