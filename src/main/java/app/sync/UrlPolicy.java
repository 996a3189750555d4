package app.sync;

/**
 * Result of n1.b_2.i. DownloadStartListener acts only on INTERNAL.
 */
public enum UrlPolicy {
    INTERNAL,
    EXTERNAL,
    BLOCK
}
