/*
 * Runs on every process start. Channel creation sits here so the channels exist before any
 * notification is posted, while the token request returns at once and its listener runs later.
 */
package com.valtenex.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.sync.AppComponents;
import app.sync.Prefs;

import com.google.firebase.messaging.FirebaseMessaging;

/** The application: opens the preferences, creates the notification channels and asks for the push token. */
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name, so repeating these calls
        // on each start does not undo the user's channel settings.
        manager.createNotificationChannel(new NotificationChannel("downloads", getString(R.string.channel_downloads), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("uploads", getString(R.string.channel_uploads), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("account", getString(R.string.channel_account), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("takeover", getString(R.string.channel_takeover), NotificationManager.IMPORTANCE_HIGH));
        // The token is stored and uploaded once the task completes (AppComponents.onComplete).
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new AppComponents(this));
    }
}
