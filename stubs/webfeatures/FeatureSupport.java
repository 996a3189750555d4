/**
 * Stand-in for AndroidX webkit's WebViewFeature.isFeatureSupported: the features the stand-in WebView
 * provider supports. The set is mutable so a run can take a feature away.
 */
package webfeatures;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FeatureSupport {
    public static final Set<String> supported = Collections.synchronizedSet(
            new HashSet<>(Arrays.asList("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT", "WEB_MESSAGE_ARRAY_BUFFER")));

    private FeatureSupport() {
    }

    public static boolean isEnabled(String feature) {
        // An unknown name gives false here, whereas AndroidX's isFeatureSupported throws for names
        // it does not know.
        return supported.contains(feature);
    }
}
