/*
 * Three plain constants, with no fields or behaviour of their own.
 */
package app.sync;

/** Whether the WebView session is signed in, as `GET /api/devices` answers. */
public enum UserStatus {
    LOGGED_IN,
    SIGNED_OUT,
    UNKNOWN
}
