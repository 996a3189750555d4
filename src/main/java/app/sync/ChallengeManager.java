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

    public final CounterStore pageGate;

    public final Function2 installScript;

    public final Function2 sendChallenge;

    public final Function0 challengeSource;

    public final int maxTokensPerEpoch;

    public final int maxSlots;

    public final int maxTracked;

    public final LinkedHashMap<String, ChallengeSlot> entries;

    public final HashSet retired;

    public int tokensSeen;

    public long epoch;

    public ChallengeManager(CounterStore pageGate, Function2 installScript, Function2 sendChallenge) {
        NonceGenerator challengeReference = new NonceGenerator(0, ChallengeUtils.INSTANCE, ChallengeUtils.class, "newChallenge", "newChallenge()Ljava/lang/String;", 0, 0);
        // Both operands are 16384, so maxTracked is always 16384 and the check below always passes.
        int trackedLimit = Math.max(16384, 16384);
        this.pageGate = pageGate;
        this.installScript = installScript;
        this.sendChallenge = sendChallenge;
        this.challengeSource = challengeReference;
        this.maxTokensPerEpoch = 4096;
        this.maxSlots = 64;
        this.maxTracked = trackedLimit;
        if (!(this.maxTracked > 0)) {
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
     * RESTORE accepts any epoch from 0 up to the current epoch; every other phase needs an exact
     * match. With epoch 5, epoch 3 passes only for RESTORE.
     */
    public final boolean isValid(Signal signal) {
        PageEvent pageEvent = signal.phase;
        long signalEpoch = signal.epoch;
        if (pageEvent == PageEvent.RESTORE) {
            long current = this.epoch;
            if (0 > signalEpoch || signalEpoch > current) {
                return false;
            }
        } else if (signalEpoch != this.epoch) {
            return false;
        }
        return true;
    }

    /**
     * Yields an event only for a committed, completed slot whose challenge matches the signal and is
     * still current. The slot is retired first, so it can't be consumed twice.
     */
    public final DocumentReadyEvent tryConsume(ChallengeSlot slot, String key, Signal signal) {
        if (slot.committed && slot.completed) {
            String challenge = slot.challenge;
            if (challenge == null) {
                return null;
            }
            if (!Intrinsics.areEqual(signal.challenge, challenge)) {
                return null;
            }
            boolean current = this.pageGate.isCurrent(slot.challengeGen);
            AtomicLong generation = (AtomicLong) this.pageGate.first;
            if (current) {
                slot.used = true;
                retire(key);
                long pageGen;
                // A restored slot bumps the page generation and flags the other slots stale. A
                // non-restored slot reuses its challengeGen as the page generation.
                if (slot.restored) {
                    markStale();
                    pageGen = generation.incrementAndGet();
                } else {
                    pageGen = slot.challengeGen;
                }
                String url = slot.url;
                // A consumed slot must already hold a URL; checkNotNull throws otherwise.
                Intrinsics.checkNotNull(url);
                return new DocumentReadyEvent(pageGen, url);
            }
            // The generation moved on: re-issue a fresh challenge, giving up after three attempts.
            if (generation.get() > slot.challengeGen) {
                // issue() sets attempts to 1, so at most two re-issues follow.
                if (slot.attempts < 3) {
                    slot.challenge = (String) this.challengeSource.invoke();
                    slot.challengeGen = generation.get();
                    slot.attempts++;
                    if (!((Boolean) this.sendChallenge.invoke(slot.channel, ChallengeUtils.buildChallengeJson(slot.epoch, slot.challenge))).booleanValue()) {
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
     * Starts a fresh challenge at the current page generation. If sending fails, the slot is
     * retired at once.
     */
    public final void issue(ChallengeSlot slot, String key) {
        slot.challenge = (String) this.challengeSource.invoke();
        slot.challengeGen = ((AtomicLong) this.pageGate.first).get();
        slot.attempts = 1;
        String challengeJson = ChallengeUtils.buildChallengeJson(slot.epoch, slot.challenge);
        if (!((Boolean) this.sendChallenge.invoke(slot.channel, challengeJson)).booleanValue()) {
            retire(key);
        }
    }

    /**
     * Acts only when both arguments are the same non-null reference. Every live key moves to
     * retired, the epoch and page generation both rise, and the callback runs while the lock is
     * held. Returns the new epoch, or null.
     */
    public final synchronized Long advance(WebView webView, WebView other) {
        if (sameRef(webView, other)) {
            this.epoch += 1;
            ((AtomicLong) this.pageGate.first).incrementAndGet();
            // Slots are flagged before being dropped, so references held elsewhere still carry the
            // flag.
            markStale();
            this.retired.addAll(this.entries.keySet());
            this.entries.clear();
            this.tokensSeen = 0;
            WebView wv = webView;
            Function2 install = this.installScript;
            Intrinsics.checkNotNull(wv);
            install.invoke(wv, Long.valueOf(this.epoch));
            return Long.valueOf(this.epoch);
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
