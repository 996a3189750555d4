/*
 * Defines the JSON protocol between native code and the page: the script that installs
 * window.RBApp, validation of request frames into BridgeRequest or InvalidRequest, and builders
 * for reply and event frames. The page posts {id, method, args, bind}. Native answers {id, ok,
 * result} or {id, ok, error}, or pushes {event, data}, and the script settles the pending promise
 * whose numeric id matches. Any incoming frame may carry a bind string, which the script keeps
 * once and echoes on every later call. The __CAPS__, __VER__ and __CODE__ markers in the script
 * are substituted before it is injected.
 */
package app.sync;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * The JSON wire format of the `RBNative` bridge: the script installed into the page, the parsing of
 * page requests and the replies and events sent back to it.
 */
public final class BridgeMessages {

    /** The bridge capabilities. */
    public static final List BRIDGE_CAPABILITIES = CollectionsKt.listOf(
            "imeInsets", "windowClass", "hardwareKeyboard", "back", "clipboard", "download", "keepScreenOn",
            "haptics", "openExternal", "viewerState", "push", "device", "lifecycle", "events");

    // ASCII only: a letter, then up to 39 letters, digits or dots.
    public static final Regex METHOD_NAME_PATTERN = new Regex("^[A-Za-z][A-Za-z0-9.]{0,39}$");
    /**
     * Vets bind nonces: 1 to 64 ASCII letters, digits, underscores or hyphens.
     */
    public static final Regex ID_PATTERN = new Regex("^[A-Za-z0-9_-]{1,64}$");

    /** The page script that installs window.RBApp on top of the window.RBNative port. */
    public static final String BRIDGE_SCRIPT = "(function () {\n  'use strict';\n  if (window.top !== window || window.RBApp || !window.RBNative) return;\n  var port = window.RBNative;\n  var caps = Object.freeze(__CAPS__);\n  var pending = {};\n  var listeners = {};\n  var nextId = 1;\n  // The nonce native hands this document's own channel in its first reply on it: an opaque string,\n  // echoed unchanged on every later call (never a number, so no rounding can alter it). Until it\n  // arrives the page is not bound: RBApp.bound is false, rbapp-bound has not fired, and a state\n  // report sent now is refused \u2014 the first report therefore waits for rbapp-bound.\n  var bindNonce = null;\n  function bind(nonce) {\n    if (bindNonce !== null || typeof nonce !== 'string' || !nonce.length) return;\n    bindNonce = nonce;\n    window.dispatchEvent(new Event('rbapp-bound'));\n  }\n  function fire(name, data) {\n    var set = listeners[name];\n    if (!set) return;\n    set.slice().forEach(function (cb) { try { cb(data); } catch (e) { console.error(e); } });\n  }\n  port.onmessage = function (ev) {\n    var m;\n    try { m = JSON.parse(ev.data); } catch (e) { return; }\n    if (!m || typeof m !== 'object') return;\n    if (typeof m.bind === 'string') bind(m.bind);\n    if (typeof m.event === 'string') { fire(m.event, m.data); return; }\n    if (typeof m.id === 'number' && pending[m.id]) {\n      var p = pending[m.id];\n      delete pending[m.id];\n      if (m.ok) p.resolve(m.result === undefined ? null : m.result);\n      else p.reject(new Error(String(m.error || 'failed')));\n    }\n  };\n  function call(method, args) {\n    return new Promise(function (resolve, reject) {\n      var id = nextId++;\n      pending[id] = { resolve: resolve, reject: reject };\n      try {\n        var frame = { id: id, method: String(method), args: args === undefined ? {} : args };\n        if (bindNonce !== null) frame.bind = bindNonce;\n        port.postMessage(JSON.stringify(frame));\n      } catch (e) {\n        delete pending[id];\n        reject(new Error('unavailable'));\n      }\n    });\n  }\n  var app = {\n    platform: 'android',\n    appVersion: __VER__,\n    versionCode: __CODE__,\n    caps: caps,\n    has: function (c) { return caps.indexOf(c) >= 0; },\n    call: call,\n    // True once native handed this document its nonce on its own channel (docs/android.md section 7).\n    get bound() { return bindNonce !== null; },\n    on: function (event, cb) {\n      if (typeof cb !== 'function') return function () {};\n      (listeners[event] = listeners[event] || []).push(cb);\n      return function () {\n        var set = listeners[event];\n        if (!set) return;\n        var i = set.indexOf(cb);\n        if (i >= 0) set.splice(i, 1);\n      };\n    }\n  };\n  Object.defineProperty(window, 'RBApp', { value: Object.freeze(app), writable: false, configurable: false });\n  window.dispatchEvent(new Event('rbapp-ready'));\n  // The first message also hands native its reply channel. The initial window/keyboard events\n  // are delivered once the page is parsed, so listeners registered by page scripts see them.\n  var w = call('window.get').catch(function () { return null; });\n  var k = call('keyboard.get').catch(function () { return null; });\n  function initial() {\n    w.then(function (d) { if (d) fire('window', d); });\n    k.then(function (d) { if (d) fire('keyboard', d); });\n  }\n  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', initial);\n  else initial();\n})();";

