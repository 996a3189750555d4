/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out the push token that the
 * host sets with {@link #setToken}; there is no network. Its first use registers the default app
 * in {@link support.PushRegistry}, as Firebase's start-up does.
 */
package com.google.firebase.messaging;

import async.PendingResult;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;
    private final List<PendingResult> waiting = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        support.PushRegistry.registerDefault(INSTANCE);
        return INSTANCE;
    }

    /** A task that completes with the token, at once when one is set, else when the host sets it. */
    public PendingResult getToken() {
        // This task never fails, while FCM's getToken fails when it cannot fetch a token.
        PendingResult task = new PendingResult();
        String current;
        synchronized (this) {
            current = token;
            if (current == null) waiting.add(task);
        }
        if (current != null) task.complete(current);
        return task;
    }

    /**
     * Host hook: the token FCM would hand out; waiting tasks complete with it. Null resets to no
     * token yet and drops the waiting tasks (their apps are gone when a test ends).
     */
    public void setToken(String token) {
        List<PendingResult> done;
        synchronized (this) {
            this.token = token;
            if (token == null) {
                waiting.clear();
                return;
            }
            done = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (PendingResult task : done) task.complete(token);
    }
}
