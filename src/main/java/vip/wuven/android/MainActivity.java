/*
 * Static hooks for Push: token changes reach NativeActivity without the token, and alert
 * permission comes from NativePushRegistration.
 */
package vip.wuven.android;

import android.content.Context;

import vip.wuven.nativeapp.NativeActivity;
import vip.wuven.nativeapp.NativePushRegistration;

public final class MainActivity extends NativeActivity {

  static void tokenChanged(String token) {
    NativeActivity.onFcmTokenChanged();
  }

  static boolean remoteAlertsAllowed(Context context) {
    return NativePushRegistration.canShow(context);
  }
}
