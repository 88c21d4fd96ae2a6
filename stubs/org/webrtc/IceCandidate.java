/*
 * Stand-in for WebRTC's org.webrtc.IceCandidate (outside SDK, not available here): one network
 * candidate exchanged through signalling, named by its media section (sdpMid, sdpMLineIndex) and its
 * "candidate:" line.
 */
package org.webrtc;

public final class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
