/*
 * Eleven variants: each prompt has a specific form and a _GENERIC fallback, and EXPIRING has two
 * specific forms, today and days.
 */
package app.sync;

/** The upgrade prompt variants. */
public enum PromptType {
    TAKEOVER,
    TAKEOVER_GENERIC,
    SHARE,
    SHARE_GENERIC,
    WINDOW_FREE,
    WINDOW_FREE_GENERIC,
    EXPIRING_TODAY,
    EXPIRING_DAYS,
    EXPIRING_GENERIC,
    QUOTA,
    QUOTA_GENERIC,
}
