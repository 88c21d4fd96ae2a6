/*
 * Stand-in for WebRTC's org.webrtc.PeerConnection (outside SDK, not available here). It keeps the
 * own tracks, the local and remote descriptions and the signalling state, and calls the observers
 * back at once on the calling thread; no media or network traffic happens. createOffer and
 * createAnswer build a small SDP text with one media section per own track. Setting a local
 * description reports one host candidate per new media section. Setting a remote description
 * announces one partner track per new media section of the partner's SDP through onAddTrack. Once
 * both sides have agreed (signalling back to stable with both descriptions set), the connection
 * goes CONNECTING then CONNECTED. Offers and answers out of turn fail through the SdpObserver.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PeerConnection {
  /** One STUN or TURN server with its URLs and credentials. */
  public static final class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static final class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String value) {
        username = value;
        return this;
      }

      public Builder setPassword(String value) {
        password = value;
        return this;
      }

      public IceServer createIceServer() {
        if (urls.isEmpty()) {
          throw new IllegalArgumentException("ICE server needs a URL.");
        }
        return new IceServer(Collections.unmodifiableList(urls), username, password);
      }
    }
  }

  public enum SdpSemantics {
    UNIFIED_PLAN
  }

  public enum ContinualGatheringPolicy {
    GATHER_ONCE,
    GATHER_CONTINUALLY
  }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_REMOTE_OFFER,
    CLOSED
  }

  public enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    CLOSED
  }

  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  public static final class RTCConfiguration {
    final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = new ArrayList<>(iceServers);
    }
  }

  /** The connection's callbacks. */
  public interface Observer {
    void onSignalingChange(SignalingState state);

    void onConnectionChange(PeerConnectionState state);

    void onIceConnectionChange(IceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel channel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
  }

  private final RTCConfiguration configuration;
  private final Observer observer;
  /** Own tracks in the order they were added; each becomes one media section. */
  private final List<RtpSender> senders = new ArrayList<>();
  /** Partner tracks announced so far, one per media section of the remote SDP. */
  private final List<MediaStreamTrack> partnerTracks = new ArrayList<>();
  /** Candidates received from the partner, kept but never used for traffic. */
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  /** Stands in for the host name of the local candidates. */
  private final String host = UUID.randomUUID() + ".local";
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signaling = SignalingState.STABLE;
  private PeerConnectionState connection = PeerConnectionState.NEW;
  private int gathered;
  private boolean recording = true;
  private boolean playout = true;
  private boolean disposed;

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.configuration = configuration;
    this.observer = observer;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (disposed || track == null || track.disposed) {
      return null;
    }
    RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
    senders.add(sender);
    // A track added after the first exchange needs a new offer.
    if (localDescription != null) {
      observer.onRenegotiationNeeded();
    }
    return sender;
  }

  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    if (disposed || signaling == SignalingState.HAVE_REMOTE_OFFER) {
      sdp.onCreateFailure("Cannot create an offer in state " + (disposed ? SignalingState.CLOSED : signaling) + ".");
      return;
    }
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describeTracks()));
  }

  public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
    if (disposed || signaling != SignalingState.HAVE_REMOTE_OFFER) {
      sdp.onCreateFailure("Cannot create an answer without a remote offer.");
      return;
    }
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describeTracks()));
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    SignalingState next = next(description, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
    if (next == null) {
      sdp.onSetFailure(description == null || description.description == null || !description.description.startsWith("v=0")
          ? "Invalid SDP." : "Local description does not fit state " + signaling + ".");
      return;
    }
    localDescription = description;
    signal(next);
    sdp.onSetSuccess();
    gather(sections(description.description).size());
    connectWhenAgreed();
  }

  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    SignalingState next = next(description, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
    if (next == null) {
      sdp.onSetFailure(description == null || description.description == null || !description.description.startsWith("v=0")
          ? "Invalid SDP." : "Remote description does not fit state " + signaling + ".");
      return;
    }
    remoteDescription = description;
    signal(next);
    sdp.onSetSuccess();
    List<String> kinds = sections(description.description);
    for (int index = partnerTracks.size(); index < kinds.size(); index += 1) {
      String id = "partner-" + kinds.get(index) + "-" + index;
      MediaStreamTrack track = "video".equals(kinds.get(index)) ? new VideoTrack(id) : new AudioTrack(id);
      partnerTracks.add(track);
      observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
    }
    connectWhenAgreed();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (disposed || candidate == null || remoteDescription == null) {
      return false;
    }
    remoteCandidates.add(candidate);
    return true;
  }

  public void setAudioRecording(boolean value) {
    recording = value;
  }

  public void setAudioPlayout(boolean value) {
    playout = value;
  }

  /** Closes the connection without further callbacks, as the app expects after close. */
  public void dispose() {
    disposed = true;
    signaling = SignalingState.CLOSED;
    connection = PeerConnectionState.CLOSED;
    for (MediaStreamTrack track : partnerTracks) {
      track.dispose();
    }
  }

  /**
   * The signalling state after applying description, or null when it does not fit: an offer is
   * taken in stable state (or again in the state it leads to), an answer only in answerState.
   */
  private SignalingState next(SessionDescription description, SignalingState offerState, SignalingState answerState) {
    if (disposed || description == null || description.description == null || !description.description.startsWith("v=0")) {
      return null;
    }
    if (description.type == SessionDescription.Type.OFFER) {
      return signaling == SignalingState.STABLE || signaling == offerState ? offerState : null;
    }
    return signaling == answerState ? SignalingState.STABLE : null;
  }

  private void signal(SignalingState state) {
    if (signaling != state) {
      signaling = state;
      observer.onSignalingChange(state);
    }
  }

  /** Reports one host candidate for each media section not reported yet. */
  private void gather(int sections) {
    if (gathered >= sections) {
      return;
    }
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    for (; gathered < sections; gathered += 1) {
      observer.onIceCandidate(new IceCandidate(String.valueOf(gathered), gathered,
          "candidate:" + (gathered + 1) + " 1 udp 2122260223 " + host + " 9 typ host"));
    }
    // Continual gathering stays open for later candidates.
    if (configuration.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
  }

  private void connectWhenAgreed() {
    if (signaling != SignalingState.STABLE || localDescription == null || remoteDescription == null
        || connection == PeerConnectionState.CONNECTED) {
      return;
    }
    connection = PeerConnectionState.CONNECTING;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onConnectionChange(connection);
    connection = PeerConnectionState.CONNECTED;
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(connection);
  }

  /** A small SDP text with one media section per own track. */
  private String describeTracks() {
    StringBuilder sdp = new StringBuilder("v=0\r\ns=wuven-stand-in\r\nt=0 0\r\n");
    for (int index = 0; index < senders.size(); index += 1) {
      RtpSender sender = senders.get(index);
      String stream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
      sdp.append("m=").append(sender.track.kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
          .append("a=mid:").append(index).append("\r\n")
          .append("a=msid:").append(stream).append(' ').append(sender.track.id).append("\r\n")
          .append("a=sendrecv\r\n");
    }
    return sdp.toString();
  }

  /** The kinds ("audio", "video") of the media sections of an SDP text, in order. */
  private static List<String> sections(String sdp) {
    List<String> kinds = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        int end = line.indexOf(' ');
        kinds.add(line.substring(2, end < 0 ? line.length() : end));
      }
    }
    return kinds;
  }
}
