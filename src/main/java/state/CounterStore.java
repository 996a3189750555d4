/*
 * A plain pair whose members are typed Object; users cast them to the types that the kind implies.
 */
package state;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Two values held together. Kind 5 is the page-generation gate: {@code first} is the generation
 * counter (AtomicLong from 0), {@code second} the liveness flag (AtomicBoolean, true until the
 * activity is destroyed).
 */
public final class CounterStore {
    public final Object first;
    public final Object second;

    public CounterStore(int kind) {
        this(new AtomicLong(0), new AtomicBoolean(true));
    }

    public CounterStore(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /** True while the owner is alive and no generation newer than {@code gen} has started. */
    public boolean isCurrent(long gen) {
        // The two atomics are read separately, not as one snapshot. Example: gen 3 with counter 4
        // gives false, as does a false flag.
        return ((AtomicBoolean) second).get() && ((AtomicLong) first).get() == gen;
    }
}
