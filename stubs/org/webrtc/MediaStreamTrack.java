/*
 * Stand-in for WebRTC's org.webrtc.MediaStreamTrack (outside SDK, not available here): the base of
 * AudioTrack and VideoTrack. It keeps an id, a kind ("audio" or "video") and the enabled flag; no
 * media flows through it. A disposed track refuses further changes.
 */
package org.webrtc;

public class MediaStreamTrack {
  final String id;
  final String kind;
  /** Whether the track carries media; the stand-in only records it. */
  boolean enabled = true;
  boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public void setEnabled(boolean value) {
    if (disposed) {
      throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
    enabled = value;
  }

  public void dispose() {
    disposed = true;
  }
}
