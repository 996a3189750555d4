/** Stand-in for AndroidX window's HardwareFoldingFeature (the display feature kind FoldingFeatureCollector keeps). */
package androidx.window.layout;

import geometry.FoldBounds;

import windowinfo.FoldFeature;
import windowinfo.FoldValue;

public final class HardwareFoldingFeature extends FoldFeature {
    public HardwareFoldingFeature(FoldValue state, FoldBounds bounds) {
        super(state, bounds);
    }
}
