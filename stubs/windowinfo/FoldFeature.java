/** Stand-in for AndroidX window's FoldingFeature: fold state and hinge bounds in window px. */
package windowinfo;

import geometry.FoldBounds;

public class FoldFeature {
    public final FoldValue state;
    public final FoldBounds bounds;

    public FoldFeature(FoldValue state, FoldBounds bounds) {
        this.state = state;
        this.bounds = bounds;
    }
}
