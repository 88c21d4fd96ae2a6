/*
 * Stand-in for WebRTC's org.webrtc.EglBase (outside SDK, not available here): the shared GL context
 * that renderers, codec factories and the camera texture are tied to. Here it is a plain token with
 * no GL behind it.
 */
package org.webrtc;

public final class EglBase {
  /** The shareable context handed to renderers and factories. */
  public static final class Context {
    private Context() {}
  }

  private final Context context = new Context();
  private boolean released;

  private EglBase() {}

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    if (released) {
      throw new IllegalStateException("EglBase has been released.");
    }
    return context;
  }

  public void release() {
    released = true;
  }
}
