/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory (outside SDK, not available here): the
 * video encoder choice given to PeerConnectionFactory.Builder. No encoding happens.
 */
package org.webrtc;

public final class DefaultVideoEncoderFactory {
  final EglBase.Context context;

  public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8, boolean enableH264HighProfile) {
    this.context = context;
  }
}
