/*
 * Starts the stand-ins a phone or the server would provide, once per run: the app.example API
 * stand-in and the AndroidKeyStore provider. up() also puts the API's state back to the seed,
 * empties the key store and puts the app's static fields back as a new process has them
 * (Robolectric runs every test of a sandbox in one class loader, so caches, skip-timers and
 * open-sheet lists would otherwise carry over from the test before), so every test begins as a
 * fresh install, signed out on fresh data; call it first thing in @Before. signIn opens a
 * stand-in session and hands its cookie to the app's session as the sign-in reply would.
 */
package vip.wuven.android;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import vip.wuven.standin.AndroidKeyStore;
import vip.wuven.standin.StandIn;
import vip.wuven.standin.State;

public final class StandIns {
  /** Packages of the app whose static fields a new process starts afresh. */
  private static final String[] APP = {"vip/wuven/nativeapp", "vip/wuven/android"};
  /**
   * Each static field of the app's classes with its value in a new process: {field, value}, for
   * a final collection or atomic a copy of its content. This class is loaded again in every
   * Robolectric sandbox, so each sandbox's class loader keeps its own; the first up() fills it.
   */
  private static List<Object[]> fresh;

  private StandIns() {}

  /** Starts (once) and resets the stand-ins, the key store and the app's static state. */
  public static void up() {
    newProcess();
    AndroidKeyStore.install();
    try {
      KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
      keys.load(null);
      for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
    } catch (java.security.GeneralSecurityException | java.io.IOException broken) {
      throw new IllegalStateException(broken);
    }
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

  /**
   * Puts every static field of the app's classes back to the value it had just after the class
   * was first initialised in this sandbox; the first call initialises them all to record it.
   */
  private static void newProcess() {
    if (fresh == null) {
      List<Object[]> found = new ArrayList<>();
      for (Class<?> type : appClasses()) {
        for (Field field : type.getDeclaredFields()) {
          int modifiers = field.getModifiers();
          if (!Modifier.isStatic(modifiers) || field.isSynthetic() || field.isEnumConstant()) {
            continue;
          }
          try {
            field.setAccessible(true);
            Object value = field.get(null);
            if (!Modifier.isFinal(modifiers)) {
              found.add(new Object[] {field, value});
            } else if (value instanceof Map) {
              found.add(new Object[] {field, new LinkedHashMap<>((Map<?, ?>) value)});
            } else if (value instanceof Collection) {
              found.add(new Object[] {field, new ArrayList<>((Collection<?>) value)});
            } else if (value instanceof AtomicBoolean || value instanceof AtomicInteger
                || value instanceof AtomicLong || value instanceof AtomicReference) {
              found.add(new Object[] {field, atomic(value)});
            }
          } catch (RuntimeException | IllegalAccessException unreadable) {
            // A field the JVM won't open stays as it is.
          }
        }
      }
      fresh = found;
      return;
    }
    for (Object[] entry : fresh) {
      Field field = (Field) entry[0];
      try {
        Object now = field.get(null);
        if (!Modifier.isFinal(field.getModifiers())) {
          if (now != entry[1]) field.set(null, entry[1]);
        } else if (now instanceof Map) {
          @SuppressWarnings("unchecked") Map<Object, Object> map = (Map<Object, Object>) now;
          if (!map.equals(entry[1])) {
            map.clear();
            map.putAll((Map<?, ?>) entry[1]);
          }
        } else if (now instanceof Collection) {
          @SuppressWarnings("unchecked") Collection<Object> items = (Collection<Object>) now;
          if (!new ArrayList<>(items).equals(entry[1])) {
            items.clear();
            items.addAll((Collection<?>) entry[1]);
          }
        } else if (now instanceof AtomicBoolean) {
          ((AtomicBoolean) now).set((Boolean) entry[1]);
        } else if (now instanceof AtomicInteger) {
          ((AtomicInteger) now).set((Integer) entry[1]);
        } else if (now instanceof AtomicLong) {
          ((AtomicLong) now).set((Long) entry[1]);
        } else if (now instanceof AtomicReference) {
          @SuppressWarnings("unchecked")
          AtomicReference<Object> ref = (AtomicReference<Object>) now;
          ref.set(entry[1]);
        }
      } catch (RuntimeException | IllegalAccessException fixed) {
        // Unmodifiable tables never change, so they need no putting back.
      }
    }
  }

  private static Object atomic(Object value) {
    if (value instanceof AtomicBoolean) return ((AtomicBoolean) value).get();
    if (value instanceof AtomicInteger) return ((AtomicInteger) value).get();
    if (value instanceof AtomicLong) return ((AtomicLong) value).get();
    return ((AtomicReference<?>) value).get();
  }

  /** The app's own classes (not R, the stand-ins or the tests), each initialised. */
  private static List<Class<?>> appClasses() {
    List<Class<?>> out = new ArrayList<>();
    ClassLoader loader = StandIns.class.getClassLoader();
    URL probe = loader.getResource("vip/wuven/nativeapp/NativeSession.class");
    if (probe == null || !"file".equals(probe.getProtocol())) return out;
    File root;
    try {
      root = new File(probe.toURI()).getParentFile().getParentFile().getParentFile()
          .getParentFile();
    } catch (java.net.URISyntaxException odd) {
      return out;
    }
    for (String folder : APP) {
      File[] files = new File(root, folder).listFiles();
      if (files == null) continue;
      Arrays.sort(files);
      for (File file : files) {
        String name = file.getName();
        if (!name.endsWith(".class") || name.equals("R.class") || name.startsWith("R$")) continue;
        try {
          out.add(Class.forName(folder.replace('/', '.') + "." + name.substring(0,
              name.length() - 6), true, loader));
        } catch (Throwable unusable) {
          // A class that cannot start here (a missing optional library) has no state to keep.
        }
      }
    }
    return out;
  }

  private static Class<?> session() throws ClassNotFoundException {
    return Class.forName("vip.wuven.nativeapp.NativeSession");
  }
}
