/*
 * Stand-in for WebRTC's org.webrtc.DataChannel (outside SDK, not available here). Only a type in
 * PeerConnection.Observer.onDataChannel; the stand-in peer never opens a data channel.
 */
package org.webrtc;

public final class DataChannel {
  private DataChannel() {}
}
