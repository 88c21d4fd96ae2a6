/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (outside SDK, not available here): the
 * video decoder choice given to PeerConnectionFactory.Builder. No decoding happens.
 */
package org.webrtc;

public final class DefaultVideoDecoderFactory {
  final EglBase.Context context;

  public DefaultVideoDecoderFactory(EglBase.Context context) {
    this.context = context;
  }
}
