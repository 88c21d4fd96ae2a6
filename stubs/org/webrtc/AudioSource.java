/*
 * Stand-in for WebRTC's org.webrtc.AudioSource (outside SDK, not available here): the microphone
 * source an audio track is made from. It records nothing.
 */
package org.webrtc;

public final class AudioSource {
  boolean disposed;

  AudioSource() {}

  public void dispose() {
    disposed = true;
  }
}
