package transport.store;

import events.EventContext;
import events.EventRecord;

public final class PersistedEvent {
    public final long eventId;
    public final EventContext transportContext;
    public final EventRecord event;

    public PersistedEvent(long j, EventContext context, EventRecord record) {
        this.eventId = j;
        this.transportContext = context;
        this.event = record;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PersistedEvent)) {
            return false;
        }
        PersistedEvent audioSessionInfo = (PersistedEvent) obj;
        // transportContext and event must be non-null, otherwise equals and hashCode throw.
        return this.eventId == audioSessionInfo.eventId && this.transportContext.equals(audioSessionInfo.transportContext) && this.event.equals(audioSessionInfo.event);
    }

    /**
     * Mixes eventId, with its two 32-bit halves XORed, then transportContext and event using
     * multiplier 1000003. It matches equals over the same three fields.
     */
    public final int hashCode() {
        long j = this.eventId;
        return this.event.hashCode() ^ ((((((int) (j ^ (j >>> 32))) ^ 1000003) * 1000003) ^ this.transportContext.hashCode()) * 1000003);
    }

    public final String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
