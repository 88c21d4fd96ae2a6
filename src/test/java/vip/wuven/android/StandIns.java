/*
 * Starts the stand-ins a phone or the server would provide, once per run: the app.example API
 * stand-in and the AndroidKeyStore provider. up() also puts the API's state back to the seed and
 * forgets NativeSession's cached instance, so every test begins signed out on fresh data; call it
 * first thing in @Before. signIn opens a stand-in session and hands its cookie to the app's
 * session as the sign-in reply would.
 */
package vip.wuven.android;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import vip.wuven.standin.AndroidKeyStore;
import vip.wuven.standin.StandIn;
import vip.wuven.standin.State;

public final class StandIns {
  private StandIns() {}

  /** Starts (once) and resets the stand-ins. */
  public static void up() {
    AndroidKeyStore.install();
    StandIn.start();
    StandIn.reset();
    try {
      Field shared = session().getDeclaredField("shared");
      shared.setAccessible(true);
      shared.set(null, null);
    } catch (ReflectiveOperationException missing) {
      throw new IllegalStateException(missing);
    }
  }

  /** The stand-in's state, for seeding or checking data in a test. */
  public static State state() { return StandIn.state(); }

  /** Signs the app in as userId (a member of the seed) without going through the screens. */
  public static void signIn(String userId) {
    String token = StandIn.state().signIn(userId);
    try {
      Context context = RuntimeEnvironment.getApplication();
      Method get = session().getDeclaredMethod("get", Context.class);
      get.setAccessible(true);
      Object session = get.invoke(null, context);
      Method snapshot = session.getClass().getDeclaredMethod("snapshot");
      snapshot.setAccessible(true);
      Method receive = session.getClass().getDeclaredMethod("receive",
          snapshot.getReturnType(), Map.class);
      receive.setAccessible(true);
      List<String> cookies = Arrays.asList(
          State.MEMBER_COOKIE + "=" + token + "; Max-Age=2592000; Path=/; Secure; HttpOnly",
          State.DEVICE_COOKIE + "=" + State.hex(32) + "; Max-Age=2592000; Path=/; Secure; HttpOnly");
      receive.invoke(session, snapshot.invoke(session),
          Collections.singletonMap("Set-Cookie", cookies));
    } catch (ReflectiveOperationException missing) {
      throw new IllegalStateException(missing);
    }
  }

  private static Class<?> session() throws ClassNotFoundException {
    return Class.forName("vip.wuven.nativeapp.NativeSession");
  }
}
