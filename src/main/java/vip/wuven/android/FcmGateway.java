/*
 * The push gateway Push.gateway loads by name: Firebase Cloud Messaging. configured tells whether
 * the Firebase project is set up in this build, token asks FCM for the registration token and
 * answers on the main thread, and stop deletes the token so nothing more is delivered to this
 * install. Received pushes and token changes arrive through FcmService instead.
 */
package vip.wuven.android;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

final class FcmGateway implements Push.Gateway {
  @Override
  public void token(Context context, Push.TokenCallback callback) {
    // Without a project there is no token to ask for; the callback still gets its answer.
    if (!configured(context)) {
      callback.done(null, "not configured");
      return;
    }
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          callback.done(task.getResult(), null);
        } else {
          Exception error = task.getException();
          callback.done(null, error == null ? "token failed" : String.valueOf(error.getMessage()));
        }
      });
    } catch (RuntimeException error) {
      callback.done(null, String.valueOf(error.getMessage()));
    }
  }

  @Override
  public boolean configured(Context context) {
    // initializeApp returns null when the build carries no Firebase settings.
    return !FirebaseApp.getApps(context).isEmpty() || FirebaseApp.initializeApp(context) != null;
  }

  @Override
  public void stop(Context context) {
    if (!configured(context)) return;
    FirebaseMessaging.getInstance().deleteToken();
  }
}
