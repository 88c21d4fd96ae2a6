/*
 * Stand-in for WebRTC's org.webrtc.MediaStream (outside SDK, not available here). Only a type in
 * the PeerConnection.Observer callbacks; the stand-in peer reports tracks without streams.
 */
package org.webrtc;

public final class MediaStream {
  private MediaStream() {}
}
