/*
 * Stand-in for WebRTC's org.webrtc.Camera1Enumerator (outside SDK, not available here), the
 * fallback when Camera2Enumerator is not supported. Same two pretend cameras, "front" and "back".
 */
package org.webrtc;

public final class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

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
