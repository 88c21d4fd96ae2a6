/*
 * Stand-in for AndroidX's androidx.activity.ComponentActivity (outside library, not available
 * here). NativeAirwallexActivity extends it and uses only what android.app.Activity already has.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {}
