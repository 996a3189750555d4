/*
 * Firebase push callbacks: each message is handed to PushMessageHandler and run to completion, and
 * each new token is saved in Prefs before its upload is launched.
 */
package com.valtenex.app;

import app.sync.PushTokenUploadJob;
import app.sync.PushMessageHandler;
import app.sync.Prefs;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Push messages become notifications; a new push token is stored and uploaded. */
public final class RbMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Blocks until the notification is posted.
        PushMessageHandler task = new PushMessageHandler(getApplicationContext(), this, message.getData());
        try {
            // Firebase calls onMessageReceived off the main thread, so blocking here holds only
            // that thread until the handler returns.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> task.invoke(continuation));
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onNewToken(String token) {
        // Same as AppComponents.onComplete for the token asked for at start.
        if (token == null || token.length() == 0) return;
        Prefs.put("pushToken", token);
        // Launched in Prefs.appScope rather than awaited, so onNewToken returns at once.
        BuildersKt.launch(Prefs.appScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PushTokenUploadJob(getApplicationContext(), null));
    }
}
