/*
 * Stand-in for WebRTC's org.webrtc.VideoTrack (outside SDK, not available here): a video track that
 * keeps the renderers attached to it. No frames are produced, so the renderers stay empty.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public final class VideoTrack extends MediaStreamTrack {
  /** Renderers currently showing this track. */
  final List<SurfaceViewRenderer> sinks = new ArrayList<>();

  VideoTrack(String id) {
    super(id, "video");
  }

  public void addSink(SurfaceViewRenderer sink) {
    if (sink != null && !sinks.contains(sink)) {
      sinks.add(sink);
    }
  }

  public void removeSink(SurfaceViewRenderer sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }
}
