/*
 * Reads JSON text forward through one cursor, pos, which every method advances and none rewinds,
 * so each reader serves a single scan. The lenient path, validateDocument, tracks nesting with an
 * explicit stack of ScanFrame states and answers yes or no without building values. The strict
 * path is recursive descent from parseValue, and any syntax error surfaces as
 * MalformedJsonException; it does not itself reject trailing text, so a caller must compare pos
 * with the text length afterwards.
 */
package app.sync;

import app.json.MalformedJsonException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import kotlin.ranges.CharRange;
import kotlin.text.StringsKt;

/**
 * Forward-only JSON reader. Mode 0 is lenient (comments, unquoted words, single quotes, stray separators) and is
 * used to look for a top-level rbDoc key; mode 1 is strict (RFC 8259) and builds {@link JsonValue}s. A reader
 * made from bytes (mode 2) only carries its accessor type in {@link #pos}.
 */
public final class JsonReader {

    /**
     * The root value is depth 0 and each container adds one; a value at depth 33 throws
     * MalformedJsonException, but an empty container at depth 32 still returns.
     */
    private static final int MAX_DEPTH = 32;

    /** States of the lenient scan: first name or '}', name after a separator, ':' or '=', value, ',' or close. */
    private static final int N_FIRST_NAME = 0;
    private static final int N_NAME = 1;
    private static final int N_SEPARATOR = 2;
    private static final int N_VALUE = 3;
    private static final int N_EXPECT_SEPARATOR = 4;

    public final int mode;
    public final String text;
    /**
     * Index of the next unread character of text, starting at 0 for a text reader; for a byte
     * reader it instead holds the accessor type code that asString checks.
     */
    public int pos;

    /**
     * The bytes are only checked for null and not kept; pos is set to 1, so asString on this
     * reader throws with the message ArrayBuffer expected, but got String.
     */
    public JsonReader(byte[] bytes) {
        mode = 2;
        Objects.requireNonNull(bytes);
        text = null;
        pos = 1;
    }

    public JsonReader(int mode, String text) {
        this.mode = mode;
        this.text = text;
    }

    /**
     * Treats pos as an accessor type: 0 returns text, 1 is reported as ArrayBuffer and anything
     * else as Unknown, so on a text reader it succeeds only while pos is still 0.
     */
    public String asString() {
        int type = pos;
        if (type != 0) {
            throw new IllegalStateException("Wrong data accessor type detected. "
                    + (type != 0 ? type != 1 ? "Unknown" : "ArrayBuffer" : "String") + " expected, but got String");
        }
        return text;
    }

    /**
     * Returns '\0' past the end, so a literal NUL character in the text reads the same as end of
     * input to the lenient scan.
     */
    public char peekChar() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    public Character peekCharOrNull() {
        return pos < text.length() ? text.charAt(pos) : null;
    }

    // ── Lenient mode ──────────────────────────────────────────────────────────

