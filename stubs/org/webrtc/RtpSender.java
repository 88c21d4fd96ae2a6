/*
 * Stand-in for WebRTC's org.webrtc.RtpSender (outside SDK, not available here): what
 * PeerConnection.addTrack returns for an own track that will be offered to the partner.
 */
package org.webrtc;

import java.util.List;

public final class RtpSender {
  final MediaStreamTrack track;
  final List<String> streamIds;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }
}
