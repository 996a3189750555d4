package app.sync;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import state.CounterStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ChallengeManager {

    public final CounterStore store;

    public final Function2 onAdvance;

    public final Function2 onVerify;

    public final Function0 challengeSource;

    public final int maxEntries;

    public final int maxTokens;

    public final int maxBytes;

    public final LinkedHashMap<String, ChallengeSlot> entries;

    public final HashSet retired;

    public int pendingCount;

    public long counter;

    public ChallengeManager(CounterStore counterStore, Function2 advanceCallback, Function2 challengeSender) {
        NonceGenerator challengeReference = new NonceGenerator(0, ChallengeUtils.INSTANCE, ChallengeUtils.class, "newChallenge", "newChallenge()Ljava/lang/String;", 0, 0);
        // Both operands are 16384, so maxBytes is always 16384 and the check below always passes.
        int iCoerceAtLeast = Math.max(16384, 16384);
        this.store = counterStore;
        this.onAdvance = advanceCallback;
        this.onVerify = challengeSender;
        this.challengeSource = challengeReference;
        this.maxEntries = 4096;
        this.maxTokens = 64;
        this.maxBytes = iCoerceAtLeast;
        if (!(this.maxBytes > 0)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        this.entries = new LinkedHashMap();
        this.retired = new HashSet();
    }

    /**
     * False when both are null, so two null WebViews never count as the same.
     */
    public static boolean sameRef(Object a, Object b) {
        return a != null && a == b;
    }

    /**
     * RESTORE accepts any epoch from 0 up to the current counter; every other phase needs an exact
     * match. With counter 5, epoch 3 passes only for RESTORE.
     */
    public final boolean isValid(Signal signal) {
        PageEvent pageEvent = signal.phase;
        long j3 = signal.epoch;
        if (pageEvent == PageEvent.RESTORE) {
            long j4 = this.counter;
            if (0 > j3 || j3 > j4) {
                return false;
            }
        } else if (j3 != this.counter) {
            return false;
        }
        return true;
    }

    /**
     * Yields an event only for a solved, verified slot whose challenge matches the signal and is
     * still current. The slot is retired first, so it can't be consumed twice.
     */
    public final DocumentReadyEvent tryConsume(ChallengeSlot slot, String key, Signal signal) {
        if (slot.solved && slot.verified) {
            String challenge = slot.challenge;
            if (challenge == null) {
                return null;
            }
            if (!Intrinsics.areEqual(signal.challenge, challenge)) {
                return null;
            }
            boolean current = this.store.isCurrent(slot.challengeTime);
            AtomicLong generation = (AtomicLong) this.store.first;
            if (current) {
                slot.used = true;
                retire(key);
                long id;
                // A persistent slot bumps the store generation and flags the other slots stale. A
                // non-persistent slot reuses its challengeTime as the id.
                if (slot.persistent) {
                    markStale();
                    id = generation.incrementAndGet();
                } else {
                    id = slot.challengeTime;
                }
                String token = slot.token;
                // A consumed slot must already hold a token; checkNotNull throws otherwise.
                Intrinsics.checkNotNull(token);
                return new DocumentReadyEvent(id, token);
            }
            // The counter moved on: re-issue a fresh challenge, giving up after three attempts.
            if (generation.get() > slot.challengeTime) {
                // issue() sets attempts to 1, so at most two re-issues follow.
                if (slot.attempts < 3) {
                    slot.challenge = (String) this.challengeSource.invoke();
                    slot.challengeTime = generation.get();
                    slot.attempts++;
                    if (!((Boolean) this.onVerify.invoke(slot.request, ChallengeUtils.buildChallengeJson(slot.id, slot.challenge))).booleanValue()) {
                        retire(key);
                    }
                } else {
                    retire(key);
                }
            }
        }
        return null;
    }

    /**
     * Starts a fresh challenge at the current store generation. If sending fails, the slot is
     * retired at once.
     */
    public final void issue(ChallengeSlot slot, String key) {
        slot.challenge = (String) this.challengeSource.invoke();
        slot.challengeTime = ((AtomicLong) this.store.first).get();
        slot.attempts = 1;
        String challengeJson = ChallengeUtils.buildChallengeJson(slot.id, slot.challenge);
        if (!((Boolean) this.onVerify.invoke(slot.request, challengeJson)).booleanValue()) {
            retire(key);
        }
    }

    /**
     * Acts only when both arguments are the same non-null reference. Every live key moves to
     * retired, the counter and store generation both rise, and the callback runs while the lock is
     * held. Returns the new counter, or null.
     */
    public final synchronized Long advance(WebView webView, WebView other) {
        if (sameRef(webView, other)) {
            this.counter += 1;
            ((AtomicLong) this.store.first).incrementAndGet();
            // Slots are flagged before being dropped, so references held elsewhere still carry the
            // flag.
            markStale();
            this.retired.addAll(this.entries.keySet());
            this.entries.clear();
            this.pendingCount = 0;
            WebView wv = webView;
            Function2 function2 = this.onAdvance;
            Intrinsics.checkNotNull(wv);
            function2.invoke(wv, Long.valueOf(this.counter));
            return Long.valueOf(this.counter);
        }
        return null;
    }

    public final void markStale() {
        Iterator it = this.entries.values().iterator();
        while (it.hasNext()) {
            ((ChallengeSlot) it.next()).stale = true;
        }
    }

    /**
     * Only keys that were present are recorded as retired; an unknown key changes nothing.
     */
    public final void retire(String key) {
        if (this.entries.remove(key) != null) {
            this.retired.add(key);
        }
    }
}
