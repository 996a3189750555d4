/*
 * Immutable value pairing an event id with its transport context and event record. equals compares
 * all three fields, and hashCode folds the id to an int and mixes in both objects' hashes with the
 * 1000003 multiplier. Both objects must be non-null for these methods to work.
 */
package transport.store;

import events.EventContext;
import events.EventRecord;

public final class PersistedEvent {
    public final long eventId;
    public final EventContext transportContext;
    public final EventRecord event;

    public PersistedEvent(long eventId, EventContext context, EventRecord record) {
        this.eventId = eventId;
        this.transportContext = context;
        this.event = record;
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PersistedEvent)) {
            return false;
        }
        PersistedEvent that = (PersistedEvent) other;
        return this.eventId == that.eventId && this.transportContext.equals(that.transportContext) && this.event.equals(that.event);
    }

    public final int hashCode() {
        long id = this.eventId;
        // Folding xors the id's high 32 bits into its low 32; for example, id 1 gives 1 before
        // mixing.
        return this.event.hashCode() ^ ((((((int) (id ^ (id >>> 32))) ^ 1000003) * 1000003) ^ this.transportContext.hashCode()) * 1000003);
    }

    public final String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
