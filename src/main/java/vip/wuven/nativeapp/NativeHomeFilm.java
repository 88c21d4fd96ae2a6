/*
 * Plays a muted, looping video behind content only while the conditions in shouldPlay hold.
 * Attach, scroll, focus, visibility and surface events all call sync. sync then schedules a
 * delayed prepare, starts or pauses a prepared player, or drops one still preparing. The view
 * stays at alpha 0 until the first frame has rendered, and releasePlayer always returns it to
 * hidden. After one error, failed keeps playback off for the rest of this view's life.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A muted, looping, center-cropped background film that plays only while it is mostly
 * visible in a focused window.
 */
final class NativeHomeFilm extends TextureView implements TextureView.SurfaceTextureListener {
  private static final String SOURCE =
      "https://film-host.example/media/film/snow-night-full-b3535a11.mp4";
  private final ViewTreeObserver.OnScrollChangedListener scroll;
  private final Runnable prepare;
  private final Rect viewport = new Rect();
  private Surface surface;
  private MediaPlayer player;
  /**
   * True only from the current player's onPrepared until release, so sync can use player whenever
   * it is set.
   */
  private boolean ready;
  private boolean firstFrame;
  /**
   * Stops sync from posting prepare twice while one is pending.
   */
  private boolean scheduled;
  /**
   * Set by fail and never cleared.
   */
  private boolean failed;
  private int videoWidth;
  private int videoHeight;

  NativeHomeFilm(NativeActivity activity) {
    super(activity);
    this.scroll = this::sync;
    // Clears scheduled first, so a later sync can schedule prepare again.
    this.prepare = () -> { scheduled = false; prepare(); };
    setSurfaceTextureListener(this);
    setOpaque(false);
    setAlpha(0f);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getViewTreeObserver().addOnScrollChangedListener(scroll);
    sync();
  }

  @Override protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnScrollChangedListener(scroll);
    releasePlayer();
    super.onDetachedFromWindow();
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    sync();
  }

  @Override public void onVisibilityAggregated(boolean visible) {
    super.onVisibilityAggregated(visible);
    sync();
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    surface = new Surface(texture);
    sync();
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) { crop(); }
  @Override public void onSurfaceTextureUpdated(SurfaceTexture t) { }
  /**
   * The player renders into the surface, so it is released before the surface. Returning true
   * tells TextureView it may release the SurfaceTexture.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
    releasePlayer();
    if (surface != null) {
      surface.release();
    }
    surface = null;
    return true;
  }

  /**
   * Needs at least a quarter of the view's area on screen. For a 1000x800 view the visible rect
   * must cover at least 200000 px, such as 1000x200. The long math avoids int overflow. It also
   * needs animators to be enabled and Data Saver to be off.
   */
  private boolean shouldPlay() {
    if (failed || surface == null || !isAttachedToWindow() || !isShown()
        || !hasWindowFocus() || !ValueAnimator.areAnimatorsEnabled()
        || !getGlobalVisibleRect(viewport)
        || (long) viewport.width() * viewport.height() < (long) getWidth() * getHeight() / 4) {
      return false;
    }
    ConnectivityManager manager = getContext().getSystemService(ConnectivityManager.class);
    if (manager != null) {
      try {
        if (manager.getRestrictBackgroundStatus()
            == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
          return false;
        }
      } catch (SecurityException ignored) {
        // If Android does not grant this read, keep the same automatic behavior.
      }
    }
    return true;
  }

  private void sync() {
    if (shouldPlay()) {
      if (ready) {
        if (!player.isPlaying()) {
          player.start();
        }
        // Alpha rises only after the first frame, so nothing shows before the video renders.
        if (firstFrame) {
          setAlpha(1f);
        }
        return;
      }
      if (player == null && !scheduled) {
        // Debounce so a film that is only briefly visible is not loaded.
        scheduled = true;
        postDelayed(prepare, 300L);
      }
      return;
    }
    removeCallbacks(prepare);
    scheduled = false;
    if (ready) {
      if (player.isPlaying()) {
        player.pause();
      }
      // Hide the paused frame only when the view is hidden or the window lost focus.
      if (getVisibility() != VISIBLE || !hasWindowFocus()) {
        setAlpha(0f);
      }
      return;
    }
    if (player != null) {
      // A player that is still preparing is dropped rather than left pending.
      releasePlayer();
    }
  }

  private void prepare() {
    if (!shouldPlay() || player != null) {
      return;
    }
    MediaPlayer instance = new MediaPlayer();
    // The field is set before the listeners, so each callback can compare media with player and
    // ignore instances released since.
    player = instance;
    try {
      instance.setDataSource(SOURCE);
      instance.setSurface(surface);
      instance.setVolume(0f, 0f);
      instance.setLooping(true);
      instance.setOnPreparedListener(media -> { if (player != media) { return; }
          ready = true; sync(); });
      instance.setOnVideoSizeChangedListener((media, width, height) -> {
        videoWidth = width;
        videoHeight = height;
        crop();
      });
      instance.setOnInfoListener((media, what, extra) -> {
        if (media == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
          firstFrame = true;
          if (shouldPlay()) {
            setAlpha(1f);
          }
        }
        return false;
      });
      // Returning true marks the error as handled, and fail makes the failure permanent.
      instance.setOnErrorListener((media, what, extra) -> { if (player == media) { fail(); }
          return true; });
      instance.prepareAsync();
    } catch (Exception ignored) {
      fail();
    }
  }

  /**
   * Scales the axis where the video is relatively larger about the centre, so the view is filled
   * and the overflow is cropped. For a 1920x1080 video in a 1080x1080 view the ratio is 1.778, so
   * x scales by 1.778, y by 1, and the sides are cut.
   */
  private void crop() {
    if (getWidth() == 0 || getHeight() == 0 || videoWidth == 0 || videoHeight == 0) {
      return;
    }
    float videoRatio = videoWidth / (float) videoHeight;
    float viewRatio = getWidth() / (float) getHeight();
    float difference = videoRatio / viewRatio;
    Matrix matrix = new Matrix();
    matrix.setScale(Math.max(1f, difference), Math.max(1f, 1f / difference),
        getWidth() / 2f, getHeight() / 2f);
    setTransform(matrix);
  }

  private void fail() {
    failed = true;
    releasePlayer();
  }

  /**
   * Cancels any pending prepare, releases and clears the player, resets every flag and hides the
   * view. With no player it only resets the flags and hides.
   */
  private void releasePlayer() {
    removeCallbacks(prepare);
    scheduled = false;
    MediaPlayer instance = player;
    if (instance != null) {
      instance.release();
    }
    player = null;
    ready = false;
    firstFrame = false;
    setAlpha(0f);
  }
}
