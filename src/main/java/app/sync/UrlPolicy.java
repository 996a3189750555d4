package app.sync;

/**
 * Result of support.UrlUtils.classify. DownloadStartListener acts only on INTERNAL.
 */
public enum UrlPolicy {
    INTERNAL,
    EXTERNAL,
    BLOCK
}
