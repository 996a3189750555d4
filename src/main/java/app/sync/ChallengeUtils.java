package app.sync;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashSet;

import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Builds the rbDocChallenge JSON, reads a signal's epoch and recognizes rbDoc payloads.
 */
public final class ChallengeUtils {

    public static final ChallengeUtils INSTANCE = new ChallengeUtils();

    public static final Regex HEX_KEY_PATTERN = new Regex("^[0-9a-f]{64}$");

    /** Keys of a signal entry. */
    public static final LinkedHashSet CHALLENGE_KEYS = new LinkedHashSet(MapsKt.mapCapacity(5));

    static {
        Object[] keys = new Object[]{"epoch", "token", "phase", "url", "challenge"};
        for (int i = 0; i < keys.length; i++) CHALLENGE_KEYS.add(keys[i]);
    }

    public static final SecureRandom RANDOM = new SecureRandom();
    public static final Regex NUMBER_PATTERN = new Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?$");

    /** {"rbDocChallenge": {"challenge": ..., "epoch": ...}} */
    public static String buildChallengeJson(Long epoch, String challenge) {
        String out;
        try {
            // org.json drops a key put with a null value, so a null challenge leaves only epoch. A
            // null epoch throws when unboxed.
            out = new JSONObject().put("rbDocChallenge", new JSONObject().put("challenge", challenge).put("epoch", epoch.longValue())).toString();
        } catch (Throwable throwable) {
            // JSONObject.put declares the checked JSONException; sneakyThrow rethrows any failure
            // unchanged without declaring it.
            throw sneakyThrow(throwable);
        }
        return out;
    }

    /**
     * The epoch held by a JSON number value, or null unless it is an integer in [0, 2^53).
     */
    public static Long parseEpoch(JsonValue epoch) {
        if (epoch.type != JsonType.NUMBER) return null;
        JsonValue number = epoch;
        String s = number.text;
        // The 64-character cap bounds the work BigDecimal does on long digit or exponent strings.
        if (s.length() > 64 || !NUMBER_PATTERN.matches(s)) return null;
        try {
            BigDecimal decimal = new BigDecimal(s);
            // Zero, including -0 and 0.00, is set to scale 0 so it passes the scale check below.
            if (decimal.signum() == 0) decimal = new BigDecimal(BigInteger.ZERO, 0);
            else decimal = decimal.stripTrailingZeros();
            // Integral values written with a zero fraction or an exponent are accepted.
            if (decimal.scale() > 0) return null;
            // longValueExact throws beyond the long range, and the catch turns that into null. For
            // example, 1.50e2 strips to 15E+1, scale -1, giving 150.
            long value = decimal.longValueExact();
            // 2^53 is 9007199254740992, so values above 9007199254740991 and negatives yield null.
            if (0 <= value && value < 9007199254740992L) return Long.valueOf(value);
        } catch (ArithmeticException | NumberFormatException exception) {
            // Not a usable number.
        }
        return null;
    }

    /**
     * Whether [json] is an rb document: a lenient scan for a top-level rbDoc key, then a strict JSON check of the
     * trimmed text. Input longer than 262144 characters is rejected.
     */
    public static boolean isRbDocPayload(String json) {
        // Null and anything over 262144 characters are refused before either scan.
        if (json == null || json.length() > 262144) return false;
        String s = json;
        boolean found = false;
        try {
            found = new JsonReader(0, s).validateDocument();
        } catch (Exception exception) {
            found = false;
        }
        if (found) return true;
        CharSequence cs = StringsKt.trim((CharSequence) json);
        String trimmed = cs.toString();
        if (StringsKt.startsWith(trimmed, "{", false) && StringsKt.endsWith(trimmed, "}", false)) {
            try {
                // has looks only at the outermost object's keys; parse errors return false.
                return new JSONObject(trimmed).has("rbDoc");
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
