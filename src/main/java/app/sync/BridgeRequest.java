/*
 * Holds a request that passed parseRequest: id from 0 to 2^53 − 1, method matching
 * METHOD_NAME_PATTERN, args never null, bind null or matching ID_PATTERN.
 */
package app.sync;

import org.json.JSONObject;

public final class BridgeRequest extends BridgeParse {
    public final long id;
    public final String method;
    public final JSONObject args;
    public final String bind;

    public BridgeRequest(long id, String method, JSONObject args, String bind) {
        this.id = id;
        this.method = method;
        this.args = args;
        this.bind = bind;
    }
}
