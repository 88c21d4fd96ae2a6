/*
 * Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (outside SDK, not available here): the
 * texture a camera capturer draws into. Here it only marks that capture has somewhere to go.
 */
package org.webrtc;

public final class SurfaceTextureHelper {
  final String threadName;
  boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
    return context == null ? null : new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    disposed = true;
  }
}
