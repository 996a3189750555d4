/** Stand-in for the event transport's event record; only named by transport.store.PersistedEvent. */
package events;

public final class EventRecord {
}
