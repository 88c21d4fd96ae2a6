/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (outside library, not
 * available here): a result that is already settled when it is handed out. Only what FcmGateway
 * calls: addOnCompleteListener, isSuccessful, getResult and getException. As in the real SDK,
 * listeners run on the main thread, posted after the call returns.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final Exception exception;

  private Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  /** A task that succeeded with result; used by the other stand-ins only. */
  public static <T> Task<T> done(T result) {
    return new Task<>(result, null);
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  /** Throws, like the real one, when the task failed. */
  public T getResult() {
    if (exception != null) throw new IllegalStateException(exception);
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
