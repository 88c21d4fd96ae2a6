/*
 * Stand-in for WebRTC's org.webrtc.CapturerObserver (outside SDK, not available here): the link a
 * camera capturer uses to tell its VideoSource whether capture is running. No frames pass.
 */
package org.webrtc;

public final class CapturerObserver {
  /** Whether the capturer attached to this source is currently capturing. */
  boolean capturing;

  CapturerObserver() {}
}
