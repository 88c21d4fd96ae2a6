/*
 * Stand-in for WebRTC's org.webrtc.Camera2Enumerator (outside SDK, not available here). It offers
 * two pretend cameras, "front" and "back", whose capturers produce no frames.
 */
package org.webrtc;

import android.content.Context;

public final class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) {
    return context != null;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {"front", "back"};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return "front".equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
    return "front".equals(deviceName) || "back".equals(deviceName) ? new CameraVideoCapturer(deviceName, events) : null;
  }
}
