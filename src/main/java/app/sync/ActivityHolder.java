package app.sync;

import com.valtenex.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityHolder {
    // 0 when source is a MainActivity, 1 when it is an O.D_2
    public int kind;
    public Object source;
    public boolean active = false;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public b2.f owner = null;

    /**
     * Holders for an O.D_2 start inactive, and holders for a MainActivity start active.
     */
    public ActivityHolder(O.D_2 host) {
        this(false);
        this.source = host;
        this.kind = 1;
    }

    public ActivityHolder(MainActivity mainActivity) {
        this(true);
        this.source = mainActivity;
        this.kind = 0;
    }

    /**
     * Used alone, this leaves source null and kind 0. Only the other two constructors set them.
     */
    public ActivityHolder(boolean active) {
        this.active = active;
    }
}
