/*
 * Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (outside SDK, not available here): the
 * SurfaceView that shows a video track. It keeps the mirror flag and whether it is initialized; no
 * frames arrive, so it stays blank.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
  /** Set between init and release. */
  boolean initialized;
  boolean mirror;
  /** Would run on the first frame; the stand-in never draws one. */
  Runnable firstFrame;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context shared, Runnable firstFrame) {
    if (initialized) {
      throw new IllegalStateException("SurfaceViewRenderer is already initialized.");
    }
    initialized = true;
    this.firstFrame = firstFrame;
  }

  public void setMirror(boolean value) {
    mirror = value;
  }

  public void clearImage() {
    invalidate();
  }

  public void release() {
    initialized = false;
    firstFrame = null;
  }
}