    public void skipWhitespace() {
        if (mode != 0) {
            // Strict mode: JSON whitespace only.
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
            return;
        }
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else if (c == '#' || c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
                pos++;
                while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') pos++;
            } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '*') {
                pos += 2;
                while (pos < text.length() && (text.charAt(pos) != '*' || pos + 1 >= text.length() || text.charAt(pos + 1) != '/')) {
                    pos++;
                }
                pos = Math.min(pos + 2, text.length());
            } else {
                return;
            }
        }
    }

    /**
     * Consumes characters up to the next entry of JsonParser.DELIMITERS, so a/b yields a and 12:
     * yields 12; when the first character is already a delimiter, pos stays put and null is
     * returned, which callers treat as failure.
     */
    public String readBareWord() {
        int start = pos;
        while (pos < text.length() && !JsonParser.DELIMITERS.contains(text.charAt(pos))) pos++;
        return pos > start ? text.substring(start, pos) : null;
    }

    public String readLenientString() {
        char quote = text.charAt(pos++);
        StringBuilder builder = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return builder.toString();
            if (c != '\\') {
                builder.append(c);
                continue;
            }
            if (pos >= text.length()) return null;
            switch (text.charAt(pos++)) {
                case '"': case '\'': case '\\': case '/': builder.append(text.charAt(pos - 1)); break;
                case 'b': builder.append('\b'); break;
                case 'f': builder.append('\f'); break;
                case 'n': builder.append('\n'); break;
                case 'r': builder.append('\r'); break;
                case 't': builder.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) return null;
                    int code = 0;
                    for (int h = 0; h < 4; h++) {
                        int digit = Character.digit(text.charAt(pos + h), 16);
                        if (digit < 0) return null;
                        code = code * 16 + digit;
                    }
                    pos += 4;
                    builder.append((char) code);
                    break;
                default: builder.append(text.charAt(pos - 1)); break;
            }
        }
        return null;
    }

    /** Whether the text, read leniently, is an object with an rbDoc key at its top level. */
    public boolean validateDocument() {
        skipWhitespace();
        if (peekChar() != '{') return false;
        pos++;
        // Each frame keeps its scan state in state, and isObject is true for an object and false for an
        // array.
        var stack = new ArrayList<ScanFrame>();
        stack.add(new ScanFrame(N_FIRST_NAME, true));
        while (true) {
            skipWhitespace();
            if (stack.isEmpty() || peekChar() == '\0') return false;
            var top = stack.get(stack.size() - 1);
            char c = peekChar();
            switch (top.state) {
                case N_FIRST_NAME:
                case N_NAME: {
                    // '}' closes the object only before its first name; after a comma the state is
                    // N_NAME, so {a:1,} reaches readBareWord on '}', gets null and fails.
                    if (c == '}' && top.state == N_FIRST_NAME) {
                        pos++;
                        stack.remove(stack.size() - 1);
                        var parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                        if (parent != null) parent.state = N_EXPECT_SEPARATOR;
                        break;
                    }
                    String field;
                    if (c == '"' || c == '\'') {
                        field = readLenientString();
                        if (field == null) return false;
                    } else {
                        field = readBareWord();
                        if (field == null) return false;
                    }
                    top.state = N_SEPARATOR;
                    // Only names in the root frame count, and the check runs as soon as the name
                    // is decoded, before any separator or value: {rbDoc and {'rbDoc' already
                    // return true, while {a:{rbDoc:1}} does not.
                    if (stack.size() == 1 && field.equals("rbDoc")) return true;
                    break;
                }
                case N_SEPARATOR:
                    if (c == ':') {
                        pos++;
                    } else if (c == '=') {
                        pos++;
                        if (peekChar() == '>') pos++;
                    } else {
                        return false;
                    }
                    top.state = N_VALUE;
                    break;
                // In an array frame, commas and semicolons in value position are skipped, so
                // [1,,2] and [1,] pass and ] here closes an empty or trailing-comma array; in an
                // object frame a comma here fails.
                case N_VALUE:
                    if (c == '"' || c == '\'') {
                        if (readLenientString() == null) return false;
                        top.state = N_EXPECT_SEPARATOR;
                    } else if (c == '{') {
                        pos++;
                        // The parent frame keeps N_VALUE while the child is open; closing the
                        // child sets the parent to N_EXPECT_SEPARATOR.
                        stack.add(new ScanFrame(N_FIRST_NAME, true));
                    } else if (c == '[') {
                        pos++;
                        stack.add(new ScanFrame(N_VALUE, false));
                    } else if (c == ']' && !top.isObject) {
                        pos++;
                        stack.remove(stack.size() - 1);
                        var parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                        if (parent != null) parent.state = N_EXPECT_SEPARATOR;
                    } else if (c == ',' || c == ';') {
                        if (top.isObject) return false;
                        pos++;
                    } else {
                        // Any other token, such as a number, true or an unquoted word, is read as
                        // a bare word; a delimiter here, as in {a:}, yields null and fails.
                        if (readBareWord() == null) return false;
                        top.state = N_EXPECT_SEPARATOR;
                    }
                    break;
                default: { // N_EXPECT_SEPARATOR
                    if (c == ',' || c == ';') {
                        pos++;
                        // An object returns to N_NAME, which refuses '}', while an array returns
                        // to N_VALUE.
                        top.state = top.isObject ? N_NAME : N_VALUE;
                    } else if (c == '}' && top.isObject || c == ']' && !top.isObject) {
                        pos++;
                        stack.remove(stack.size() - 1);
                        var parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                        if (parent != null) parent.state = N_EXPECT_SEPARATOR;
                    } else {
                        return false;
                    }
                    break;
                }
            }
        }
    }

    // ── Strict mode ───────────────────────────────────────────────────────────

    public JsonValue parseValue(int depth) throws MalformedJsonException {
        if (depth > MAX_DEPTH) throw new MalformedJsonException();
        skipWhitespace();
        Character c = peekCharOrNull();
        if (c == null) throw new MalformedJsonException();
        // Dispatch is on the first character alone; anything unlisted falls to parseNumber, which
        // rejects it unless it starts with '-' or a digit. Strings and numbers pass defaults 12,
        // which per JsonValue keeps text and leaves members empty.
        return switch (c) {
            case '{' -> parseObject(depth);
            case '[' -> parseArray(depth);
            case '"' -> new JsonValue(JsonType.STRING, readStrictString(), null, 12);
            case 't' -> readLiteral("true", JsonType.TRUE);
            case 'f' -> readLiteral("false", JsonType.FALSE);
            case 'n' -> readLiteral("null", JsonType.NULL);
            default -> parseNumber();
        };
    }

    private JsonValue parseObject(int depth) throws MalformedJsonException {
        pos++;
        var members = new LinkedHashMap<String, JsonValue>();
        skipWhitespace();
        if (peekCharOrNull() != null && peekCharOrNull() == '}') {
            pos++;
            // Defaults 8 clears neither masked bit, so the object keeps its members map and gets
            // an empty text.
            return new JsonValue(JsonType.OBJECT, "", members, 8);
        }
        while (true) {
            skipWhitespace();
            Character nameChar = peekCharOrNull();
            // A trailing comma, as in {"a":1,}, loops back and fails here because '}' is not '"'.
            if (nameChar == null || nameChar != '"') throw new MalformedJsonException();
            String name = readStrictString();
            if (members.containsKey(name)) throw new MalformedJsonException();
            skipWhitespace();
            Character colon = peekCharOrNull();
            if (colon == null || colon != ':') throw new MalformedJsonException();
            pos++;
            members.put(name, parseValue(depth + 1));
            skipWhitespace();
            Character separator = peekCharOrNull();
            if (separator != null && separator == ',') {
                pos++;
                continue;
            }
            if (separator != null && separator == '}') {
                pos++;
                return new JsonValue(JsonType.OBJECT, "", members, 8);
            }
            throw new MalformedJsonException();
        }
    }

    /**
     * Same shape as parseObject without names; a trailing comma as in [1,] sends ']' to
     * parseValue, which falls to parseNumber and throws.
     */
    private JsonValue parseArray(int depth) throws MalformedJsonException {
        pos++;
        var items = new ArrayList<JsonValue>();
        skipWhitespace();
        if (peekCharOrNull() != null && peekCharOrNull() == ']') {
            pos++;
            return new JsonValue(JsonType.ARRAY, "", java.util.Collections.emptyMap(), items);
        }
        while (true) {
            items.add(parseValue(depth + 1));
            skipWhitespace();
            Character separator = peekCharOrNull();
            if (separator != null && separator == ',') {
                pos++;
                continue;
            }
            if (separator != null && separator == ']') {
                pos++;
                return new JsonValue(JsonType.ARRAY, "", java.util.Collections.emptyMap(), items);
            }
            throw new MalformedJsonException();
        }
    }

    /**
     * Called with pos on the opening quote and returns with pos just past the closing one; unlike
     * readLenientString it throws on unknown escapes, raw control characters below 0x20 and
     * unterminated input.
     */
    public String readStrictString() throws MalformedJsonException {
        pos++;
        var builder = new StringBuilder();
        while (true) {
            Character ch = peekCharOrNull();
            if (ch == null) throw new MalformedJsonException();
            pos++;
            if (ch == '"') return builder.toString();
            if (ch == '\\') {
                Character escape = peekCharOrNull();
                if (escape == null) throw new MalformedJsonException();
                pos++;
                switch (escape) {
                    case '"': case '\\': case '/': builder.append((char) escape); break;
                    case 'b': builder.append('\b'); break;
                    case 'f': builder.append('\f'); break;
                    case 'n': builder.append('\n'); break;
                    case 'r': builder.append('\r'); break;
                    case 't': builder.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int h = 0; h < 4; h++) {
                            Character digit = peekCharOrNull();
                            // ASCII hex digits only.
                            int value = -1;
                            if (digit != null) {
                                char d = digit;
                                if ('0' <= d && d <= '9') {
                                    value = d - '0';
                                } else if ('a' <= d && d <= 'f') {
                                    value = d - 'a' + 10;
                                } else if ('A' <= d && d <= 'F') {
                                    value = d - 'A' + 10;
                                }
                            }
                            if (value < 0) throw new MalformedJsonException();
                            pos++;
                            code = code * 16 + value;
                        }
                        builder.append((char) code);
                        break;
                    default: throw new MalformedJsonException();
                }
            } else if (ch < 0x20) {
                throw new MalformedJsonException();
            } else {
                builder.append(ch);
            }
        }
    }

    public JsonValue readLiteral(String literal, JsonType type) throws MalformedJsonException {
        // The literal must start exactly at pos, so tru fails here; trailing text as in trueX is
        // left for the caller, whose separator or end-of-text check rejects it.
        if (!StringsKt.startsWith(text, literal, pos, false)) throw new MalformedJsonException();
        pos += literal.length();
        // Defaults 14 sets bits 2 and 4, so text and members come out empty regardless of the null
        // arguments.
        return new JsonValue(type, null, null, 14);
    }

    /**
     * Scans an optional minus, then 0 or a digit run not starting with 0, then an optional
     * fraction and exponent each needing a digit; 01 reads only 0, leaving 1 for the caller to
     * reject, while -0.5e+3 is consumed whole.
     */
    private JsonValue parseNumber() throws MalformedJsonException {
        int start = pos;
        Character c = peekCharOrNull();
        if (c != null && c == '-') pos++;

        Character digit = peekCharOrNull();
        if (digit != null && digit == '0') {
            pos++;
        } else if (digit == null || !new CharRange('0', '9').contains(digit)) {
            throw new MalformedJsonException();
        } else {
            while (true) {
                var next = peekCharOrNull();
                if (next != null && new CharRange('0', '9').contains(next)) pos++; else break;
            }
        }

        Character dot = peekCharOrNull();
        if (dot != null && dot == '.') {
            pos++;
            Character frac = peekCharOrNull();
            if (frac == null || !new CharRange('0', '9').contains(frac)) throw new MalformedJsonException();
            while (true) {
                var next = peekCharOrNull();
                if (next != null && new CharRange('0', '9').contains(next)) pos++; else break;
            }
        }

        Character expChar = peekCharOrNull();
        // The exponent sign is optional, but a digit must follow, so 1e and 1e+ throw.
        if (expChar != null && (expChar == 'e' || expChar == 'E') || peekCharOrNull() != null && peekCharOrNull() == 'E') {
            pos++;
            Character signChar = peekCharOrNull();
            if (signChar != null && signChar == '+') pos++;
            else if (peekCharOrNull() != null && peekCharOrNull() == '-') pos++;
            Character expDigit = peekCharOrNull();
            if (expDigit == null || !new CharRange('0', '9').contains(expDigit)) throw new MalformedJsonException();
            while (true) {
                var next = peekCharOrNull();
                if (next != null && new CharRange('0', '9').contains(next)) pos++; else break;
            }
        }

        // The value keeps the raw source slice unconverted; ChallengeUtils.parseEpoch later
        // validates and converts that text.
        return new JsonValue(JsonType.NUMBER, text.substring(start, pos), null, 12);
    }
}
