/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (outside
 * library, not available here). Only getInstance, getToken and deleteToken, which FcmGateway
 * calls. The registration token is made up on first request and kept for the process, as the real
 * SDK keeps one per install; deleteToken drops it, so the next getToken makes a new one.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  /** The current registration token, or null until one is asked for. */
  private String token;

  private FirebaseMessaging() {}

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public synchronized Task<String> getToken() {
    if (token == null) token = "standin-fcm-" + UUID.randomUUID();
    return Task.done(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Task.done(null);
  }
}
