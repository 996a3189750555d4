/*
 * Static rules for the app's links, all built on OkHttp's HttpUrl parser so every decision reads a
 * URL the same way. originOf reduces a URL to scheme, host and port. sameOrigin compares two such
 * origins, classify turns that comparison into a UrlPolicy, and resolve uses classify so it only
 * ever follows internal targets. isValid checks app-relative path strings by character, without
 * parsing. baseUrlOverride reads a configured base from a system property, falling back to the
 * environment.
 */
package support;

import app.sync.UrlPolicy;

import okhttp3.HttpUrl;

/** URL rules of the app: origin classification, app-relative paths and the base-URL override. */
public final class UrlUtils {
    /**
     * Upper bound for isValid: a path of 2048 characters passes and one of 2049 fails.
     */
    private static final int MAX_PATH_LENGTH = 2048;

    private UrlUtils() {
    }

    /**
     * The base URL given by the system property {@code rb.baseUrl}, else the environment variable
     * {@code RB_BASE_URL}; null when neither is set, so that {@code fallback} applies.
     */
    public static String baseUrlOverride(String fallback) {
        String value = System.getProperty("rb.baseUrl");
        if (value == null || value.isEmpty()) value = System.getenv("RB_BASE_URL");
        if (value == null || value.isEmpty() || parseHttpUrl(value) == null) return null;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /** An http(s) URL, or null for any other scheme or a malformed URL. */
    public static HttpUrl parseHttpUrl(String url) {
        // HttpUrl.parse returns null both for schemes other than http and https and for malformed
        // input, so one null check covers both cases for every caller.
        return url == null ? null : HttpUrl.parse(url);
    }

    /** scheme://host[:port] of an http(s) URL (default ports left out), or null. */
    public static String originOf(String url) {
        HttpUrl u = parseHttpUrl(url);
        if (u == null) return null;
        boolean defaultPort = u.port() == HttpUrl.defaultPort(u.scheme());
        return u.scheme() + "://" + u.host() + (defaultPort ? "" : ":" + u.port());
    }

    /** True when both are http(s) URLs with the same scheme, host and port. */
    public static boolean sameOrigin(String url, String base) {
        String origin = originOf(url);
        // If url does not parse, the result is false even when base is also unparseable, so two
        // broken URLs never count as the same origin.
        return origin != null && origin.equals(originOf(base));
    }

    /**
     * INTERNAL for the base's scheme, host and port; EXTERNAL for any other http(s) URL; BLOCK for
     * everything else (javascript:, intent:, file:, data:, malformed).
     */
    public static UrlPolicy classify(String url, String base) {
        // The scheme check comes first, so javascript: or file: URLs are blocked before any origin
        // test. An unparseable base makes every http(s) URL EXTERNAL.
        if (parseHttpUrl(url) == null) return UrlPolicy.BLOCK;
        return sameOrigin(url, base) ? UrlPolicy.INTERNAL : UrlPolicy.EXTERNAL;
    }

    /** Path, query and fragment of an http(s) URL, or null. */
    public static String extractPath(String url) {
        HttpUrl u = parseHttpUrl(url);
        if (u == null) return null;
        String path = u.encodedPath();
        String query = u.encodedQuery();
        String fragment = u.encodedFragment();
        return path + (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : "");
    }

    /** True when the URL's path is {@code path} or lies below it. */
    public static boolean hasPath(String url, String path) {
        HttpUrl u = parseHttpUrl(url);
        if (u == null) return false;
        String p = u.encodedPath();
        // The "/" suffix stops sibling prefixes from matching: with path "/admin", "/admin/x"
        // matches but "/administrator" does not.
        return p.equals(path) || p.startsWith(path + "/");
    }

    /**
     * An app-relative path: one leading "/", no "//" start, no backslash, no control or space
     * characters, bounded length.
     */
    public static boolean isValid(String path) {
        if (path == null || path.isEmpty() || path.length() > MAX_PATH_LENGTH) return false;
        // A path starting with "//" would resolve as a reference to another host, so it is refused
        // even though it starts with "/".
        if (path.charAt(0) != '/' || path.startsWith("//")) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // c <= ' ' rejects every control character from 0x00 to 0x1F and the space, and 0x7f
            // rejects DEL. Non-ASCII characters pass.
            if (c == '\\' || c <= ' ' || c == 0x7f) return false;
        }
        return true;
    }

    /** {@code target} resolved against {@code base} when the result is internal, else the base page. */
    public static String resolve(String base, String target) {
        HttpUrl b = parseHttpUrl(base);
        // HttpUrl.resolve returns null when target cannot form a valid URL; that case, a null
        // target and an unparseable base all fall through to the fallback.
        HttpUrl resolved = b == null || target == null ? null : b.resolve(target);
        if (resolved != null && classify(resolved.toString(), base) == UrlPolicy.INTERNAL) {
            return resolved.toString();
        }
        // The fallback is built by plain concatenation, so it is returned even when base itself
        // did not parse.
        return base + "/";
    }
}
