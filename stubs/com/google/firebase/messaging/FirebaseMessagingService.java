/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (outside library, not available here). The app's service extends it and overrides
 * onMessageReceived and onNewToken. Delivery works as the system does it, by starting the service
 * with an intent: action com.google.firebase.MESSAGING_EVENT carries a push in its extras, and
 * action com.google.firebase.messaging.NEW_TOKEN carries a new token in the "token" extra. Unlike
 * the real SDK, which hands over on a worker thread, the callbacks run on the calling thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
        String token = intent.getStringExtra("token");
        if (token != null) onNewToken(token);
      } else if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
      }
    } finally {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }
}
