/*
 * Stand-in for WebRTC's org.webrtc.SessionDescription (outside SDK, not available here): an offer or
 * answer with its SDP text.
 */
package org.webrtc;

public final class SessionDescription {
  public enum Type {
    OFFER,
    ANSWER
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
