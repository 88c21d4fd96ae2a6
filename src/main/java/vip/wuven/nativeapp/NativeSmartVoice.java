/*
 * Adds a microphone button that fills the composer with speech-recognition text, and reads a
 * message aloud through text-to-speech. attach builds the instance and places the button; a tap
 * checks calls, recording and permission, then starts the recognizer. Partial and final results
 * rewrite the box as the text saved at start plus the newest hypothesis. A 250 ms watchdog ends
 * listening after a silence or a time cap. read turns markdown into plain sentence-sized pieces
 * and queues them on a lazily created engine, and release tears both engines down.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Optional dictation into the composer and read-aloud for messages. It never sends by itself. */
final class NativeSmartVoice {
    /**
     * SILENCE is the quiet gap in milliseconds after the last non-empty result, and LONGEST caps a
     * whole dictation session; the watchdog enforces both even if the recognizer ignores its
     * silence extras.
     */
    private static final long SILENCE = 1500, LONGEST = 30000;
    /**
     * Character budget per spoken utterance, used by pieces.
     */
    private static final int PIECE = 220;
    private final NativeActivity app;
    private final EditText input;
    private final Mic mic;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private TextToSpeech speech;
    /**
     * speechReady turns true only once the engine's init callback reports success; until then read
     * leaves its queue in pending.
     */
    private boolean listening, speechReady;
    /**
     * Composer text captured when listening starts; every hypothesis is merged onto this, so
     * successive partials replace each other instead of piling up.
     */
    private String base = "";
    /**
     * heardAt of 0 means nothing heard yet, which keeps the silence timeout off until the first
     * words arrive.
     */
    private long startedAt, heardAt;
    /**
     * Id of the message being read, or -1 for none; speak refuses to run while it is negative.
     */
    private int readingId = -1;
    private List<String> pending;

    private NativeSmartVoice(NativeActivity app, EditText input) { this.app = app; this.input = input; this.mic = new Mic(app); mic.setOnClickListener(v -> { if (listening) stopListening(); else startListening(); }); paintMic(); }

