/*
 * Owns the WebRTC side of one call: the peer connection, own and partner tracks, camera capture
 * and audio routing. open must run first. It switches the audio mode, builds the factory and peer,
 * and adds the microphone track. When both renderers exist, it also adds a camera track. describe,
 * remoteDescription and remoteIce carry signalling. authorize, mute and cameraOff only set flags
 * that updateTracks turns into recording, playout, track enablement and capture. WebRTC callbacks
 * reach the main looper through post, which drops them once close has run. close tears everything
 * down once and restores the saved audio state.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeCallMedia {
  /**
   * Listener callbacks, always delivered on the main thread through post.
   */
  interface Events {
    void ice(IceCandidate candidate);

    void state(PeerConnection.PeerConnectionState state);

    void failed();
  }

  /**
   * Process-wide flag, guarded by the synchronized initialize, so the WebRTC global initialization
   * runs at most once.
   */
  private static boolean initialized;
  private final Context context;
  private final SurfaceViewRenderer local;
  private final SurfaceViewRenderer remote;
  private final Events events;
  private final AudioManager audio;
  private final Handler main = new Handler(Looper.getMainLooper());
  private EglBase egl;
  private PeerConnectionFactory factory;
  private PeerConnection peer;
  private AudioSource audioSource;
  private VideoSource videoSource;
  private SurfaceTextureHelper texture;
  private CameraVideoCapturer camera;
  private AudioTrack ownAudio;
  private AudioTrack partnerAudio;
  private VideoTrack ownVideo;
  private VideoTrack partnerVideo;
  /**
   * authorized, muted and cameraOff are inputs. capturing records whether startCapture is in
   * effect. closed stops posting and track updates.
   */
  private boolean authorized;
  private boolean muted;
  private boolean cameraOff;
  private boolean capturing;
  private boolean closed;
  /**
   * Set only after the audio mode has been changed, so close restores audio state only when open
   * saved it.
   */
  private boolean routed;
  private boolean localRendererReady;
  private boolean remoteRendererReady;
  private AudioDeviceInfo oldDevice;
  private int oldMode;
  private boolean oldSpeaker;

  NativeCallMedia(Context source, SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer, Events listener) {
    context = source.getApplicationContext();
    local = localRenderer;
    remote = remoteRenderer;
    events = listener;
    audio = (AudioManager) source.getSystemService(Context.AUDIO_SERVICE);
  }

  void open(JSONArray iceServers, boolean video) {
    List<PeerConnection.IceServer> servers = servers(iceServers);
    if (servers.isEmpty()) {
      throw new IllegalArgumentException("Missing ICE servers");
    }
    initialize(context);
    // The previous mode, speakerphone state and communication device are saved before the switch
    // so close can put them back.
    if (audio != null) {
      oldMode = audio.getMode();
      oldSpeaker = audio.isSpeakerphoneOn();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        oldDevice = audio.getCommunicationDevice();
      }
      routed = true;
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
    PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
    // Video support exists only when both renderers are supplied. Without them, egl stays null and
    // no camera is attached.
    if (local != null && remote != null) {
      egl = EglBase.create();
      local.init(egl.getEglBaseContext(), null);
      localRendererReady = true;
      remote.init(egl.getEglBaseContext(), null);
      remoteRendererReady = true;
      // The local preview surface is layered above the remote one and mirrored by default.
      local.setZOrderMediaOverlay(true);
      local.setMirror(true);
      builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()));
    }
    JavaAudioDeviceModule module = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
    // The local module reference is released in the finally block whether factory creation
    // succeeds or throws.
    try {
      factory = builder.setAudioDeviceModule(module).createPeerConnectionFactory();
    } finally {
      module.release();
    }
    PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    // Continual gathering keeps producing candidates as networks change, and each one reaches
    // events.ice.
    configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    peer = factory.createPeerConnection(configuration, new Observer());
    if (peer == null) {
      throw new IllegalStateException("No peer connection");
    }
    audioSource = factory.createAudioSource(new MediaConstraints());
    ownAudio = factory.createAudioTrack("wuven-audio", audioSource);
    // A failure here throws with resources already created. The caller is expected to call close,
    // which handles partly built state.
    if (peer.addTrack(ownAudio, Collections.singletonList("wuven-call")) == null) {
      throw new IllegalStateException("No outgoing audio");
    }
    // Audio-only calls start authorized. Video calls start with every track disabled until
    // authorize(true).
    authorize(!video);
    if (egl != null) {
      attachCamera();
    }
  }

  private static synchronized void initialize(Context context) {
    if (initialized) {
      return;
    }
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
    initialized = true;
  }

  private static List<PeerConnection.IceServer> servers(JSONArray source) {
    List<PeerConnection.IceServer> output = new ArrayList<>();
    if (source == null) {
      return output;
    }
    // Takes at most 16 servers with at most 12 URLs each. "urls" may be one string or an array.
    // Non-object entries and entries without a valid URL are skipped.
    for (int index = 0; index < source.length() && output.size() < 16; index += 1) {
      JSONObject item = source.optJSONObject(index);
      if (item == null) {
        continue;
      }
      JSONArray list = item.optJSONArray("urls");
      List<String> urls = new ArrayList<>();
      if (list == null) {
        String url = item.optString("urls");
        if (validUrl(url)) urls.add(url);
      } else {
        for (int urlIndex = 0; urlIndex < list.length() && urls.size() < 12; urlIndex += 1) {
          String value = list.optString(urlIndex);
          if (validUrl(value)) urls.add(value);
        }
      }
      if (urls.isEmpty()) {
        continue;
      }
      output.add(PeerConnection.IceServer.builder(urls)
          .setUsername(item.optString("username", ""))
          .setPassword(item.optString("credential", ""))
          .createIceServer());
    }
    return output;
  }

  private static boolean validUrl(String value) {
    // Accepts the stun, stuns, turn and turns schemes followed by 1 to 400 non-whitespace
    // characters. A missing value arrives as an empty string and fails.
    return value.matches("(?:stuns?|turns?):[^\\s]{1,400}");
  }

  private void attachCamera() {
    // Error, disconnect and freeze all count as camera failure. The other events are ignored.
    CameraVideoCapturer.CameraEventsHandler events = new CameraVideoCapturer.CameraEventsHandler() {
      @Override
      public void onCameraError(String ignored) {
        cameraFailed();
      }

      @Override
      public void onCameraDisconnected() {
        cameraFailed();
      }

      @Override
      public void onCameraFreezed(String ignored) {
        cameraFailed();
      }

      @Override
      public void onCameraOpening(String ignored) {}

      @Override
      public void onFirstFrameAvailable() {}

      @Override
      public void onCameraClosed() {}
    };
    CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
        ? new Camera2Enumerator(context)
        : new Camera1Enumerator(true);
    // Takes the first front camera that yields a capturer. The mirroring set in open then stays
    // on.
    for (String name : enumerator.getDeviceNames()) {
      if (enumerator.isFrontFacing(name)) {
        camera = enumerator.createCapturer(name, events);
      }
      if (camera != null) {
        break;
      }
    }
    if (camera == null) {
      // A missing front camera is not fatal; an available device remains usable.
      for (String name : enumerator.getDeviceNames()) {
        camera = enumerator.createCapturer(name, events);
        if (camera != null) {
          local.setMirror(enumerator.isFrontFacing(name));
          break;
        }
      }
    }
    if (camera == null) {
      throw new IllegalStateException("Camera unavailable");
    }
    texture = SurfaceTextureHelper.create("wuven-call-camera", egl.getEglBaseContext());
    if (texture == null) {
      throw new IllegalStateException("Camera texture unavailable");
    }
    // After this point, capture does not start here. updateTracks starts it only when the call is
    // authorized and the camera is on.
    videoSource = factory.createVideoSource(false);
    camera.initialize(texture, context, videoSource.getCapturerObserver());
    ownVideo = factory.createVideoTrack("wuven-video", videoSource);
    ownVideo.addSink(local);
    if (peer.addTrack(ownVideo, Collections.singletonList("wuven-call")) == null) {
      throw new IllegalStateException("No outgoing video");
    }
    updateTracks();
  }

  private void cameraFailed() {
    post(() -> {
      // Failures are reported only while capture is wanted, so errors after cameraOff or
      // stopCapture stay silent.
      if (capturing) {
        events.failed();
      }
    });
  }

  /**
   * Creates an offer or answer, sets it as the local description, then hands its SDP text to
   * ready. Each step runs on the main thread, and any failure goes to events.failed through Sdp.
   */
  void describe(boolean offer, Consumer<String> ready) {
    Sdp observer = new Sdp() {
      @Override
      public void onCreateSuccess(SessionDescription description) {
        post(() -> peer.setLocalDescription(new Sdp() {
          @Override
          public void onSetSuccess() {
            post(() -> ready.accept(description.description));
          }
        }, description));
      }
    };
    if (offer) {
      peer.createOffer(observer, new MediaConstraints());
    } else {
      peer.createAnswer(observer, new MediaConstraints());
    }
  }

  /**
   * ready runs on the main thread only after WebRTC accepts the remote description. On rejection,
   * events.failed fires instead.
   */
  void remoteDescription(boolean offer, String value, Runnable ready) {
    peer.setRemoteDescription(new Sdp() {
      @Override
      public void onSetSuccess() {
        post(ready);
      }
    }, new SessionDescription(offer ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, value));
  }

  /**
   * Candidates that arrive after close are dropped because the peer has been disposed.
   */
  void remoteIce(IceCandidate candidate) {
    if (!closed) {
      peer.addIceCandidate(candidate);
    }
  }

  void authorize(boolean value) {
    authorized = value;
    updateTracks();
  }

  void mute(boolean value) {
    muted = value;
    updateTracks();
  }

  void cameraOff(boolean value) {
    cameraOff = value;
    updateTracks();
  }

  /**
   * Microphone recording and own audio need authorized and not muted. Playout and partner tracks
   * need authorized only. For example, authorized plus muted keeps the partner audible and sends
   * silence.
   */
  private void updateTracks() {
    if (closed) {
      return;
    }
    peer.setAudioRecording(authorized && !muted);
    peer.setAudioPlayout(authorized);
    ownAudio.setEnabled(authorized && !muted);
    if (partnerAudio != null) partnerAudio.setEnabled(authorized);
    if (partnerVideo != null) partnerVideo.setEnabled(authorized);
    if (ownVideo != null) {
      boolean wantCapture = authorized && !cameraOff;
      ownVideo.setEnabled(wantCapture);
      // The capturing flag keeps startCapture and stopCapture from running twice. Capture uses
      // 640x360 at 24 fps.
      if (wantCapture && !capturing) {
        capturing = true;
        camera.startCapture(640, 360, 24);
      } else if (!wantCapture && capturing) {
        stopCapture();
        // Clears the preview so the last frame does not stay frozen on screen.
        local.clearImage();
      }
    }
  }

  private void stopCapture() {
    // The flag is cleared before stopping, so camera callbacks raised during the stop are ignored.
    // An interrupt is re-flagged on the thread.
    capturing = false;
    try {
      camera.stopCapture();
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns whether the route request was applied. It returns false without an AudioManager, or on
   * newer Android when no built-in speaker is offered. Turning the speaker off clears the chosen
   * communication device.
   */
  boolean speaker(boolean on) {
    if (audio == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (!on) {
        audio.clearCommunicationDevice();
        return true;
      }
      for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
          return audio.setCommunicationDevice(device);
        }
      }
      return false;
    }
    audio.setSpeakerphoneOn(on);
    return true;
  }

  /**
   * Every callback goes through this, so nothing touches disposed objects after close.
   */
  private void post(Runnable action) {
    main.post(() -> {
      if (!closed) action.run();
    });
  }

  /**
   * Idempotent. Capture stops and sinks are detached before the peer, tracks and sources are
   * disposed. The factory and EGL context go last. Each step runs through release so one failure
   * does not skip the rest.
   */
  void close() {
    if (closed) {
      return;
    }
    closed = true;
    if (capturing) release(this::stopCapture);
    if (camera != null) release(camera::dispose);
    if (ownVideo != null && localRendererReady) release(() -> ownVideo.removeSink(local));
    if (partnerVideo != null && remoteRendererReady) release(() -> partnerVideo.removeSink(remote));
    if (peer != null) release(peer::dispose);
    if (ownVideo != null) release(ownVideo::dispose);
    if (ownAudio != null) release(ownAudio::dispose);
    if (videoSource != null) release(videoSource::dispose);
    if (audioSource != null) release(audioSource::dispose);
    if (texture != null) release(texture::dispose);
    if (localRendererReady) release(local::release);
    if (remoteRendererReady) release(remote::release);
    if (factory != null) release(factory::dispose);
    if (egl != null) release(egl::release);
    if (routed) {
      release(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          audio.clearCommunicationDevice();
          // The previous device is restored only if the call started while already in
          // communication mode. The old mode itself is restored last.
          if (oldMode == AudioManager.MODE_IN_COMMUNICATION && oldDevice != null) {
            audio.setCommunicationDevice(oldDevice);
          }
        } else {
          audio.setSpeakerphoneOn(oldSpeaker);
        }
      });
      release(() -> audio.setMode(oldMode));
    }
  }

  private static void release(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException ignored) {
      // Teardown continues past a failing step.
    }
  }

  /**
   * Only connection state, local candidates and added tracks matter here. Every other callback is
   * a no-op.
   */
  private final class Observer implements PeerConnection.Observer {
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { post(() -> events.state(state)); }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    @Override public void onIceCandidate(IceCandidate candidate) { post(() -> events.ice(candidate)); }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onDataChannel(DataChannel channel) {}
    @Override public void onRenegotiationNeeded() {}

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
      // The track is read on the WebRTC thread and stored on the main thread. A new remote video
      // track replaces the old one on the renderer. updateTracks then applies the current
      // authorization to it.
      MediaStreamTrack track = receiver.track();
      post(() -> {
        if (track instanceof AudioTrack) {
          partnerAudio = (AudioTrack) track;
        }
        if (track instanceof VideoTrack && remoteRendererReady) {
          if (partnerVideo != null) partnerVideo.removeSink(remote);
          partnerVideo = (VideoTrack) track;
          partnerVideo.addSink(remote);
        }
        updateTracks();
      });
    }
  }

  /**
   * Base SDP observer: successes do nothing unless overridden, and any create or set failure posts
   * events.failed.
   */
  private class Sdp implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String ignored) { post(events::failed); }
    @Override public void onSetFailure(String ignored) { post(events::failed); }
  }
}
