/*
 * Stand-in for WebRTC's org.webrtc.SdpObserver (outside SDK, not available here): the callbacks of
 * creating and setting a session description.
 */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
