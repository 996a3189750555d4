/** Stand-in for AndroidX window's FoldingFeature.State and .Orientation values. */
package windowinfo;

public enum FoldValue {
    FLAT,
    HALF_OPENED,
    HORIZONTAL,
    VERTICAL
}
