package app.sync;

/**
 * Stateless protocol state, shared through the single INSTANCE.
 */
public final class Idle extends ProtocolState {

    public static final Idle INSTANCE = new Idle();
}
