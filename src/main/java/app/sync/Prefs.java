/*
 * Holds process-wide static state: the SharedPreferences opened by init, a background coroutine
 * scope, volatile flags, and the paired-browser registry. get and put return null or do nothing
 * until init has stored the preferences. init also seeds the registry from the stored lastBrowser
 * entry and clears browserApproval. The scope's SupervisorJob means one failing child job does not
 * cancel the scope or its other jobs.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONObject;

/** App-wide state: the "rb_prefs" preferences, the background scope and in-memory flags. */
public final class Prefs {
    /**
     * This field is volatile and assigned last in init, so a thread that reads it as non-null also
     * sees the registry fields written before it.
     */
    public static volatile SharedPreferences preferences;
    /** Long-lived scope for background work; its bodies may block, so it runs on the IO dispatcher. */
    public static final CoroutineScope appScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    public static volatile boolean eventsLive;
    public static volatile boolean inForeground;
    public static volatile Object dispatcher;
    public static volatile Object lastResult;
    public static final KeepScreenOn keepScreenOn = new KeepScreenOn();
    public static final Browsers browsers = new Browsers();

    private Prefs() {
    }

    /** Opens the application's preferences and loads the persisted paired-browser entry. */
    public static synchronized void init(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("rb_prefs", 0);
        // A repeated init that gets back the same instance returns early, keeping any registry
        // state set since the first init.
        if (prefs == preferences) return;
        Registry registry = browsers.registry;
        String last = prefs.getString("lastBrowser", null);
        registry.lastBrowser.value = last;
        // The owner is only parsed when a lastBrowser value exists; a missing or malformed owner
        // JSON leaves the owner null.
        registry.lastBrowser.owner = last == null ? null : parseOwner(prefs.getString("lastBrowserOwner", null));
        // persistence is non-null only when a stored lastBrowser value was found.
        registry.persistence = last == null ? null : prefs;
        // Approval lives only in memory: every init that gets past the early return clears it and
        // its owner.
        registry.browserApproval.value = false;
        registry.browserApproval.owner = null;
        preferences = prefs;
    }

    public static String get(String key) {
        SharedPreferences prefs = preferences;
        return prefs == null ? null : prefs.getString(key, null);
    }

    /** Stores value under key; null removes the key. */
    public static void put(String key, String value) {
        SharedPreferences prefs = preferences;
        if (prefs == null) return;
        // commit writes synchronously, so put returns only after the change is written to storage.
        SharedPreferences.Editor editor = prefs.edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).commit();
    }

    /**
     * Parses an owner stored as JSON with ticket, navigation, cookie and device fields. For
     * example, {"ticket":3,"navigation":7,"cookie":null,"device":"d1"} gives a snapshot with a
     * null cookie. A parse error or a missing ticket or navigation returns null.
     */
    private static LoginSnapshot parseOwner(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            return new LoginSnapshot(o.getLong("ticket"), o.getLong("navigation"),
                    o.isNull("cookie") ? null : o.getString("cookie"),
                    o.isNull("device") ? null : o.getString("device"));
        } catch (Exception e) {
            return null;
        }
    }

    public static final class KeepScreenOn {
        public volatile Object holder;
    }

    public static final class Browsers {
        public final Registry registry = new Registry();
    }

    /** The paired browser and its approval, each with the login that owns it. */
    public static final class Registry {
        public final LastBrowser lastBrowser = new LastBrowser();
        public final BrowserApproval browserApproval = new BrowserApproval();
        /** Non-null when lastBrowser is persisted in the preferences. */
        public volatile SharedPreferences persistence;
    }

    public static final class LastBrowser {
        public volatile String value;
        public volatile LoginSnapshot owner;
    }

    public static final class BrowserApproval {
        public volatile boolean value;
        public volatile LoginSnapshot owner;
    }
}
