/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (outside
 * library, not available here): one received push, built like the real one from the extras of the
 * delivered intent. Only getData and getNotification, which FcmService calls. Data keeps every
 * string extra except the transport's own ("from", "collapse_key", "message_type" and the
 * "google." and "gcm." prefixes); the notification part comes from "gcm.notification.title" and
 * "gcm.notification.body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle == null ? new Bundle() : bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      if (key.startsWith("google.") || key.startsWith("gcm.") || "from".equals(key)
          || "collapse_key".equals(key) || "message_type".equals(key)) continue;
      Object value = bundle.get(key);
      if (value instanceof String) data.put(key, (String) value);
    }
    return Collections.unmodifiableMap(data);
  }

  /** Null when the push carried no notification part. */
  public Notification getNotification() {
    String title = bundle.getString("gcm.notification.title");
    String body = bundle.getString("gcm.notification.body");
    return title == null && body == null ? null : new Notification(title, body);
  }

  public static final class Notification {
    private final String title;
    private final String body;

    private Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
