/*
 * Stand-in for WebRTC's org.webrtc.AudioTrack (outside SDK, not available here): an audio track
 * that only keeps its id and enabled flag (see MediaStreamTrack).
 */
package org.webrtc;

public final class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
