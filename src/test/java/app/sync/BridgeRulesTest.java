/*
 * Tests three layers of the page bridge. BridgeMessages.parseRequest turns bodies into a
 * BridgeRequest or an InvalidRequest. The strict JsonParser feeds ChallengeUtils' epoch and rbDoc
 * checks. ChallengeManager issues and consumes challenges. The state machine test builds the
 * manager on a CounterStore whose first field serves as the page generation counter. Every
 * outgoing message is captured in a list, and a one-element boolean array decides whether a send
 * succeeds.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import state.CounterStore;

/** Request parsing, the JSON checks of rbDoc messages and the challenge state machine. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    /**
     * The cast makes a body that unexpectedly parses as valid fail the test with
     * ClassCastException. The result is the id the error would echo, or null when no id could be
     * recovered.
     */
    static Long invalidId(String body) {
        return ((InvalidRequest) BridgeMessages.parseRequest(body)).id;
    }

    @Test
    public void requestParsing() {
        // ids: integral, 0..2^53-1; otherwise no id can be echoed.
        for (String id : new String[]{"1.5", "-1", "9007199254740992", "\"1\"", "null"}) {
            // The rejected ids are a non-integer, a negative, 2^53 (one above the largest
            // allowed), a string and null. None of them can be echoed back.
            assertNull(id, invalidId("{\"id\":" + id + ",\"method\":\"a\"}"));
        }
        // A top-level array is not a request, even when it holds a well-formed one.
        assertNull(invalidId("[{\"id\":1,\"method\":\"a\"}]"));
        // Surrounding whitespace is accepted, args null reads as an empty array, and 2^53-1 is the
        // largest id kept.
        BridgeRequest ok = (BridgeRequest) BridgeMessages.parseRequest(" {\"id\":9007199254740991,\"method\":\"a.b2\",\"args\":null} ");
        assertEquals(9007199254740991L, ok.id);
        assertEquals(0, ok.args.length());
        // method names and args: errors carry the id.
        String forty = "a123456789012345678901234567890123456789";
        assertTrue(BridgeMessages.parseRequest("{\"id\":2,\"method\":\"" + forty + "\"}") instanceof BridgeRequest);
        // A 41-character name, a leading digit, a hyphen and a non-string method all give an
        // InvalidRequest that still carries id 2.
        for (String bad : new String[]{"\"" + forty + "0\"", "\"1a\"", "\"a-b\"", "7"}) {
            assertEquals(bad, Long.valueOf(2), invalidId("{\"id\":2,\"method\":" + bad + "}"));
        }
        // An args array holding a bare number is rejected, and the id is still echoed.
        assertEquals(Long.valueOf(3), invalidId("{\"id\":3,\"method\":\"a\",\"args\":[1]}"));
        // bind: a malformed nonce is dropped, a well-formed one kept.
        assertNull(((BridgeRequest) BridgeMessages.parseRequest("{\"id\":4,\"method\":\"a\",\"bind\":\"no spaces\"}")).bind);
        assertEquals("A_b-9", ((BridgeRequest) BridgeMessages.parseRequest("{\"id\":4,\"method\":\"a\",\"bind\":\"A_b-9\"}")).bind);
    }

    static Long epoch(String number) {
        return ChallengeUtils.parseEpoch(JsonParser.parse(number));
    }

    @Test
    public void jsonChecks() {
        // The strict parser takes one RFC 8259 value, no duplicate keys, at most 32 levels deep.
        for (String bad : new String[]{"{\"a\":1,\"a\":2}", "{\"a\":1,}", "[1,]", "1 2", "01", "{'a':1}", "\"\\'\"", "\"\t\"", "tru"}) {
            // The cases are a duplicate key, trailing commas in an object and in an array, two
            // top-level values, a leading zero, single quotes, a \' escape, a raw tab inside a
            // string and a truncated literal.
            assertNull(bad, JsonParser.parse(bad));
        }
        // 33 nested brackets still parse, and 34 do not.
        assertEquals(JsonType.ARRAY, JsonParser.parse("[".repeat(33) + "]".repeat(33)).type);
        assertNull(JsonParser.parse("[".repeat(34) + "]".repeat(34)));
        assertEquals("x\u00e9", JsonParser.parse("\"x\\u00E9\"").text);
        // epochs: integers in 0..2^53-1, however written.
        assertEquals(Long.valueOf(150), epoch("1.50e2"));
        assertEquals(Long.valueOf(0), epoch("-0.0"));
        assertEquals(Long.valueOf(9007199254740991L), epoch("9007199254740991"));
        // 1e-1 is 0.1, which is not an integer, and 1 followed by 64 zeros is far beyond 2^53-1.
        for (String bad : new String[]{"1.5", "-1", "9007199254740992", "\"1\"", "1e-1", "1" + "0".repeat(64)}) {
            assertNull(bad, epoch(bad));
        }
        // rbDoc messages: a top-level rbDoc key, read leniently or strictly.
        assertTrue(ChallengeUtils.isRbDocPayload("{/*c*/ x: [,1], rbDoc => 1"));
        assertTrue(ChallengeUtils.isRbDocPayload("{\"x\":1,\"rbDoc\":{}}"));
        // Only a key on the outer object counts; the same key nested in an object or inside an
        // array does not.
        assertFalse(ChallengeUtils.isRbDocPayload("{\"x\":{\"rbDoc\":1}}"));
        assertFalse(ChallengeUtils.isRbDocPayload("[{\"rbDoc\":1}]"));
        // A payload whose string alone is 262144 characters is rejected by size.
        assertFalse(ChallengeUtils.isRbDocPayload("{\"rbDoc\":\"" + "a".repeat(262144) + "\"}"));
    }

    @Test
    public void challengeStateMachine() {
        // The store's first field is cast to AtomicLong and incremented below to simulate new page
        // generations.
        CounterStore store = new CounterStore(5);
        AtomicLong gen = (AtomicLong) store.first;
        List<String> sent = new ArrayList<>();
        boolean[] deliver = {true};
        // The first callback is ignored. The second records each outgoing JSON and reports
        // delivery from deliver[0].
        ChallengeManager m = new ChallengeManager(store, (a, b) -> Unit.INSTANCE, (ch, json) -> {
            sent.add((String) json);
            return deliver[0];
        });
        // RESTORE accepts any epoch up to the counter, the others only the counter.
        m.epoch = 3;
        assertTrue(m.isValid(new Signal(0, "t", PageEvent.RESTORE, "u", null)));
        assertFalse(m.isValid(new Signal(4, "t", PageEvent.RESTORE, "u", null)));
        assertFalse(m.isValid(new Signal(2, "t", PageEvent.COMMIT, "u", null)));
        ChallengeSlot slot = slot(m, "k", false);
        m.issue(slot, "k");
        // An issued challenge is 64 lowercase hex characters, sent with the manager's current
        // epoch.
        assertTrue(sent.get(0).matches("\\{\"rbDocChallenge\":\\{\"challenge\":\"[0-9a-f]{64}\",\"epoch\":3}}"));
        // A wrong challenge returns null and the slot stays registered.
        assertNull(m.tryConsume(slot, "k", ack("0".repeat(64))));
        // The page generation moved on: a fresh challenge, at most three in all, then retired.
        gen.incrementAndGet();
        // After a generation change, even the right challenge is refused and a new one is sent,
        // giving two messages in all.
        assertNull(m.tryConsume(slot, "k", ack(slot.challenge)));
        assertEquals(2, sent.size());
        gen.incrementAndGet();
        m.tryConsume(slot, "k", ack(slot.challenge));
        gen.incrementAndGet();
        m.tryConsume(slot, "k", ack(slot.challenge));
        // Issue plus two reissues makes three messages. The third generation change sends nothing;
        // it retires key "k" and empties entries.
        assertEquals(3, sent.size());
        assertTrue(m.retired.contains("k") && m.entries.isEmpty());
        // A current ack yields the page once; a persistent (restored) slot starts a new generation
        // and makes the other slots stale.
        ChallengeSlot other = slot(m, "o", false);
        slot = slot(m, "p", true);
        m.issue(slot, "p");
        DocumentReadyEvent ready = m.tryConsume(slot, "p", ack(slot.challenge));
        assertEquals("u", ready.url);
        assertEquals(gen.get(), ready.pageGen);
        // Consuming the persistent slot marks it used, removes its key and marks the other
        // registered slot stale.
        assertTrue(slot.used && other.stale && !m.entries.containsKey("p"));
        // A challenge that can't be sent retires its slot at once.
        deliver[0] = false;
        // With delivery failing, issue removes the slot from entries immediately.
        m.issue(other, "o");
        assertTrue(m.entries.isEmpty());
    }

    static ChallengeSlot slot(ChallengeManager m, String key, boolean persistent) {
        // Slots are pre-marked committed and completed with url "u" so that tryConsume reaches the
        // challenge check.
        ChallengeSlot s = new ChallengeSlot(m.epoch, null, persistent);
        s.committed = s.completed = true;
        s.url = "u";
        m.entries.put(key, s);
        return s;
    }

    static Signal ack(String challenge) {
        // Every ack uses epoch 3 and token "k", matching the epoch the manager was set to.
        return new Signal(3, "k", PageEvent.ACK, "u", challenge);
    }
}
