/*
 * Decides when a pet animation cue may play. offer returns a cue at once if allowed, otherwise it
 * parks the best one as pending. begin and end record playback, next releases the pending cue once
 * allowed, and waitMs says how long to wait before calling next. Lower source numbers have higher
 * priority.
 */
package vip.wuven.nativeapp;

final class PetCueArbiter<T> {
  static final int TAP = 1;
  static final int ACTION = 2;
  static final int SPEECH = 3;
  static final int IDLE = 4;
  static final long HOLD_MS = 1_200L;
  static final long PATIENCE_MS = 5_000L;

  static final class Cue<T> {
    final T value;
    final int source;
    final long at;

    Cue(T value, int source, long at) {
      this.value = value;
      this.source = source;
      this.at = at;
    }
  }

  /**
   * Starts far in the past so the first cue is not held, yet far enough from Long.MIN_VALUE that
   * now - startedAt does not overflow.
   */
  private long startedAt = Long.MIN_VALUE / 4L;
  private boolean playing;
  private long playingUntil;
  private int playingSource;
  private Cue<T> pending;

  Cue<T> offer(T value, int source, long now) {
    Cue<T> cue = new Cue<>(value, source, now);
    if (allowed(source, now)) {
      pending = null;
      return cue;
    }
    // A new cue replaces the pending one when none exists, when the pending one has gone stale, or
    // when the new source ranks equal or higher.
    if (pending == null || now - pending.at > PATIENCE_MS || pending.source >= source) {
      pending = cue;
    }
    return null;
  }

  void begin(int source, long now, long durationMillis) {
    startedAt = now;
    // A zero duration still starts the hold window but blocks nothing afterwards.
    playing = durationMillis > 0;
    playingSource = source;
    playingUntil = now + Math.max(0L, durationMillis);
  }

  void end() {
    playing = false;
  }

  Cue<T> next(long now) {
    if (pending == null) return null;
    if (now - pending.at > PATIENCE_MS) {
      pending = null;
      return null;
    }
    if (!allowed(pending.source, now)) return null;
    Cue<T> ready = pending;
    pending = null;
    return ready;
  }

  long waitMs(long now) {
    if (pending == null) return -1;
    long wait = Math.max(0L, startedAt + HOLD_MS - now);
    if (playing && now < playingUntil && !outranks(pending.source, playingSource)) {
      wait = Math.max(wait, playingUntil - now);
    }
    // The added millisecond moves past the boundary tests in allowed and next. Example: after
    // begin(ACTION, 0, 3000) with an IDLE cue pending from 500, at now 500 the hold wait of 700
    // rises to 2500 for playback. That is below the patience limit of 5000, so the result is 2501.
    return Math.min(wait, Math.max(0L, pending.at + PATIENCE_MS - now)) + 1L;
  }

  private boolean allowed(int source, long now) {
    if (now - startedAt < HOLD_MS) return false;
    return !playing || now >= playingUntil || outranks(source, playingSource);
  }

  private static boolean outranks(int source, int active) {
    // Equal sources interrupt each other, except that IDLE never cuts into IDLE.
    return source < active || (source == active && source != IDLE);
  }

  Cue<T> pending() {
    return pending;
  }

  void clear() {
    pending = null;
  }
}
