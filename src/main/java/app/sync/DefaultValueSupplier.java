/*
 * One Function0 class serves several stock suppliers, chosen by the int passed at construction.
 * Because the cast to T is unchecked, a caller must request the T that matches its kind. Otherwise
 * a ClassCastException shows up where the value is used.
 */
package app.sync;

import app.browser.CookieVerifier;

import java.security.SecureRandom;
import java.util.Base64;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Supplies a value chosen by kind: 0 = true (a guard that always holds), 1 = a fresh
 * CookieVerifier for a registration, 8 = a new random bind nonce (32 base64url characters),
 * any other kind = Unit (a no-op step).
 */
public final class DefaultValueSupplier<T> implements Function0<T> {
    /**
     * One SecureRandom shared by every instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    public final int kind;

    public DefaultValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T invoke() {
        switch (this.kind) {
            case 0:
                return (T) Boolean.TRUE;
            case 1:
                return (T) new CookieVerifier();
            case 8:
                // 24 bytes is a multiple of 3, so base64 yields exactly 32 characters and
                // withoutPadding has nothing to drop.
                byte[] bytes = new byte[24];
                RANDOM.nextBytes(bytes);
                return (T) Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            default:
                return (T) Unit.INSTANCE;
        }
    }
}
