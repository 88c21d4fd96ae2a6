/*
 * Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (outside SDK, not available here). After
 * the process-wide initialize, a Builder makes a factory that creates the stand-in PeerConnection,
 * sources and tracks. Video tracks need the video codec factories set on the builder.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class PeerConnectionFactory {
  public static final class InitializationOptions {
    final Context context;

    private InitializationOptions(Context context) {
      this.context = context;
    }

    public static Builder builder(Context context) {
      return new Builder(context);
    }

    public static final class Builder {
      private final Context context;

      private Builder(Context context) {
        this.context = context;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(context);
      }
    }
  }

  public static final class Builder {
    private DefaultVideoEncoderFactory encoder;
    private DefaultVideoDecoderFactory decoder;
    private JavaAudioDeviceModule audio;

    private Builder() {}

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory value) {
      encoder = value;
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory value) {
      decoder = value;
      return this;
    }

    public Builder setAudioDeviceModule(JavaAudioDeviceModule value) {
      // The module is stored but never used, unlike the library, whose factory records and plays
      // audio through it.
      audio = value;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called.");
      }
      return new PeerConnectionFactory(encoder != null && decoder != null);
    }
  }

  /** Process-wide: set once by initialize, as the library is loaded once per process. */
  private static volatile boolean initialized;
  private final boolean video;
  private boolean disposed;

  private PeerConnectionFactory(boolean video) {
    this.video = video;
  }

  public static void initialize(InitializationOptions options) {
    if (options == null || options.context == null) {
      throw new IllegalArgumentException("Initialization needs a context.");
    }
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    if (disposed || configuration == null || observer == null) {
      return null;
    }
    return new PeerConnection(configuration, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    open();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    open();
    // The source is ignored here; in WebRTC the track takes its audio from it.
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    open();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    open();
    if (!video) {
      throw new IllegalStateException("Factory was built without video codecs.");
    }
    return new VideoTrack(id);
  }

  public void dispose() {
    disposed = true;
  }

  private void open() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }
}