    /**
     * The button is inserted only when recognition is available. The index is clamped to the child
     * count; with no explicit position it goes right after the input, so an input at index 2 gives
     * 3.
     */
    static NativeSmartVoice attach(NativeActivity app, LinearLayout box, EditText input, Integer mic) { NativeSmartVoice v = new NativeSmartVoice(app, input); if (SpeechRecognizer.isRecognitionAvailable(app)) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(app.dp(36), app.dp(36)); p.setMargins(0, app.dp(5), 0, app.dp(5)); int index = mic != null ? mic : box.indexOfChild(input) + 1; box.addView(v.mic, Math.max(0, Math.min(index, box.getChildCount())), p); } return v; }
    static String readCaption(NativeActivity app, boolean active) { return app.t(active ? "停止朗读" : "朗读", active ? "停止朗讀" : "朗讀", active ? "Stop reading" : "Read aloud"); }
    boolean reading(int stableId) { return readingId == stableId; }

    private void startListening() {
        AudioManager audio = (AudioManager) app.getSystemService(NativeActivity.AUDIO_SERVICE);
        // Dictation is refused while the phone is in a call or communication mode, or while the
        // app's own recorder is running.
        if (audio != null && (audio.getMode() == AudioManager.MODE_IN_CALL || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) || app.voiceRecorder() != null && app.voiceRecorder().isRecording()) { notice(app.t("通话或录音进行中，暂时不能语音输入。", "通話或錄音進行中，暫時無法語音輸入。", "Dictation is unavailable during a call or recording."), false); return; }
        // Reading stops first so speech output and the microphone do not overlap. The box is
        // checked again after the async permission result because it may have left the window
        // meanwhile.
        stopReading(); app.requestMicrophone(granted -> { if (!granted) { notice(app.t("语音输入需要麦克风和语音识别权限。", "語音輸入需要麥克風和語音辨識權限。", "Dictation needs microphone and speech recognition access."), true); return; } if (!input.isAttachedToWindow()) return; begin(); });
    }

    private void begin() {
        // The recognizer is created once and reused; if creation throws, it stays null and the tap
        // does nothing.
        try { if (recognizer == null) { recognizer = SpeechRecognizer.createSpeechRecognizer(app); recognizer.setRecognitionListener(new Listener()); } } catch (RuntimeException ignored) { recognizer = null; return; }
        String language = locale(app.locale()); Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language); i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); i.putExtra("calling_package", app.getPackageName()); i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", SILENCE); i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", SILENCE);
        base = input.getText().toString(); startedAt = SystemClock.elapsedRealtime(); heardAt = 0; listening = true; paintMic();
        try { recognizer.startListening(i); } catch (RuntimeException e) { listening = false; paintMic(); return; }
        // Any earlier watchdog is cleared so only one 250 ms poll loop runs.
        main.removeCallbacks(watch); main.postDelayed(watch, 250);
    }
    private final Runnable watch = this::watch;
    /**
     * Reschedules itself until listening goes false or a limit hits. For example, words last heard
     * at 10,000 ms stop the session at the first poll at or after 11,500 ms.
     */
    private void watch() { if (!listening) return; long now = SystemClock.elapsedRealtime(); if (now - startedAt >= LONGEST || (heardAt > 0 && now - heardAt >= SILENCE)) { stopListening(); return; } main.postDelayed(watch, 250); }
    /**
     * State is cleared even when the recognizer call throws or was never made. A final onResults
     * may still arrive afterwards.
     */
    void stopListening() { main.removeCallbacks(watch); if (recognizer != null && listening) try { recognizer.stopListening(); } catch (RuntimeException ignored) {} listening = false; paintMic(); }
    /**
     * Only the top hypothesis is used, and empty or blank results are ignored so they neither
     * clear the box nor refresh heardAt.
     */
    private void heard(Bundle result) { List<String> hits = result == null ? null : result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if (hits == null || hits.isEmpty() || hits.get(0) == null || hits.get(0).trim().isEmpty()) return; heardAt = SystemClock.elapsedRealtime(); String next = merge(base, hits.get(0), 1500); input.setText(next); input.setSelection(input.getText().length()); }
    /**
     * With settings true, an extra button opens this app's details screen; a failure to launch it
     * is swallowed.
     */
    private void notice(String text, boolean settings) { AlertDialog.Builder b = new AlertDialog.Builder(app).setMessage(text).setNegativeButton(app.t("好", "好", "OK"), null); if (settings) b.setPositiveButton(app.t("去设置", "前往設定", "Open Settings"), (d, w) -> { try { app.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()))); } catch (RuntimeException ignored) {} }); b.show(); }
    /**
     * The Mic view's listening flag picks its stroke colour. The background is the accent at 0.9
     * alpha while listening and colour 0 otherwise.
     */
    private void paintMic() { mic.listening = listening; mic.setContentDescription(listening ? app.t("停止语音输入", "停止語音輸入", "Stop dictating") : app.t("语音输入", "語音輸入", "Dictate")); mic.setTooltipText(listening ? app.t("正在听", "正在聽", "Listening") : app.t("说的话会填进输入框，不会自动发送", "說的話會填進輸入框，不會自動送出", "Your words fill the box; nothing is sent until you send it")); GradientDrawable background = new GradientDrawable(); background.setShape(GradientDrawable.OVAL); background.setColor(listening ? NativeTheme.alpha(app.theme().accent, 0.9) : 0); mic.setBackground(background); mic.invalidate(); }

    /**
     * A second call with the same id works as a stop toggle. The engine is built on first use and
     * its init result is posted to the main thread. If it is still initialising, pending waits for
     * that callback to call speak. Progress callbacks arrive off the main thread, so clearing
     * readingId is posted. Only the utterance tagged ":last", or any error, ends the reading.
     */
    void read(int stableId, String markdown) { if (readingId == stableId) { stopReading(); return; } stopListening(); List<String> queue = pieces(markdown, PIECE); if (queue.isEmpty()) return; readingId = stableId; pending = queue; if (speech == null) { speech = new TextToSpeech(app, status -> main.post(() -> { speechReady = status == TextToSpeech.SUCCESS; if (speechReady) speak(); else { readingId = -1; pending = null; if (speech != null) speech.shutdown(); speech = null; } })); speech.setOnUtteranceProgressListener(new UtteranceProgressListener() { public void onStart(String id) {} public void onDone(String id) { if (id.endsWith(":last")) main.post(() -> readingId = -1); } public void onError(String id) { main.post(() -> readingId = -1); } }); } else if (speechReady) speak(); }
    /**
     * Ids take the form "<readingId>:<index>", with ":last" added to the final piece. The first
     * piece flushes anything still queued and the rest are appended. pending is then cleared so a
     * later init callback cannot queue it twice.
     */
    private void speak() { if (speech == null || pending == null || readingId < 0) return; speech.setLanguage(Locale.forLanguageTag(locale(app.locale()))); speech.setSpeechRate(0.92f); speech.stop(); for (int i = 0; i < pending.size(); i++) speech.speak(pending.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, readingId + ":" + i + (i == pending.size() - 1 ? ":last" : "")); pending = null; }
    void stopReading() { readingId = -1; pending = null; if (speech != null) speech.stop(); }
    /**
     * Clearing every queued message also drops posted init and progress callbacks, so none run
     * after teardown.
     */
    void release() { stopListening(); stopReading(); if (recognizer != null) try { recognizer.destroy(); } catch (RuntimeException ignored) {} recognizer = null; if (speech != null) { speech.shutdown(); speech = null; } main.removeCallbacksAndMessages(null); }

    /**
     * Any other value, including null, falls back to "zh-CN".
     */
    static String locale(String language) { switch (language == null ? "" : language) { case "zh-TW": return "zh-TW"; case "en": return "en-US"; default: return "zh-CN"; } }
    /**
     * An empty hypothesis keeps base as it is, and a blank base is dropped. Otherwise trailing
     * whitespace other than line breaks is cut and a single space is added, unless either side is
     * wide or base ends in a newline. For example, "Hello  " plus " world" gives "Hello world". The
     * result is capped by NativePetCopy.limit.
     */
    static String merge(String base, String hypothesis, int limit) { String space = hypothesis == null ? "" : hypothesis.trim(); if (space.isEmpty()) return NativePetCopy.limit(base, limit); if (base.trim().isEmpty()) return NativePetCopy.limit(space, limit); String left = base.replaceAll("[^\\S\\n]+$", ""), glue = (!left.isEmpty() && (wide(left.codePointBefore(left.length())) || left.endsWith("\n"))) || wide(space.codePointAt(0)) ? "" : " "; return NativePetCopy.limit(left + glue + space, limit); }
    /**
     * Characters in these ranges are joined without a separating space, both by merge and by
     * pieces.
     */
    static boolean wide(int code) { return code >= 0x2E80 && code <= 0x9FFF || code >= 0xF900 && code <= 0xFAFF || code >= 0xFF00 && code <= 0xFFEF || code >= 0x3000 && code <= 0x303F || code >= 0x20000 && code <= 0x2FA1F; }

    /**
     * Order matters. Images come before links, whose pattern would otherwise leave a stray "!".
     * Line-start markers are removed before whitespace is collapsed. For example, "## **Hi**
     * [docs](x)" becomes "## **Hi** docs", then "**Hi** docs", then "Hi docs".
     */
    static String clean(String markdown) { String text = markdown == null ? "" : markdown; String[][] rules = { {"<[^>]+>", " "}, {"!\\[([^\\]]*)\\]\\([^)]*\\)", "$1"}, {"\\[([^\\]]+)\\]\\([^)]*\\)", "$1"}, {"(?i)\\b(?:https?://|www\\.)[^\\s)）]+", " "}, {"(?m)^\\s{0,3}#{1,6}\\s*", ""}, {"(?m)^\\s{0,3}>\\s?", ""}, {"(?m)^\\s*(?:[-*+•·]|\\d+[.)、])\\s+", ""}, {"(?m)^\\s*(?:-{3,}|\\*{3,}|_{3,})\\s*$", ""}, {"```[a-zA-Z]*", " "}, {"`", ""}, {"\\*{1,3}|_{2,3}|~~", ""}, {"[|#]", " "}, {"[ \\t　]+", " "}, {"\\s*\\n\\s*", "\n"} }; for (String[] rule : rules) text = Pattern.compile(rule[0]).matcher(text).replaceAll(rule[1]); return text.trim(); }
    /**
     * The text is cut after each boundary character, then chunks are packed up to limit. With
     * limit 10, "Ab. Cd. Efghijklmnop." packs "Ab." and "Cd." into "Ab. Cd."; the 13-character
     * chunk flushes that queue and is split into "Efghijklmn" and "op.". Blank or markup-only
     * input yields an empty list.
     */
    static List<String> pieces(String markdown, int limit) { String text = clean(markdown), boundary = "。！？；.!?;\n…"; ArrayList<String> out = new ArrayList<>(); if (text.isEmpty()) return out; ArrayList<String> chunks = new ArrayList<>(); StringBuilder chunk = new StringBuilder(); for (int i = 0; i < text.length(); i++) { char c = text.charAt(i); chunk.append(c); if (boundary.indexOf(c) >= 0) { String s = chunk.toString().trim(); if (!s.isEmpty()) chunks.add(s); chunk.setLength(0); } } String tail = chunk.toString().trim(); if (!tail.isEmpty()) chunks.add(tail); StringBuilder queue = new StringBuilder(); for (String item : chunks) { if (item.length() > limit) { if (queue.length() > 0) { out.add(queue.toString()); queue.setLength(0); } out.addAll(split(item, limit)); } else if (queue.length() + item.length() + 1 > limit) { if (queue.length() > 0) out.add(queue.toString()); queue.setLength(0); queue.append(item); } else { if (queue.length() > 0 && !wide(queue.codePointBefore(queue.length()))) queue.append(' '); queue.append(item); } } if (queue.length() > 0) out.add(queue.toString()); return out; }
    /**
     * The cut goes just after the last comma, enumeration mark, space or colon within the first
     * limit characters, or exactly at limit if there is none. Every cut is at least one character,
     * so the loop always advances.
     */
    private static List<String> split(String text, int limit) { ArrayList<String> out = new ArrayList<>(); while (text.length() > limit) { int at = -1; for (int i = limit - 1; i >= 0; i--) if ("，、, ：".indexOf(text.charAt(i)) >= 0) { at = i + 1; break; } if (at <= 0) at = limit; String part = text.substring(0, at).trim(); if (!part.isEmpty()) out.add(part); text = text.substring(at); } text = text.trim(); if (!text.isEmpty()) out.add(text); return out; }

    /**
     * A final result or any error ends the session and stops the watchdog; only a permission error
     * shows the dialog with the settings button.
     */
    private final class Listener implements RecognitionListener { public void onReadyForSpeech(Bundle p) {} public void onBeginningOfSpeech() {} public void onRmsChanged(float rmsdB) {} public void onBufferReceived(byte[] buffer) {} public void onEndOfSpeech() {} public void onEvent(int eventType, Bundle params) {} public void onPartialResults(Bundle results) { heard(results); } public void onResults(Bundle results) { heard(results); main.removeCallbacks(watch); listening = false; paintMic(); } public void onError(int error) { main.removeCallbacks(watch); listening = false; paintMic(); if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) notice(app.t("语音输入需要麦克风和语音识别权限。", "語音輸入需要麥克風和語音辨識權限。", "Dictation needs microphone and speech recognition access."), true); } }

    /**
     * The capsule, cradle arc and stem are laid out from the centre in density-scaled units. The
     * arc starts at 20° and sweeps 140°, which draws the lower curve under the capsule.
     */
    private static final class Mic extends View { private final NativeActivity app; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG); boolean listening; Mic(NativeActivity app) { super(app); this.app = app; pen.setStyle(Paint.Style.STROKE); pen.setStrokeCap(Paint.Cap.ROUND); setFocusable(true); setClickable(true); } @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float d = getResources().getDisplayMetrics().density, w = getWidth(), h = getHeight(); pen.setStrokeWidth(1.6f * d); pen.setColor(listening ? 0xFF16130E : app.theme().muted); float cx = w / 2, cy = h / 2 - 8 * d; canvas.drawRoundRect(new RectF(cx - 3.5f * d, cy, cx + 3.5f * d, cy + 11 * d), 3.5f * d, 3.5f * d, pen); canvas.drawArc(new RectF(cx - 6.5f * d, cy + 3 * d, cx + 6.5f * d, cy + 14.5f * d), 20, 140, false, pen); canvas.drawLine(cx, cy + 14.5f * d, cx, cy + 17 * d, pen); } }
}
