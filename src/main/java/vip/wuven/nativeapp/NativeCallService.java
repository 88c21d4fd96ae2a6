/*
 * Keeps an ongoing call notification on screen while a call runs. Static start and stop wrap the
 * service intent and swallow failures. onStartCommand reads the video flag, title and text from
 * extras and creates the notification channel on first use. It then builds a notification that
 * reopens MainActivity and promotes the service to foreground with a microphone type, plus a
 * camera type for video. If promotion fails, the service stops itself.
 */
package vip.wuven.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import vip.wuven.android.MainActivity;
import vip.wuven.android.R;

/** Foreground service showing the ongoing call notification. */
public final class NativeCallService extends Service {
  private static final String CHANNEL = "wuven-consultation-call";
  /**
   * A fixed id, so repeated starts replace the same notification instead of adding new ones.
   */
  private static final int NOTIFICATION = 7301;
  private static final String VIDEO = "video";
  private static final String TITLE = "title";
  private static final String TEXT = "text";

  static void start(Context context, boolean video, String title, String text) {
    Intent intent = new Intent(context, NativeCallService.class)
        .putExtra(VIDEO, video)
        .putExtra(TITLE, title)
        .putExtra(TEXT, text);
    try {
      context.startForegroundService(intent);
    } catch (RuntimeException ignored) {
      // A rejected start is ignored; the call goes on without the service.
    }
  }

  static void stop(Context context) {
    try {
      context.stopService(new Intent(context, NativeCallService.class));
    } catch (RuntimeException ignored) {
      // Stopping is best-effort.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent gives an audio-only call with an empty title and empty text.
    boolean video = intent != null && intent.getBooleanExtra(VIDEO, false);
    String title = intent == null ? null : intent.getStringExtra(TITLE);
    String text = intent == null ? null : intent.getStringExtra(TEXT);
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The channel is created only once. Its name comes from the first title seen, or "Call", and
    // later titles do not rename it. Low importance keeps it silent.
    if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, title == null ? "Call" : title, NotificationManager.IMPORTANCE_LOW
      );
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
    // FLAG_UPDATE_CURRENT with a fixed request code makes every start reuse one PendingIntent,
    // which brings the existing activity forward.
    PendingIntent open = PendingIntent.getActivity(
        this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title == null ? "" : title)
        .setContentText(text == null ? "" : text)
        .setContentIntent(open)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_CALL)
        .setOnlyAlertOnce(true)
        .build();
    try {
      // Foreground types are declared from Android R on. The camera type is added only for video
      // calls.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
        startForeground(NOTIFICATION, notification, type);
      } else {
        startForeground(NOTIFICATION, notification);
      }
    } catch (RuntimeException error) {
      // If the platform refuses foreground promotion, the service ends at once instead of running
      // in the background.
      stopSelf();
    }
    // Not sticky, so the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task from recents ends the call notification.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported. The service is driven only through start and stop.
    return null;
  }
}
