/*
 * Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule (outside SDK, not available here):
 * the microphone and speaker module handed to PeerConnectionFactory.Builder. It opens no audio
 * device; release only drops the caller's reference.
 */
package org.webrtc.audio;

import android.content.Context;

public final class JavaAudioDeviceModule {
  public static final class Builder {
    private Builder() {}

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  /** Set once the caller has dropped its reference; the factory keeps working without it. */
  private boolean released;

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder();
  }

  public void release() {
    released = true;
  }
}
