/*
 * The messaging service FCM starts for this app: each received push goes to Push.show as its data
 * map, with the notification part's title and body filled in where the data has none, and each
 * new registration token goes to Push.tokenChanged. Declared in the manifest for the
 * com.google.firebase.MESSAGING_EVENT action.
 */
package vip.wuven.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public final class FcmService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = new HashMap<>(message.getData());
    RemoteMessage.Notification notification = message.getNotification();
    // A push sent with a notification part still reaches Push.show, which reads title and body
    // from the data map.
    if (notification != null) {
      fill(data, "title", notification.getTitle());
      fill(data, "body", notification.getBody());
    }
    Push.show(this, data);
  }

  @Override
  public void onNewToken(String token) {
    Push.tokenChanged(this, token);
  }

  private static void fill(Map<String, String> data, String key, String value) {
    String present = data.get(key);
    if ((present == null || present.isEmpty()) && value != null && !value.isEmpty()) {
      data.put(key, value);
    }
  }
}
