package app.sync;

/**
 * What BrowserWebViewClient.shouldOverrideUrlLoading does with a request; it switches on the
 * ordinal, so the order is fixed.
 */
public enum UrlAction {
    /** Another WebView's request: cancelled. */
    IGNORE,
    /** A subframe or URL-less request: the WebView loads it. */
    LOAD,
    /** Neither http nor https: cancelled. */
    BLOCK,
    /** Another origin: opened outside the app. */
    EXTERNAL,
    /** The base origin: the WebView loads it. */
    INTERNAL,
    /** The base origin's /logout: the app signs out (LogoutFlow). */
    LOGOUT
}
