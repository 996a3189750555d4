/*
 * Installs the cookies from a device login only after a fixed chain of checks, where any failing
 * check returns false and installs nothing. The check on the Set-Cookie values themselves runs
 * first. Then come the stored credential and the caller's stillValid hook. Last comes a fresh read
 * of the WebView Cookie header, compared with the header the job started with, right before
 * install.
 */
package app.browser

import android.webkit.CookieManager
import app.sync.AppUrls
import app.sync.Absent
import app.sync.CredentialState
import app.sync.Present
import app.sync.SessionHelper
import app.sync.SessionInfo
import app.sync.CookieHeader

/**
 * Installs the session cookies of a device login, but only while everything they stand for still
 * holds: the strict `rba_session` among [verify]'s cookies names the device, the stored credential
 * is that device, [stillValid] holds and the WebView cookie is still the one the job started with.
 */
class CookieVerifier {
    /**
     * Until replaced, the reader reports MISSING and stillValid reports false, so a verifier with
     * its defaults rejects every call.
     */
    var credentialReader: () -> CredentialState = { Absent.MISSING }
    var stillValid: () -> Boolean = { false }

    fun verify(expected: SessionInfo, cookies: List<String>, deviceId: String): Boolean =
        expected.isActive() && verify(expected.cookie, cookies, deviceId)

    /** As [verify], with [startCookie] the Cookie header the job started with. */
    fun verify(startCookie: String?, cookies: List<String>, deviceId: String): Boolean {
        if (!matchesDevice(cookies, deviceId)) return false
        val state = credentialReader()
        if (state !is Present || state.credentials.deviceId != deviceId) return false
        if (!stillValid()) return false
        val current = SessionHelper.getSessionCookie()
        // An unreadable store fails here, and a null header matches only a null startCookie.
        if (current !is CookieHeader || current.header != startCookie) return false
        return install(cookies)
    }

    companion object {
        /** True when [cookies] hold exactly one strict `rba_session` whose `d` claim is [deviceId]. */
        @JvmStatic
        fun matchesDevice(cookies: List<String>, deviceId: String): Boolean {
            val cookie = SessionHelper.sessionCookieFromSetCookie(cookies) ?: return false
            return SessionHelper.sessionDeviceId(cookie) == deviceId
        }

        /** Sets each Set-Cookie value for the base URL and flushes the store; false if it throws. */
        @JvmStatic
        fun install(cookies: List<String>): Boolean = try {
            val cm = CookieManager.getInstance()
            // Cookies set before an exception stay set even though false is returned.
            for (c in cookies) cm.setCookie(AppUrls.baseUrl, c)
            cm.flush()
            true
        } catch (_: Exception) {
            false
        }
    }
}
