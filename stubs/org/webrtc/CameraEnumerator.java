/*
 * Stand-in for WebRTC's org.webrtc.CameraEnumerator (outside SDK, not available here): lists the
 * cameras a call may use and makes a capturer for one of them.
 */
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events);
}
