/*
 * Stand-in for WebRTC's org.webrtc.RtpReceiver (outside SDK, not available here): carries the
 * partner track that the stand-in peer announces through onAddTrack.
 */
package org.webrtc;

public final class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
