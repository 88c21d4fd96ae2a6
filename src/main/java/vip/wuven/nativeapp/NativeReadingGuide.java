/*
 * Builds the guided-question part of a screen: a topic rail and question box that suggest at most
 * two reading projects, a per-project note on why it fits, a follow-up chat entry and a link to
 * resume a delivered report. assist writes the static question and REASONS state on every edit.
 * reason and follow read that state later, so they only show something after assist has run in the
 * same process. Suggestions come from matches, which combines topic regexes from the task with
 * project names found in the typed text, after available filters by location. Text is localized
 * from three-element arrays or locale-keyed objects through translated and localized.
 */
package vip.wuven.nativeapp;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReadingGuide {
    private static final String ORDERS = "/api/wuwu-projects/orders";
    private static final int QUESTION_LIMIT = 500;
    /**
     * Trimmed text of the last edit in assist's box, shared by all instances because it is static.
     * follow prefills from it and draft reads it; each assist call resets it to empty.
     */
    private static String question = "";
    /**
     * Maps project id to the reason text of the matches currently shown. It is rebuilt on every
     * update and read by reason.
     */
    private static final Map<String, String> REASONS = new HashMap<>();
    /**
     * Cache of compiled topic regexes keyed by their source. A source that fails to compile is
     * stored as null, so it is tried only once. Access is guarded by synchronizing on the map.
     */
    private static final Map<String, Pattern> PATTERNS = new HashMap<>();
    private final NativeActivity activity;

    private final NativeLibraryArt art;

    NativeReadingGuide(NativeActivity activity) {
        this.activity = activity;
        art = new NativeLibraryArt(activity);
    }

    /**
     * Adds an empty column first, then fetches the user and their orders asynchronously. Any
     * non-200 status, missing user id or missing array leaves the column empty, and error
     * callbacks do nothing. A null keepId accepts orders of any project.
     */
    void resume(LinearLayout container, String keepId) {
        LinearLayout body = activity.column();
        art.add(container, body, 0, 0);
        activity.get("/api/me", value -> {
            String userId = word(value.optJSONObject("user"), "userId");
            if (value.optInt("_httpStatus") != 200 || userId.isEmpty()) return;
            activity.memberRequest(userId, "GET", ORDERS, null, orders -> {
                JSONArray array = orders.optJSONArray("orders");
                if (orders.optInt("_httpStatus") != 200 || array == null) return;
                for (int index = 0; index < array.length(); index++) {
                    JSONObject order = array.optJSONObject(index);
                    JSONObject report = order == null ? null : order.optJSONObject("report");
                    String id = word(order, "id");
                    // An id passes only as "wp_" followed by exactly 40 lowercase hex digits;
                    // uppercase hex or another length is skipped.
                    if (report == null || !id.matches("wp_[a-f0-9]{40}")
                            || (keepId != null && !keepId.equals(word(order, "projectId")))) continue;
                    // The report's title wins, and the order's projectTitle is the fallback; an
                    // order with neither is skipped.
                    String title = or(word(report, "title"), word(order, "projectTitle"));
                    if (title.isEmpty()) continue;
                    body.removeAllViews();
                    // The return ends the scan, so only the first qualifying order in the server's
                    // order gets a link.
                    art.link(body, t("继续解读", "繼續解讀", "Continue reading") + " · " + title,
                            () -> new NativeDeliveredReading(activity, 1).openReport(userId, id, title)); return;
                }
            }, ignored -> {});
        }, ignored -> {});
    }

    /**
     * Builds the topic chips, the question box and two result areas, then wires update to both
     * chip taps and text edits. locationId is read on each update, so a changed location takes
     * effect on the next edit.
     */
    void assist(LinearLayout container, JSONObject task, Supplier<String> locationId) {
        question = "";
        REASONS.clear();
        List<JSONObject> projects = rows(task, "projects"), topics = rows(task, "guideTopics");
        // A one-element array lets the lambdas below change the selected topic.
        JSONObject[] currentTopic = new JSONObject[1];
        art.add(container, art.title(t("我关心的方向", "我關心的方向", "Topics on my mind"), 16), 4, 6);
        // With no guideTopics there is no rail, and the chip loop below is skipped.
        LinearLayout rail = topics.isEmpty() ? null : art.rail(container);
        EditText questionInput = activity.input(container, questionHint(null),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        questionInput.setMinLines(2); questionInput.setMaxLines(5);
        questionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(QUESTION_LIMIT) });
        LinearLayout matchesLayout = activity.column();
        art.add(container, matchesLayout, 0, 0);
        LinearLayout hintLayout = activity.column();
        art.add(container, hintLayout, 0, 0);
        // Reads the box, stores the trimmed text in question and recomputes matches. It then
        // clears and rebuilds REASONS, the cards and the compare action, so repeated runs never
        // duplicate views.
        Runnable update = () -> {
            String typed = questionInput.getText().toString(); question = typed.trim();
            List<Match> matches = matches(available(projects, locationId == null ? "" : locationId.get()),
                    typed, currentTopic[0], topics);
            REASONS.clear();
            matchesLayout.removeAllViews();
            hintLayout.removeAllViews();
            for (Match match : matches) {
                REASONS.put(match.id, match.reason);
                activity.card(matchesLayout, match.title, match.reason,
                        () -> new NativeLibrary(activity).reading(match.id));
            }
            // The compare action appears only when there is at least one match, and opens the chat
            // with a guide draft that lists them.
            if (!matches.isEmpty()) art.add(hintLayout, art.lineAction(t("比较推荐解读", "比較推薦解讀", "Compare readings with Wuwu") + "  ›",
                    13, NativeLibraryArt.GOLD, () -> activity.openAi(draft(true, matches, currentTopic[0]))), 2, 0);
        };
        if (rail != null) for (JSONObject topic : topics) {
            String label = translated(topic.optJSONArray("label")); if (label.isEmpty()) continue;
            TextView chip = art.shelfFilter(label, false, () -> {
                // Tapping the selected chip again clears the topic; tapping another switches to
                // it. The identity check against each chip's tag leaves only the chosen topic's
                // chip selected.
                currentTopic[0] = currentTopic[0] == topic ? null : topic;
                for (int index = 0; index < rail.getChildCount(); index++) {
                    View child = rail.getChildAt(index); child.setSelected(currentTopic[0] != null && child.getTag() == currentTopic[0]);
                }
                questionInput.setHint(questionHint(currentTopic[0])); update.run();
            });
            // The tag is the topic object itself, which the == check on tap relies on.
            chip.setTag(topic);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(43));
            // The start margin is added only between chips, not before the first one.
            if (rail.getChildCount() > 0) params.setMarginStart(activity.dp(5));
            rail.addView(chip, params);
        }
        questionInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // update runs on every change to the text.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        art.add(container, art.lineAction(t("先和梧梧聊", "先和梧梧聊", "Talk with Wuwu") + "  ›",
                13, NativeLibraryArt.GOLD, () -> activity.openAi(draft(false, new ArrayList<>(), currentTopic[0]))), 2, 0);
        art.add(container, art.note(t("到梧梧的对话里确认后发送。", "到梧梧的對話裡確認後傳送。",
                "Review and send your message in your chat with Wuwu."), 12), 0, 4);
        // The first run fills the results before the user types anything.
        update.run();
    }

    /**
     * Shows the section only when REASONS has non-empty text for this project's id, that is, when
     * the project was among the last matches shown by assist.
     */
    void reason(LinearLayout container, JSONObject project) {
        String text = REASONS.get(word(project, "id"));
        if (text == null || text.isEmpty()) return;
        activity.section(container, t("适合这个问题的原因", "適合這個問題的原因", "Why this suits your question"));
        TextView note = art.note(text, 13); note.setLineSpacing(activity.dp(3), 1f);
        art.add(container, note, 0, 8);
    }

    /**
     * The box is prefilled from the last question typed in assist. When opened, the typed text is
     * used, or else the task's editorial question, and null is passed when both are empty. A
     * partner id routes to companion, otherwise to openAi. A resume link restricted to this task's
     * id follows.
     */
    void follow(LinearLayout container, JSONObject task, JSONObject partner) {
        EditText input = activity.input(container, questionHint(null),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2); input.setMaxLines(5); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(QUESTION_LIMIT) });
        if (!question.isEmpty()) input.setText(question);
        String partnerId = word(partner, "id");
        Runnable open = () -> {
            String current = input.getText().toString().trim(); if (current.isEmpty()) current = storyQuestion(task);
            if (!partnerId.isEmpty()) activity.companion(partnerId, current.isEmpty() ? null : current);
            else activity.openAi(current.isEmpty() ? null : current);
        };
        activity.quietAction(container, partnerId.isEmpty()
                ? t("先和梧梧聊", "先和梧梧聊", "Talk with Wuwu")
                : t("和伙伴聊聊", "和夥伴聊聊", "Chat with this partner"), open);
        resume(container, word(task, "id"));
    }

    /**
     * With guide true, the draft is the question (or the topic label when the question is empty),
     * a fixed prompt, then "title · summary" per match, joined by blank lines. For example, an
     * empty question, label "Career" and two matches give four blocks. With guide false, the draft
     * is the typed text, else a prompt built around the label, else a generic prompt.
     */
    private String draft(boolean guide, List<Match> matches, JSONObject topic) {
        String typed = question, label = topic == null ? "" : translated(topic.optJSONArray("label"));
        if (guide) {
            List<String> lines = new ArrayList<>();
            if (typed.isEmpty()) typed = label;
            if (!typed.isEmpty()) lines.add(typed);
            lines.add(t("梧梧，就我关心的这件事，你会怎样从下面的解读里选？请说说哪种方法更合适、为什么，还需要我提供什么资料。",
                    "梧梧，就我關心的這件事，你會怎樣從下面的解讀裡選？請說說哪種方法更合適、為什麼，還需要我提供哪些資料。",
                    "Wuwu, which of these readings would you choose for my question? Explain why the method fits and what details I would need."));
            for (Match match : matches) lines.add(match.title + " · " + match.summary);
            return String.join("\n\n", lines);
        }
        if (!typed.isEmpty()) return typed;
        if (!label.isEmpty()) return t("梧梧，我想聊聊「" + label + "」，你可以帮我把问题问得更具体一些吗？",
                "梧梧，我想聊聊「" + label + "」，你可以幫我把問題問得更具體一些嗎？", "Wuwu, I would like to explore " + label.toLowerCase(Locale.ROOT) + ". Could you help me narrow down my question?");
        return t("梧梧，我有件事想问，可以先帮我一起理清该怎么问吗？",
                "梧梧，我有件事想問，可以先幫我一起理清該怎麼問嗎？", "Wuwu, could you help me put what is on my mind into a question?");
    }

    /**
     * The title falls back to the project id when no localized name exists.
     */
    private final class Match {
        final String id, title, summary, reason;
        Match(JSONObject project, String reason, String summary) {
            this.id = word(project, "id");
            this.title = or(localized(project.optJSONObject("name")), id);
            this.reason = reason; this.summary = summary;
        }
    }

    /**
     * The result starts with a project named in the typed text, then the chosen topic's methods in
     * order. Ids absent from projects or already present are skipped, and the list is cut to two.
     * For example, text naming B with methods [A, B, C] yields B, A.
     */
    private List<Match> matches(List<JSONObject> projects, String rawQuestion, JSONObject topic, List<JSONObject> topics) {
        String typed = rawQuestion.trim().toLowerCase(Locale.ROOT);
        // Without a chosen topic, the first topic whose pattern fits the typed text supplies the methods
        JSONObject chosen = topic;
        // An explicitly chosen topic skips both text-based steps below.
        if (topic == null && !typed.isEmpty()) for (JSONObject candidate : topics) {
            Pattern pattern = pattern(word(candidate, "matches")); if (pattern != null && pattern.matcher(typed).find()) { chosen = candidate; break; }
        }
        List<Match> matches = new ArrayList<>();
        // Only the first project named in the typed text is taken
        if (topic == null && !typed.isEmpty()) for (JSONObject project : projects) {
            JSONObject names = project.optJSONObject("name"); boolean match = false;
            for (String language : new String[] { "zh-CN", "zh-TW", "en" }) {
                // Names in all three languages are lowercased and checked as substrings, and a hit
                // in any of them counts.
                String name = word(names, language).toLowerCase(Locale.ROOT); if (!name.isEmpty() && typed.contains(name)) match = true;
            }
            // A project found by name uses its summary as both its reason and its summary.
            if (match) { String summary = localized(project.optJSONObject("summary")); matches.add(new Match(project, summary, summary)); break; }
        }
        JSONArray recommendations = chosen == null ? null : chosen.optJSONArray("methods");
        for (int index = 0; recommendations != null && index < recommendations.length(); index++) {
            JSONObject recommendation = recommendations.optJSONObject(index), project = null; String id = word(recommendation, "id");
            for (JSONObject candidate : projects) if (word(candidate, "id").equals(id)) { project = candidate; break; }
            boolean duplicate = false; for (Match match : matches) duplicate |= match.id.equals(id);
            if (project == null || duplicate) continue;
            matches.add(new Match(project, translated(recommendation.optJSONArray("reason")), localized(project.optJSONObject("summary"))));
        }
        // The sublist is copied, so the returned list does not depend on the larger one.
        return matches.size() > 2 ? new ArrayList<>(matches.subList(0, 2)) : matches;
    }

    /**
     * A null or empty location returns the same list unchanged. Otherwise only projects whose
     * hostId equals it are kept.
     */
    private static List<JSONObject> available(List<JSONObject> projects, String locationId) {
        if (locationId == null || locationId.isEmpty()) return projects;
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject project : projects) if (locationId.equals(word(project, "hostId"))) result.add(project);
        return result;
    }

    /**
     * Patterns are compiled case-insensitively with Unicode case folding, matching the lowercased
     * text they are run against.
     */
    private static Pattern pattern(String source) {
        if (source.isEmpty()) return null;
        synchronized (PATTERNS) {
            if (PATTERNS.containsKey(source)) return PATTERNS.get(source);
            Pattern result = null;
            try { result = Pattern.compile(source, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE); }
            catch (PatternSyntaxException ignored) {}
            PATTERNS.put(source, result);
            return result;
        }
    }

    /**
     * When the topic has no question text, the generic hint is used.
     */
    private String questionHint(JSONObject topic) {
        String hint = topic == null ? "" : translated(topic.optJSONArray("question"));
        return hint.isEmpty() ? t("你的问题", "你的問題", "Your question") : hint;
    }

    /**
     * Picks the editorial entry for the current locale, falls back to zh-CN, and gives an empty
     * string when neither has a question.
     */
    private String storyQuestion(JSONObject task) {
        JSONObject story = task.optJSONObject("editorial");
        JSONObject selected = story == null ? null : story.optJSONObject(activity.locale());
        if (selected == null && story != null) selected = story.optJSONObject("zh-CN");
        return word(selected, "question");
    }
    private String translated(JSONArray values) {
        if (values == null) return "";
        // Index 2 is used for en, 1 for zh-TW and 0 otherwise. An empty entry falls back to index
        // 0, so ["a", "", ""] gives "a" in English.
        String value = values.optString("en".equals(activity.locale()) ? 2 : "zh-TW".equals(activity.locale()) ? 1 : 0);
        return value.isEmpty() ? values.optString(0) : value;
    }
    private String localized(JSONObject values) {
        // The current locale's value is used, with zh-CN as the fallback.
        return or(word(values, activity.locale()), word(values, "zh-CN"));
    }
    private static List<JSONObject> rows(JSONObject root, String key) {
        List<JSONObject> values = new ArrayList<>(); JSONArray array = root == null ? null : root.optJSONArray(key);
        // Non-object entries are skipped, and a null root or missing key gives an empty list.
        for (int index = 0; array != null && index < array.length(); index++) { JSONObject value = array.optJSONObject(index); if (value != null) values.add(value); }
        return values;
    }
    private static String word(JSONObject object, String key) {
        // Non-string values such as numbers give an empty string; strings are trimmed.
        Object value = object == null ? null : object.opt(key); return value instanceof String ? ((String) value).trim() : "";
    }
    private static String or(String value, String fallback) { return value.isEmpty() ? fallback : value; }
    private String t(String simplified, String traditional, String english) { return activity.t(simplified, traditional, english); }
}
