/*
 * Adds a save button, a hidden "view records" link and a "talk" button under a tool result, then
 * stores that result as a member record. A save first asks `/api/me` for the user, then posts a
 * reshaped copy of the result to `/api/experiences`. The `saved` and `signInRequired` flags make
 * later taps do nothing or open sign-in. `attach` must run before any save, because it sets the
 * views that `save` and `failed` use.
 */
package vip.wuven.nativeapp;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioRecords {
    private final NativeToolStudio studio;
    private Button save;
    private TextView records;
    private TextView status;
    /**
     * Becomes true only after the server replies with a record; from then on every tap returns at
     * once.
     */
    private boolean saved;
    /**
     * Set when `/api/me` returns no user id with a status below 500, so the next tap resets the
     * label and opens sign-in instead of checking again.
     */
    private boolean signInRequired;

    NativeToolStudioRecords(NativeToolStudio studio) {
        this.studio = studio;
    }

    void attach(LinearLayout canvas, String toolId, JSONObject result) {
        status = studio.status(canvas);
        save = studio.button(canvas, studio.tr("保存这次探索", "儲存這次探索",
                "Save this exploration"), false, () -> save(toolId, result));
        records = studio.app.label(studio.tr("查看记录", "查看紀錄", "View records") + "  ›",
                14, NativeToolStudio.GOLD, true);
        records.setGravity(Gravity.CENTER_VERTICAL);
        records.setMinHeight(studio.app.dp(44));
        records.setFocusable(true);
        records.setOnClickListener(view -> studio.app.openExperiences());
        // Stays hidden until a save succeeds.
        records.setVisibility(View.GONE);
        studio.add(canvas, records, 0, 0);
        studio.button(canvas, studio.tr("和老师聊聊", "和老師聊聊", "Talk with a practitioner"),
                false, () -> studio.app.select(2));
    }

    private void save(String toolId, JSONObject result) {
        if (saved) {
            return;
        }
        if (signInRequired) {
            signInRequired = false;
            save.setText(studio.tr("保存这次探索", "儲存這次探索", "Save this exploration"));
            studio.app.openHomeSignIn();
            return;
        }
        // Disabled while requests run so a second tap cannot start another save; only the sign-in
        // branch and `failed()` enable it again.
        save.setEnabled(false);
        studio.message(status, studio.tr("正在核对登录状态…", "正在核對登入狀態…",
                "Checking your sign-in…"));
        studio.app.get("/api/me", response -> {
            // The reply can arrive after the screen has closed, so detached views are left alone.
            if (!save.isAttachedToWindow()) {
                return;
            }
            JSONObject user = response.optJSONObject("user");
            String userId =
                    user == null ? "" : user.optString("userId");
            if (userId.isEmpty()) {
                // A missing status counts as 200, so a reply with neither user nor status is
                // treated as signed out. For example, 503 goes to `failed()`, while 401 shows the
                // sign-in prompt.
                int code = response.optInt("_httpStatus", 200);
                if (code >= 500) {
                    failed();
                    return;
                }
                signInRequired = true;
                save.setEnabled(true);
                save.setText(studio.tr("登录后保存", "登入後儲存", "Sign in to save"));
                studio.message(status, studio.tr("登录后可以在我的空间保存这次结果。",
                        "登入後可以在我的空間儲存這次結果。",
                        "Sign in to keep this result in My Space."));
                return;
            }
            JSONObject values = result.optJSONObject("values");
            JSONObject copiedResult = new JSONObject();
            // Only these four keys are copied, and only when present; absent keys are left out
            // rather than written as empty.
            for (String key : new String[]{"title", "summary", "note", "values"}) {
                if (result.has(key)) {
                    NativeToolStudio.set(copiedResult, key, result.opt(key));
                }
            }
            JSONArray sections = result.optJSONArray("sections");
            JSONArray copiedSections = new JSONArray();
            if (sections != null) {
                // Entries that are not objects are skipped. Each kept section gets a title and a
                // body (empty strings when missing), plus items only if they form an array.
                // `sections` is always written, as an empty array when the result has none.
                for (int at = 0; at < sections.length(); at++) {
                    JSONObject source = sections.optJSONObject(at);
                    if (source == null) {
                        continue;
                    }
                    JSONObject saved =
                            NativeToolStudio.json("title", source.optString("title"));
                    NativeToolStudio.set(saved, "body", source.optString("body"));
                    if (source.optJSONArray("items") != null) {
                        NativeToolStudio.set(saved, "items", source.optJSONArray("items"));
                    }
                    copiedSections.put(saved);
                }
            }
            NativeToolStudio.set(copiedResult, "sections", copiedSections);
            // `values` ends up in two places: at the payload's top level and inside the copied
            // result.
            JSONObject payload = NativeToolStudio.json("toolId", toolId);
            NativeToolStudio.set(payload, "values", values);
            NativeToolStudio.set(payload, "result", copiedResult);
            JSONObject request = NativeToolStudio.json("kind", "legacy");
            NativeToolStudio.set(request, "title", result.optString("title"));
            NativeToolStudio.set(request, "summary", result.optString("summary"));
            NativeToolStudio.set(request, "payload", payload);
            studio.app.memberRequest(userId, "POST", "/api/experiences", request, response1 -> {
                if (!save.isAttachedToWindow()) {
                    return;
                }
                // Success is judged only by a record object in the reply; any other body counts as
                // a failure.
                if (response1.optJSONObject("record") == null) {
                    failed();
                    return;
                }
                saved = true;
                studio.message(status, studio.tr("已保存到我的空间。", "已儲存到我的空間。",
                        "Saved to My Space."));
                save.setText("✓  " + studio.tr("已保存", "已儲存", "Saved"));
                records.setVisibility(View.VISIBLE);
            }, error -> failed());
        }, error -> failed());
    }

    /**
     * Leaves `saved` false and enables the button again so the user can retry; the message asks
     * them to check My Space rather than saying nothing was stored.
     */
    private void failed() {
        if (!save.isAttachedToWindow()) {
            return;
        }
        save.setEnabled(true);
        studio.message(status, studio.tr("这次保存未能确认，请到我的空间核对。",
                "這次儲存未能確認，請到我的空間核對。",
                "Saving could not be confirmed. Check My Space for this reading."));
    }
}