    /**
     * Parses a page request. Anything malformed yields an InvalidRequest, carrying the id when it
     * was readable.
     */
    public static BridgeParse parseRequest(String body) {
        String trimmed;
        // Null bodies and bodies over 262144 characters are refused before any parsing, without an
        // id because none has been read.
        if (body == null || body.length() > 262144) return new InvalidRequest(null);
        trimmed = StringsKt.trim((CharSequence) body).toString();
        // After trimming, surrounding whitespace is tolerated, but a top-level array or bare value
        // such as [1] or 42 fails here rather than inside the JSON parser.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return new InvalidRequest(null);
        JSONObject object;
        try {
            object = new JSONObject(trimmed);
        } catch (Exception ignored) {
            return new InvalidRequest(null);
        }
        Object idValue = object.opt("id");
        // org.json yields Integer or Long only for whole numbers, so an id of 7 passes while 7.5,
        // 1.0 or "7" are refused.
        if (!(idValue instanceof Integer) && !(idValue instanceof Long)) return new InvalidRequest(null);
        long id = ((Number) idValue).longValue();
        // MAX_SAFE_INTEGER is 2^53 − 1, the largest integer a JavaScript number holds exactly, so
        // any accepted id survives the round trip through the page unchanged.
        if (id < 0 || id > MAX_SAFE_INTEGER) return new InvalidRequest(null);
        Object methodValue = object.opt("method");
        String method = methodValue instanceof String ? (String) methodValue : null;
        // From here on, failures carry the id, which is already known to be valid, so the error
        // reply can reject the matching pending promise. For example "window.get" passes, while
        // "1abc" or a 41-character name fails.
        if (method == null || !METHOD_NAME_PATTERN.matches(method)) return new InvalidRequest(id);
        Object argsValue = object.opt("args");
        /* opt already maps an explicit JSON null to the library's NULL sentinel,
         * which is not a JSONObject either, so the absent/null case folds into the
         * fresh empty object; any other non-object value is a protocol error. */
        JSONObject args;
        if (argsValue != null && argsValue != JSONObject.NULL) {
            if (!(argsValue instanceof JSONObject)) return new InvalidRequest(id);
            args = (JSONObject) argsValue;
        } else args = new JSONObject();
        Object bindValue = object.opt("bind");
        String bind = bindValue instanceof String ? (String) bindValue : null;
        // A malformed nonce is dropped instead of failing the request, so a 65-character bind
        // makes the call proceed as if unbound.
        if (bind != null && !ID_PATTERN.matches(bind)) bind = null;
        return new BridgeRequest(id, method, args, bind);
    }

    /**
     * 2^53 − 1 = 9007199254740991.
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;

    /** Bit 2 of defaults drops the result, which is then sent as null. */
    public static String resultMessage(long id, JSONObject result, int defaults) {
        // With defaults 2 or 3 the result is discarded, while 1 keeps it. A null result is written
        // as JSONObject.NULL so the frame still holds "result":null, which the script resolves to
        // null.
        if ((defaults & 2) != 0) result = null;
        try {
            JSONObject message = new JSONObject()
                    .put("id", id)
                    .put("ok", true)
                    .put("result", result == null ? JSONObject.NULL : result);
            return message.toString();
        } catch (Throwable t) {
            // put declares the checked JSONException, which is rethrown unchanged rather than
            // wrapped; the throw keyword lets the compiler see that the method ends here.
            throw sneakyThrow(t);
        }
    }

    /**
     * A null id is sent as JSON null, and the script then ignores the frame because it settles
     * only numeric ids.
     */
    public static String errorMessage(Long id, String error) {
        try {
            JSONObject result = new JSONObject()
                    .put("id", id == null ? JSONObject.NULL : id)
                    .put("ok", false)
                    .put("error", error);
            return result.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String eventMessage(String event, JSONObject data) {
        try {
            // Event frames have no id; the script hands them to listeners registered through
            // RBApp.on. With org.json, a null data removes the key, so listeners receive
            // undefined.
            JSONObject result = new JSONObject().put("event", event).put("data", data);
            return result.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable escapes as is. The
        // RuntimeException return type is never produced and only lets callers write throw.
        throw (T) thrown;
    }
}
