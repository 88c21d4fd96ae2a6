/*
 * Stand-in for WebRTC's org.webrtc.CameraVideoCapturer (outside SDK, not available here): a capturer
 * for one pretend camera. It must be initialized with a texture and a source before capture starts;
 * starting and stopping are reported to the source and to the events handler, but no frames flow.
 */
package org.webrtc;

import android.content.Context;

public final class CameraVideoCapturer {
  /** Camera callbacks, as the app's capturer listens for them. */
  public interface CameraEventsHandler {
    void onCameraError(String error);

    void onCameraDisconnected();

    void onCameraFreezed(String error);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  private final String name;
  private final CameraEventsHandler events;
  private CapturerObserver observer;
  private boolean capturing;
  private boolean disposed;

  CameraVideoCapturer(String name, CameraEventsHandler events) {
    this.name = name;
    this.events = events;
  }

  public void initialize(SurfaceTextureHelper texture, Context context, CapturerObserver capturerObserver) {
    if (texture == null || capturerObserver == null) {
      throw new IllegalArgumentException("Capturer needs a texture and an observer.");
    }
    observer = capturerObserver;
  }

  public void startCapture(int width, int height, int framerate) {
    if (observer == null || disposed) {
      throw new IllegalStateException("Capturer is not initialized.");
    }
    if (capturing) {
      return;
    }
    capturing = true;
    observer.capturing = true;
    if (events != null) events.onCameraOpening(name);
  }

  public void stopCapture() throws InterruptedException {
    if (!capturing) {
      return;
    }
    capturing = false;
    observer.capturing = false;
    if (events != null) events.onCameraClosed();
  }

  public void dispose() {
    capturing = false;
    disposed = true;
  }
}
