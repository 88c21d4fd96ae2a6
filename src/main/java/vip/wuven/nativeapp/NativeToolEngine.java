/*
 * Runs a named tool by executing a JavaScript asset inside a restricted Rhino context and returns
 * the tool's JSON result. run checks the tool id and limits the input's size and shape. It then
 * enters the shared factory, which compiles the asset once, installs a per-call instruction and
 * time budget, and calls the bundle's runJson with the tool id, input JSON and a random value. The
 * compiled script is shared across threads, but each call evaluates it into a fresh scope.
 */
package vip.wuven.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

final class NativeToolEngine {
  /**
   * Caps both the whole serialized input and each string value inside it, counted in chars.
   */
  private static final int INPUT_LIMIT = 8 * 1024;
  private static final int OUTPUT_LIMIT = 128 * 1024;
  private static final int BUNDLE_LIMIT = 6 * 1024 * 1024;
  /**
   * Used only as a thread-local key; the Budget stored under it belongs to the call running on
   * that thread.
   */
  private static final Object BUDGET = new Object();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static volatile Script compiled;
  private static final ContextFactory FACTORY = new ContextFactory() {
    @Override protected Context makeContext() {
      Context context = super.makeContext();
      context.setLanguageVersion(Context.VERSION_ES6);
      // Interpreted mode is what lets Rhino report instruction counts to observeInstructionCount.
      context.setOptimizationLevel(-1);
      // Scripts get no access to Java classes.
      context.setClassShutter(name -> false);
      // The budget is checked about every 10,000 instructions, so a script can overrun by up to
      // that many before it is stopped.
      context.setInstructionObserverThreshold(10_000);
      return context;
    }

    // Aborts a script once its instruction or time budget is used up.
    @Override protected void observeInstructionCount(Context context, int count) {
      Budget budget = (Budget) context.getThreadLocal(BUDGET);
      // Contexts without an installed budget run unlimited.
      if (budget == null) return;
      budget.remaining -= count;
      // Comparing the difference with zero, rather than the two times directly, stays correct if
      // nanoTime wraps.
      if (budget.remaining < 0 || System.nanoTime() - budget.deadline >= 0) {
        throw new IllegalStateException("Tool calculation timed out.");
      }
    }
  };

  private static final class Budget {
    /**
     * Fixed when the Budget is created at the start of each call, giving every run 6 seconds and
     * 20 million instructions.
     */
    final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
    int remaining = 20_000_000;
  }

  private final android.content.Context application;

  NativeToolEngine(android.content.Context context) {
    application = context.getApplicationContext();
  }

  JSONObject run(String toolId, JSONObject input) throws JSONException {
    if (toolId == null) throw new IllegalArgumentException("这个工具暂不可用。");
    // For example, "legacy:unit-convert" becomes "unit-convert", which must still match the id
    // pattern.
    if (toolId.startsWith("legacy:")) {
      toolId = toolId.substring("legacy:".length());
    }
    if (!toolId.matches("[a-z][a-z0-9-]{0,31}")) throw new IllegalArgumentException("这个工具暂不可用。");
    if (input != null) validateInput(input, 0);
    // The 8192-char check covers the whole serialized object, so many short fields can still
    // exceed it.
    String inputJson = input == null ? "{}" : input.toString();
    if (inputJson == null || inputJson.length() > INPUT_LIMIT) {
      throw new IllegalArgumentException("填写的内容太长，请缩短后再试。");
    }
    String tool = toolId;
    // Masking turns the signed int into 0..4294967295 before it is passed as a decimal string.
    String entropy = Long.toString(RANDOM.nextInt() & 0xffffffffL);
    String responseJson = FACTORY.call(context -> {
      Script script = bundle(context);
      context.putThreadLocal(BUDGET, new Budget());
      try {
        // A new scope per call keeps globals set by one run out of the next.
        ScriptableObject scope = context.initSafeStandardObjects();
        script.exec(context, scope);
        Object bundle = ScriptableObject.getProperty(scope, "WuvenToolBundle");
        if (!(bundle instanceof Scriptable)) throw new IllegalStateException("Missing tool bundle.");
        Object runner = ScriptableObject.getProperty((Scriptable) bundle, "runJson");
        if (!(runner instanceof Function)) throw new IllegalStateException("Missing tool entry point.");
        Object output = ((Function) runner).call(context, scope, (Scriptable) bundle,
            new Object[] { tool, inputJson, entropy });
        if (!(output instanceof CharSequence) || ((CharSequence) output).length() > OUTPUT_LIMIT) {
          throw new IllegalStateException("Invalid tool output.");
        }
        return output.toString();
      } finally {
        // Runs even when the script throws, so a later call on this thread never inherits a spent
        // budget.
        context.removeThreadLocal(BUDGET);
      }
    });
    JSONObject response = new JSONObject(responseJson);
    // If success is missing or false, the script's error text is thrown, or a default message when
    // none is given.
    if (!response.optBoolean("success")) {
      throw new IllegalArgumentException(response.optString("error", "请检查后重试。"));
    }
    return response.getJSONObject("result");
  }

  /**
   * Top level is depth 0, and nesting past 8 is rejected. Objects may hold 32 keys of up to 64
   * chars each, and arrays 64 entries; numbers, booleans and nulls always pass.
   */
  private static void validateInput(Object value, int depth) {
    if (depth > 8) throw new IllegalArgumentException("填写的内容层级太多。");
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      if (object.length() > 32) throw new IllegalArgumentException("填写的项目太多。");
      for (Iterator<String> keys = object.keys(); keys.hasNext();) {
        String key = keys.next();
        if (key.length() > 64) throw new IllegalArgumentException("填写的项目格式不正确。");
        validateInput(object.opt(key), depth + 1);
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      if (array.length() > 64) throw new IllegalArgumentException("填写的项目太多。");
      for (int index = 0; index < array.length(); index++) validateInput(array.opt(index), depth + 1);
    } else if (value instanceof String && ((String) value).length() > INPUT_LIMIT) {
      throw new IllegalArgumentException("填写的内容太长，请缩短后再试。");
    }
  }

  /**
   * The volatile read is the fast path, and the recheck under the class lock lets only one thread
   * read and compile the asset.
   */
  private Script bundle(Context context) {
    Script cached = compiled;
    if (cached != null) return cached;
    synchronized (NativeToolEngine.class) {
      if (compiled != null) return compiled;
      try (InputStream input = application.getAssets().open("tool-engine.js");
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1;) {
          // Checked before writing, so the buffer never holds more than 6 MiB.
          if (output.size() + read > BUNDLE_LIMIT) throw new IOException("Tool bundle exceeds size limit.");
          output.write(buffer, 0, read);
        }
        compiled = context.compileString(new String(output.toByteArray(), StandardCharsets.UTF_8),
            "tool-engine.js", 1, null);
        return compiled;
      } catch (IOException exception) {
        // On any read failure, including the size limit, compiled stays null and the next call
        // tries again.
        throw new IllegalStateException("Could not load the tool bundle.", exception);
      }
    }
  }
}
