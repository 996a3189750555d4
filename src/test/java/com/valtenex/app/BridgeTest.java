/*
 * Exercises the native bridge a page reaches through the RBNative channel: back handling, the file
 * chooser, clipboard, lifecycle and keyboard events, error replies, binding and the per-document
 * challenge. Most steps go through Host.act, which feeds a scripted line to the launched app and
 * returns what it logged, while post delivers a message as a chosen PageReplyProxy document at
 * once. A page is bound by its first request, whose reply carries the nonce that later calls
 * repeat under bind. The challenge tests read ChallengeManager's epoch, entries, retired set and
 * tokensSeen directly to check its limits.
 */
package com.valtenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sync.ChallengeManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.HostTest;
import webkitcompat.PageReplyProxy;
import webkitcompat.WebViewAdapter;

/** Back, file chooser, bridge methods, events and the document challenge, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends HostTest {

    /** A launched app, settled on its first page. */
    static Host launch() {
        Host host = Host.launch(null);
        host.report();
        return host;
    }

    /** A launched app whose page is bound (its first request got the nonce). */
    static Host bound() throws Throwable {
        Host host = launch();
        // Any first request binds the page; keyboard.get only serves to trigger it.
        host.act("page {\"id\":100,\"method\":\"keyboard.get\"}");
        return host;
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    static String nonce(Host host) throws Exception {
        // The nonce is taken from the first message posted back to the page, the reply that bound
        // it.
        return new JSONObject(host.page.posted.get(0)).getString("bind");
    }

    /** Posts as document doc at once, without letting time pass. */
    static void post(Host host, PageReplyProxy doc, String json) throws Throwable {
        // doc decides whose binding and tokens apply, and the origin is always base.
        WebViewAdapter.factory.createWebView(host.activity.webView).postFromPage("RBNative", json, base, true, doc);
    }

    static String doc(long epoch, String token, String phase, String url, String challenge) {
        return "{\"rbDoc\":{\"epoch\":" + epoch + ",\"token\":\"" + token + "\",\"phase\":\"" + phase + "\",\"url\":\"" + url
                + "\"" + (challenge == null ? "" : ",\"challenge\":\"" + challenge + "\"") + "}}";
    }

    static String tok(int i) {
        // Sixty-four lowercase hex digits, the token form the challenge accepts; tok(7) is 63
        // zeros and a 7.
        return String.format("%064x", i);
    }

    static String challenge(PageReplyProxy p) throws Exception {
        // The challenge in the latest message posted to document p.
        return new JSONObject(p.posted.get(p.posted.size() - 1)).getJSONObject("rbDocChallenge").getString("challenge");
    }

    @Test
    public void backAsksTheBoundPageThenTimesOut() throws Throwable {
        Host host = bound();
        host.activity.onBackPressed();
        // Back is sent to the bound page as event id 1; answering back.done with handled true
        // keeps the task from being moved back.
        List<String> out = host.act("page {\"id\":1,\"method\":\"back.done\",\"args\":{\"id\":1,\"handled\":true}}");
        assertTrue(out.toString(), has(out, "{\"event\":\"back\",\"data\":{\"id\":1}"));
        assertTrue(out.toString(), has(out, "{\"id\":1,\"ok\":true"));
        assertFalse(out.toString(), out.contains("task moved to the back"));
        // The second back, id 2, gets no answer, times out and moves the task to the back.
        out = host.act("back");
        assertTrue(out.toString(), has(out, "{\"event\":\"back\",\"data\":{\"id\":2}") && out.contains("task moved to the back"));
    }

    @Test
    public void fileChooserMapsTypesAndAnswersEachChooser() throws Throwable {
        Host host = launch();
        List<String> out = host.act("choose .pdf image/*");
        assertTrue(out.toString(), has(out, "OPEN_DOCUMENT type=*/* android.intent.extra.MIME_TYPES=[application/pdf, image/*]"));
        out = host.act("choose multiple");
        // Opening a second chooser first answers the pending one with null.
        assertTrue(out.toString(), out.contains("page <- files null") && has(out, "ALLOW_MULTIPLE=true"));
        out = host.act("pick /tmp/a.txt /tmp/b.txt");
        assertTrue(out.toString(), out.contains("page <- files [file:///tmp/a.txt, file:///tmp/b.txt]"));
    }

    @Test
    public void clipboardRoundTripsWithTheChannelsNonce() throws Throwable {
        Host host = launch();
        List<String> out = host.act("page {\"id\":1,\"method\":\"clipboard.read\"}");
        // The first read is denied; after a write, the read returns the text together with the
        // nonce from the first reply.
        assertTrue(out.toString(), has(out, "{\"id\":1,\"ok\":false,\"error\":\"denied\""));
        host.act("page {\"id\":2,\"method\":\"clipboard.write\",\"args\":{\"text\":\"hi there\"}}");
        out = host.act("page {\"id\":3,\"method\":\"clipboard.read\"}");
        assertTrue(out.toString(), has(out, "{\"id\":3,\"ok\":true,\"result\":{\"text\":\"hi there\"},\"bind\":\"" + nonce(host) + "\"}"));
    }

    @Test
    public void lifecycleAndImeEventsReachThePage() throws Throwable {
        Host host = bound();
        assertTrue(has(host.act("background"), "{\"event\":\"lifecycle\",\"data\":{\"state\":\"background\"}"));
        // The keyboard's top is 900 px over the screen bottom, above a 48 px navigation bar.
        List<String> out = host.act("ime 900 48");
        // The reported height is 900 minus the 48 px bar: 852.
        assertTrue(out.toString(), has(out, "{\"event\":\"ime\",\"data\":{\"height\":852,\"visible\":true"));
    }

    @Test
    public void documentChallengeAckHidesTheStatusView() throws Throwable {
        Host host = launch();
        // The error shows the status view that the acknowledged challenge later hides.
        host.act("error");
        long e = host.activity.documentChallenges.epoch;
        // commit then complete for the same token makes the app post a challenge, and ack with
        // that challenge hides the status view.
        host.act("page " + doc(e, tok(7), "commit", base + "/", null));
        List<String> out = host.act("page " + doc(e, tok(7), "complete", base + "/", null));
        assertTrue(out.toString(), has(out, "page <- {\"rbDocChallenge\":{\"challenge\":\""));
        out = host.act("page " + doc(e, tok(7), "ack", base + "/", challenge(host.page)));
        assertTrue(out.toString(), out.contains("status view hidden"));
    }

    @Test
    public void errorRepliesAndLeaseStates() throws Throwable {
        Host host = bound();
        String n = nonce(host);
        // A non-integer id cannot be echoed back, so the reply carries id null and bad-args.
        List<String> out = host.act("page {\"id\":1.5,\"method\":\"x\"}");
        assertTrue(out.toString(), has(out, "{\"id\":null,\"ok\":false,\"error\":\"bad-args\""));
        assertTrue(has(host.act("page {\"id\":2,\"method\":\"no.such\"}"), "\"error\":\"unknown-method\""));
        out = host.act("page {\"id\":3,\"method\":\"events.state\",\"args\":{\"live\":true}}");
        // Without the nonce the call is answered unbound and a bind event is posted.
        assertTrue(out.toString(), has(out, "\"error\":\"unbound\"") && has(out, "{\"event\":\"bind\""));
        out = host.act("page {\"id\":4,\"method\":\"screen.keepOn\",\"args\":{\"on\":true},\"bind\":\"" + n + "\"}");
        // With the nonce, screen.keepOn is still answered unconfirmed, while events.state with the
        // nonce succeeds.
        assertTrue(out.toString(), has(out, "\"error\":\"unconfirmed\""));
        out = host.act("page {\"id\":5,\"method\":\"events.state\",\"args\":{\"live\":true},\"bind\":\"" + n + "\"}");
        assertTrue(out.toString(), has(out, "{\"id\":5,\"ok\":true"));
        // A newer document binds; the first one's binding is no longer active.
        PageReplyProxy first = host.page;
        host.act("load " + base + "/home");
        host.act("page {\"id\":1,\"method\":\"keyboard.get\"}");
        post(host, first, "{\"id\":6,\"method\":\"events.state\",\"args\":{\"live\":false},\"bind\":\"" + n + "\"}");
        assertTrue(first.posted.toString(), has(first.posted, "{\"id\":6,\"ok\":false,\"error\":\"superseded\""));
        // A handler that throws is answered "failed".
        host.activity.contentFrame = null;
        assertTrue(has(host.act("page {\"id\":2,\"method\":\"window.get\"}"), "{\"id\":2,\"ok\":false,\"error\":\"failed\""));
    }

    @Test
    public void documentChallengeRefusals() throws Throwable {
        Host host = launch();
        ChallengeManager m = host.activity.documentChallenges;
        long e = m.epoch;
        String u = base + "/";
        PageReplyProxy first = host.page;
        // Four refusals, none creating an entry: a wrong epoch, a token that is not 64 hex digits,
        // a URL of another origin, and an extra key beside rbDoc.
        post(host, first, doc(e + 1, tok(1), "commit", u, null));
        post(host, first, doc(e, "ABC", "commit", u, null));
        post(host, first, doc(e, tok(1), "commit", "https://other.example/", null));
        post(host, first, "{\"rbDoc\":" + new JSONObject(doc(e, tok(1), "commit", u, null)).get("rbDoc") + ",\"x\":1}");
        assertTrue(m.entries.isEmpty());
        post(host, first, doc(e, tok(1), "commit", u, null));
        // The load starts a new document, which becomes host.page.
        host.act("load " + u + "home");
        // The page start made the older slot stale.
        post(host, first, doc(e, tok(1), "complete", u, null));
        // Another document of the same epoch cannot drive the first one's token.
        post(host, first, doc(e, tok(2), "commit", u, null));
        post(host, host.page, doc(e, tok(2), "complete", u, null));
        // host.page did not commit tok(2), so its complete yields no challenge to either document.
        assertTrue(host.page.posted.isEmpty() && first.posted.isEmpty());
        post(host, first, doc(e, tok(2), "complete", u, null));
        // Only the committing document's complete produces a challenge.
        String c = challenge(first);
        // A wrong challenge leaves the entry in place; the right one retires the token and removes
        // its entry.
        post(host, first, doc(e, tok(2), "ack", u, tok(9)));
        assertTrue(m.entries.containsKey(tok(2)));
        post(host, first, doc(e, tok(2), "ack", u, c));
        assertTrue(m.retired.contains(tok(2)) && !m.entries.containsKey(tok(2)));
        // hide retires a token; an unknown token's ack is retired too.
        post(host, first, doc(e, tok(3), "commit", u, null));
        post(host, first, doc(e, tok(3), "hide", "", null));
        post(host, first, doc(e, tok(4), "ack", u, tok(9)));
        assertTrue(m.retired.contains(tok(3)) && m.retired.contains(tok(4)) && !m.entries.containsKey(tok(3)));
    }

    @Test
    public void documentChallengeLimits() throws Throwable {
        Host host = launch();
        ChallengeManager m = host.activity.documentChallenges;
        long e = m.epoch;
        String u = base + "/";
        // 64 live slots; with none finished there is no room for another.
        for (int i = 0; i < 65; i++) post(host, host.page, doc(e, tok(i), "commit", u, null));
        assertEquals(64, m.entries.size());
        assertFalse(m.entries.containsKey(tok(64)));
        // 4096 tokens per epoch, retired acks included.
        for (int i = 64; i < 4096; i++) post(host, host.page, doc(e, tok(i), "ack", u, tok(0)));
        assertEquals(4096, m.tokensSeen);
        // Hiding tok(0) frees a slot, but the next commit is refused because the epoch's token
        // count is spent.
        post(host, host.page, doc(e, tok(0), "hide", "", null));
        post(host, host.page, doc(e, tok(5001), "commit", u, null));
        assertFalse(m.entries.containsKey(tok(5001)));
        // A new epoch counts afresh, but 16384 tracked tokens (live and retired) stay the cap.
        host.act("open-path /home");
        e = m.epoch;
        post(host, host.page, doc(e, tok(5002), "commit", u, null));
        assertTrue(m.entries.containsKey(tok(5002)));
        // Dummy retired names bring live plus retired to 16384, so the next commit is refused even
        // in the fresh epoch.
        for (int i = 0; m.retired.size() + m.entries.size() < 16384; i++) m.retired.add("x" + i);
        post(host, host.page, doc(e, tok(5003), "commit", u, null));
        assertFalse(m.entries.containsKey(tok(5003)));
    }
}
