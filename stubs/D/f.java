/** Stand-in for AndroidX core's ContentInfoCompat.Compat: the ContentInfo view ValueHolder implements. */
package D;

public interface f {
}
