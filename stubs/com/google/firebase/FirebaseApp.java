/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (outside library, not available here).
 * Only getApps and initializeApp, which FcmGateway uses to tell whether push is set up. The real
 * initializeApp reads the project settings that google-services puts into the app and returns null
 * without them; here the project always counts as set up, so one default app is made on first use.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  /** Apps made so far in this process; the stand-in makes at most the default one. */
  private static final List<FirebaseApp> APPS = new ArrayList<>();

  private FirebaseApp() {}

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(APPS);
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    if (APPS.isEmpty()) APPS.add(new FirebaseApp());
    return APPS.get(0);
  }
}
