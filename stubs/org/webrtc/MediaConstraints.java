/*
 * Stand-in for WebRTC's org.webrtc.MediaConstraints (outside SDK, not available here). The app only
 * passes empty constraints to offers, answers and audio sources, so this stand-in holds none.
 */
package org.webrtc;

public final class MediaConstraints {
  public MediaConstraints() {}
}
