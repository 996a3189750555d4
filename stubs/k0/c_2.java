/** Stand-in for AndroidX window's HardwareFoldingFeature (the display feature kind ResultCollector keeps). */
package k0;

import geometry.FoldBounds;

import windowinfo.FoldFeature;
import windowinfo.FoldValue;

public final class c_2 extends FoldFeature {
    public c_2(FoldValue state, FoldBounds bounds) {
        super(state, bounds);
    }
}
