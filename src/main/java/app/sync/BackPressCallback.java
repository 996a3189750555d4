/*
 * Routes a back press either straight to the activity or through the bound page. With a page
 * bound, it builds a timeout keyed by a new event id and stores it in the activity's backTimeouts
 * map. It then posts the timeout on the main handler and sends the page a back event carrying that
 * id. BackTimeoutTask goes back only if its id is still in the map, so any code that removes the
 * entry before the delay ends suppresses the fallback. Holders built for a FragmentRegistry ignore
 * presses.
 */
package app.sync;

import com.valtenex.app.MainActivity;

import fragment.FragmentRegistry;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackPressCallback {
    /** How long the page has to answer a back event. */
    public static final long BACK_TIMEOUT_MS = 1000;

    // 0 when source is a MainActivity, 1 when it is a FragmentRegistry
    public int kind;
    /**
     * Holds either a MainActivity or a FragmentRegistry, and handleOnBackPressed casts it
     * according to kind.
     */
    public Object source;
    public boolean active = false;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public FunctionReferenceImpl owner = null;
    /** Id of the next back event sent to the page. */
    public long nextBackId = 1;

    /**
     * Holders for a FragmentRegistry start inactive, and holders for a MainActivity start active.
     */
    public BackPressCallback(FragmentRegistry host) {
        this(false);
        this.source = host;
        this.kind = 1;
    }

    public BackPressCallback(MainActivity mainActivity) {
        this(true);
        this.source = mainActivity;
        this.kind = 0;
    }

    /**
     * Used alone, this leaves source null and kind 0. Only the other two constructors set them.
     */
    public BackPressCallback(boolean active) {
        this.active = active;
    }

    /**
     * Back pressed. A bound page is asked first: it gets a {@code back} event with a fresh id and
     * answers {@code back.done}; without an answer in time, BackTimeoutTask goes back instead.
     * With no bound page the activity goes back in its history or moves the task to the back.
     */
    public final void handleOnBackPressed() {
        // FragmentRegistry holders (kind 1) return without handling the press.
        if (this.kind != 0) return;
        MainActivity mainActivity = (MainActivity) this.source;
        if (mainActivity.bindings.active == null) {
            mainActivity.goBackOrExit();
            return;
        }
        // Ids start at 1 and grow by one per press, so each pending timeout has its own key; two
        // quick presses register ids 1 and 2.
        long id = this.nextBackId++;
        BackTimeoutTask timeout = new BackTimeoutTask(mainActivity, id);
        // The entry is stored before the event goes out, so it already exists by the time the page
        // can answer.
        mainActivity.backTimeouts.put(Long.valueOf(id), timeout);
        mainActivity.mainHandler.postDelayed(timeout, BACK_TIMEOUT_MS);
        try {
            mainActivity.sendEvent("back", new JSONObject().put("id", id));
        } catch (JSONException e) {
            // With the literal key and a long value this put does not fail; the checked exception
            // is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
