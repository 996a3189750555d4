package app.sync;

/** Result of BridgeMessages.parseRequest: a BridgeRequest or an InvalidRequest. */
public abstract class BridgeParse {
}
