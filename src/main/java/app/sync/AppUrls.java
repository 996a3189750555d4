/*
 * Fixes baseUrl once, at class load: the override if it is non-null, otherwise the built-in
 * default.
 */
package app.sync;

import support.UrlUtils;

public abstract class AppUrls {
    public static final String baseUrl;

    static {
        String override = UrlUtils.baseUrlOverride("https://app.example");
        baseUrl = override == null ? "https://app.example" : override;
    }
}
