package app.sync;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A strict-mode JSON value. [members] keeps object key order; a duplicate key aborts the parse.
 */
public final class JsonValue {

    public final JsonType type;
    /** Numeric source text (NUMBER) or decoded string (STRING); empty otherwise. */
    public final String text;
    public final Map<String, JsonValue> members;

    /** Bit 2 of [defaults] leaves [text] empty, bit 4 leaves [members] empty. */
    public JsonValue(JsonType type, String text, LinkedHashMap members, int defaults) {
        // Flags 12 keep text and empty members, 8 keep both, and 14 empty both; bit 8 has no
        // effect here.
        this(type, (defaults & 2) != 0 ? "" : text, (defaults & 4) != 0 ? Collections.emptyMap() : members,
                Collections.emptyList());
    }

    /** Array items are not retained. */
    public JsonValue(JsonType type, String text, Map members, List items) {
        this.type = type;
        this.text = text;
        this.members = members;
    }
}
