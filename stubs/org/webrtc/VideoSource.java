/*
 * Stand-in for WebRTC's org.webrtc.VideoSource (outside SDK, not available here): the source a
 * camera capturer feeds, through the CapturerObserver it hands out.
 */
package org.webrtc;

public final class VideoSource {
  private final CapturerObserver observer = new CapturerObserver();
  boolean disposed;

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return observer;
  }

  public void dispose() {
    disposed = true;
  }
}
