/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (outside
 * library, not available here): the callback Task.addOnCompleteListener takes.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
