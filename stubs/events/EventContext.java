/** Stand-in for the event transport's context type (backend and priority of an event); only named by transport.store.PersistedEvent. */
package events;

public final class EventContext {
}
