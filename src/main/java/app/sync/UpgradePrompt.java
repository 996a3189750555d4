package app.sync;

/**
 * An upgrade prompt: its wire key and the group it belongs to.
 */
public enum UpgradePrompt {
    /**
     * TAKEOVER is alone in its group. The other four keys share the "account" group.
     */
    TAKEOVER("takeover", "takeover"),
    SHARE("share", "account"),
    WINDOW_FREE("window-free", "account"),
    EXPIRING("expiring", "account"),
    QUOTA("quota", "account");

    public final String key;
    public final String group;

    UpgradePrompt(String key, String group) {
        this.key = key;
        this.group = group;
    }
}
