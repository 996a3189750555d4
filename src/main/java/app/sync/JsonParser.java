package app.sync;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;

/** Delimiters of the lenient reader and a one-shot strict parse. */
public abstract class JsonParser {

    public static final Set DELIMITERS = new LinkedHashSet(MapsKt.mapCapacity(17));
    static {
        // Quotes and the backslash are included so a bare word never runs into a string.
        char[] chars = new char[]{' ', '\t', '\r', '\n', '{', '}', '[', ']', ',', ':', ';', '=', '#', '/', '"', '\'', '\\'};
        for (int i = 0; i < chars.length; i++) {
            DELIMITERS.add(Character.valueOf(chars[i]));
        }
    }

    /** The strict parse of [json], or null unless the whole text is one JSON value. */
    public static JsonValue parse(String json) {
        JsonValue parsed;
        try {
            JsonReader parser = new JsonReader(1, json);
            JsonValue value = parser.parseValue(0);
            parser.skipWhitespace();
            // Anything but whitespace after the value, as in '1 2', makes the result null.
            if (parser.pos != json.length()) value = null;
            parsed = value;
        } catch (Exception exception) {
            parsed = null;
        }
        return parsed;
    }
}
