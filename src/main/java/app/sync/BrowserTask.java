/*
 * Serves three unrelated callbacks through one two-argument function, chosen by kind: checking a
 * session cookie from Set-Cookie headers against an expected device id, replacing the WebView's
 * document-start script for a new epoch, and checking that a flow emission runs in the collector's
 * coroutine context. The kind fixes how both arguments and target are cast, so a mismatched pair
 * fails with ClassCastException. The default kind is one step of a fold over context elements,
 * carrying the running count in first and returning the next count.
 */
package app.sync;

import android.webkit.WebView;

import app.libversion.ValueHolder;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;
import okhttp3.MediaType;
import webfeatures.FeatureSupport;

import com.valtenex.app.MainActivity;

import java.util.List;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

/**
 * Shared callback whose behaviour depends on kind, and so does the type of target: kind 0 expects
 * a SessionInfo, kind 1 a MainActivity, and any other kind a SafeCollector.
 */
public final class BrowserTask implements Function2 {
    public final int kind;
    public final Object target;

    public BrowserTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                List headers = (List) first;
                String expectedId = (String) second;
                Intrinsics.checkNotNullParameter(headers, "headers");
                Intrinsics.checkNotNullParameter(expectedId, "id");
                MediaType mediaType = SessionHelper.MEDIA_TYPE_JSON;
                SessionInfo session = (SessionInfo) this.target;
                SessionActiveCheck pairLoader = new SessionActiveCheck(session, 1);
                // The parser only runs once the cookie is found and its device id matches; either
                // early false skips it.
                NotificationCookieTask parse = new NotificationCookieTask(pairLoader, headers, expectedId, 0);
                String cookie = SessionHelper.sessionCookieFromSetCookie(headers);
                // Without a session cookie in the headers the check fails and nothing is parsed.
                if (cookie == null) {
                    return false;
                }
                String claim = SessionHelper.sessionDeviceId(cookie);
                // A cookie carrying another device id is rejected, e.g. claim "a1" against
                // expectedId "b2" returns false.
                if (!Intrinsics.areEqual(claim, expectedId)) {
                    return false;
                }
                return ((Boolean) parse.invoke(cookie)).booleanValue();
            case 1:
                WebView view = (WebView) first;
                long epoch = (Long) second;
                Intrinsics.checkNotNullParameter(view, "wv");
                MainActivity activity = (MainActivity) this.target;
                // Removal is tried only when document-start scripts are supported, and any
                // exception is swallowed so a failed removal never blocks registering the new
                // script.
                if (FeatureSupport.isEnabled("DOCUMENT_START_SCRIPT")) {
                    // Drop the script registered for the previous document epoch.
                    try {
                        ValueHolder previous = activity.documentStartScript;
                        if (previous != null) {
                            ((ScriptHandlerBoundaryInterface) previous.value).remove();
                        }
                    } catch (Exception e) {
                    }
                }
                DocumentScriptBuilder builder = DocumentScriptBuilder.INSTANCE;
                // This check comes after the old script is removed, so a negative epoch throws
                // with no new script added and documentStartScript left as it was.
                if (epoch < 0L) {
                    throw new IllegalArgumentException("epoch must be non-negative");
                }
                // The injected script runs only in the top frame when window.RBNative exists, and
                // tags every message with the epoch, the page URL and a 64-hex-digit token from
                // crypto.getRandomValues, padded from Date.now and Math.random when that yields
                // fewer digits. It posts commit at once, complete once readyState is complete,
                // hide on pagehide, and restore with a fresh token when a page comes back from the
                // back-forward cache. A challenge message is answered with ack unless the page is
                // hidden, and may only raise the epoch.
                activity.documentStartScript = MainActivity.addDocumentStartScript(view,
                        StringsKt.trimIndent("\n(function () {\n  'use strict';\n  if (window.top !== window || !window.RBNative) return;\n  var epoch = "
                        + epoch
                        + ";\n  function newToken() {\n    var hex = '';\n    try {\n      if (window.crypto && crypto.getRandomValues) {\n        var bytes = new Uint8Array(32);\n        crypto.getRandomValues(bytes);\n        for (var i = 0; i < 32; i++) hex += (bytes[i] + 0x100).toString(16).slice(1);\n      }\n    } catch (e) { hex = ''; }\n    while (hex.length < 64) hex += (Date.now() + Math.random()).toString(16).replace(/[^0-9a-f]/g, '');\n    return hex.slice(0, 64);\n  }\n  var token = newToken();\n  var completedSent = false;\n  var dead = false;\n  function send(phase, challenge) {\n    try {\n      window.RBNative.postMessage(JSON.stringify(challenge\n        ? { rbDoc: { epoch: epoch, token: token, phase: phase, url: String(window.location.href || ''), challenge: challenge } }\n        : { rbDoc: { epoch: epoch, token: token, phase: phase, url: String(window.location.href || '') } }));\n    } catch (e) {}\n  }\n  function maybeComplete() {\n    if (dead || completedSent) return;\n    if (document.readyState === 'complete') { completedSent = true; send('complete'); }\n  }\n  function onChallenge(ev) {\n    var msg;\n    try { msg = JSON.parse(ev.data); } catch (e) { return; }\n    if (!msg || typeof msg !== 'object' || !msg.rbDocChallenge || typeof msg.rbDocChallenge.challenge !== 'string') return;\n    if (typeof msg.rbDocChallenge.epoch === 'number' && Number.isSafeInteger(msg.rbDocChallenge.epoch) && msg.rbDocChallenge.epoch > epoch) {\n      epoch = msg.rbDocChallenge.epoch;\n    }\n    if (!dead) send('ack', msg.rbDocChallenge.challenge);\n  }\n  send('commit');\n  maybeComplete();\n  document.addEventListener('readystatechange', maybeComplete);\n  window.addEventListener('load', maybeComplete);\n  window.addEventListener('pagehide', function () { if (dead) return; dead = true; send('hide'); });\n  window.addEventListener('pageshow', function (e) {\n    if (!e || !e.persisted) return;\n    dead = false;\n    completedSent = false;\n    token = newToken();\n    send('restore');\n  });\n  if (typeof window.RBNative.addEventListener === 'function') window.RBNative.addEventListener('message', onChallenge);\n})();\n"));
                return Unit.INSTANCE;
            default:
                int count = (Integer) first;
                CoroutineContext.Element element = (CoroutineContext.Element) second;
                CoroutineContext.Key key = element.getKey();
                CoroutineContext.Element collectElement = ((SafeCollector) this.target).collectContext.get(key);
                int result;
                // For this key, the emitting job must be the collecting job or reach it by
                // following ScopeCoroutine parents. Any other job throws.
                if (key == Job.Key) {
                    Job collectJob = (Job) collectElement;
                    Job emissionJob = (Job) element;
                    // Walk up through scope coroutines until the collector's job is reached.
                    while (true) {
                        Job parent = null;
                        if (emissionJob == null) {
                            break;
                        }
                        // The walk stops at the collector's job or at the first job that is not a
                        // ScopeCoroutine; only scope coroutines are stepped through.
                        if (emissionJob == collectJob || !(emissionJob instanceof ScopeCoroutine)) {
                            break;
                        }
                        ScopeCoroutine scope = (ScopeCoroutine) emissionJob;
                        // A missing parent handle makes emissionJob null, which ends the loop on
                        // the next pass.
                        ChildHandle handle = scope.getParentHandle$kotlinx_coroutines_core();
                        if (handle != null) {
                            parent = handle.getParent();
                        }
                        emissionJob = parent;
                    }
                    if (emissionJob != collectJob) {
                        throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                                + emissionJob + ", expected child of " + collectJob
                                + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                    }
                    // The jobs are equal here, so they are null only together: with no Job in
                    // either context count 2 stays 2, with a matching Job it becomes 3.
                    result = collectJob != null ? count + 1 : count;
                } else {
                    // Any other key must map to the identical element in both contexts; a match
                    // adds one, a mismatch returns Integer.MIN_VALUE instead of a count.
                    result = element != collectElement ? Integer.MIN_VALUE : count + 1;
                }
                return result;
        }
    }
}
