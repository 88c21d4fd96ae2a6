/*
 * Builds the detail page for one advisor's project and the controls on it. Opening a project first
 * loads the site presentation config, caching it in siteConfig, then renders a header, summary,
 * pricing, a scope note, a booking button, a chat button and a favorite toggle. Favorites are kept
 * as a string set per user id, stored under "guest" when the id is empty. Every toggle fetches
 * /api/me again and does nothing if the user id differs from the one the control was built with.
 * Static helpers pull advisor and consultation lists out of a catalog object. Knowledge articles
 * are looked up in the bundled localized copy before /api/catalog is fetched.
 */
package vip.wuven.nativeapp;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    private final NativeActivity a;
    private final NativeLibraryArt art;

    /**
     * Stays null until a /api/site-presentation response carries a "config" object, so each
     * opening fetches again until one does.
     */
    private JSONObject siteConfig;
    /**
     * When non-null, the "Meet" link builds the advisor page from this catalog's projects;
     * otherwise it opens the advisor by id.
     */
    private JSONObject advisorCatalog;
    /**
     * Adds nothing when the advisor has no id or /api/me fails. The label shows whether the
     * advisor was already saved for the user id seen when the control was built.
     */
    private void favoriteControl(LinearLayout parent, JSONObject advisor) {
        String advisorId = word(advisor, "id");
        if (advisorId.isEmpty()) return;
        get("/api/me", me -> {
            String userId = word(me.optJSONObject("user"), "userId");
            TextView favorite = art.lineAction(favoriteLabel(favoriteIds(userId).contains(advisorId)), 13,
                NativeLibraryArt.GOLD, () -> {});
            // /api/me is fetched again on every click, so a sign-in or sign-out after the control
            // was built cannot toggle another account's set. A changed id or a failed request
            // leaves the label unchanged.
            favorite.setOnClickListener(v -> get("/api/me", current -> {
                if (!userId.equals(word(current.optJSONObject("user"), "userId"))) return;
                favorite.setText(favoriteLabel(toggleFavorite(userId, advisor)));
            }, ignored -> {}));
            art.add(parent, favorite, 1, 5);
        }, ignored -> {});
    }

    /**
     * Set.add returns false when the id is already present, so one call both adds a missing id and
     * finds an existing one to remove. Example: ids {x} and advisor x means add fails, remove
     * leaves {}, and the method returns false and reports "unfavorite".
     */
    private boolean toggleFavorite(String userId, JSONObject advisor) {
        String advisorId = word(advisor, "id");
        Set<String> ids = favoriteIds(userId);
        if (!ids.add(advisorId)) ids.remove(advisorId);
        // A null or empty user id is stored under the "guest" key, so signed-out toggles share one
        // set.
        favorites().edit().putStringSet(userId == null || userId.isEmpty() ? "guest" : userId, ids).apply();
        boolean favorite = ids.contains(advisorId);
        // The event reports the state after the toggle, not the click itself.
        NativeAdvisorKit.interest(a, userId, favorite ? "favorite" : "unfavorite", "teacher", advisorId,
            word(advisor, "name"));
        return favorite;
    }

    private String favoriteLabel(boolean favorite) {
        return favorite
            ? t("▣  已收藏", "▣  已收藏", "▣  Saved")
            : t("♧  收藏这位达人", "♧  收藏這位達人", "♧  Save this expert");
    }

    /**
     * Public entry point; it goes straight to the consultation page.
     */
    void openProject(JSONObject advisor, JSONObject project) {
        openConsultation(advisor, project);
    }

    /**
     * The page is drawn on success and on failure alike; after a failure siteConfig stays as it
     * was, possibly null.
     */
    private void openConsultation(JSONObject advisor, JSONObject project) {
        a.detail(translated(project, "title"), "tearoom", parent -> {
            if (siteConfig != null) { projectPage(parent, advisor, project); return; }
            get("/api/site-presentation", config -> {
                siteConfig = config.optJSONObject("config");
                projectPage(parent, advisor, project);
            }, message -> projectPage(parent, advisor, project));
        });
    }

    /**
     * A parent that already has children but is detached from the window is not rebuilt, so a late
     * callback does not redraw a page that is no longer shown. removeAllViews makes repeat calls
     * replace the content instead of appending to it.
     */
    private void projectPage(LinearLayout parent, JSONObject advisor, JSONObject project) {
        if (!parent.isAttachedToWindow() && parent.getChildCount() > 0) return;
        parent.removeAllViews();
        String title = translated(project, "title");
        String summary = translated(project, "summary");
        String price = state(advisor, project);
        // This one flag decides both the accent colour on the price and whether a purchase button
        // appears.
        boolean buyable = bookable(advisor, project);

        readingNavigation(parent, false);

        LinearLayout document = a.panel(parent);
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.TOP);
        ImageView book = art.image(projectCover(advisor, project), false, 200, false);
        book.setBackground(art.shape(NativeLibraryArt.SHEET, NativeLibraryArt.SHEET, 0, 16));
        book.setClipToOutline(true);
        top.addView(book, new LinearLayout.LayoutParams(a.dp(62), a.dp(62)));

        LinearLayout identity = a.column();
        identity.setPadding(a.dp(12), 0, 0, 0);
        TextView heading = a.label(title, 21, a.ink(), false);
        heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        heading.setAccessibilityHeading(true);
        identity.addView(heading);
        // The price is appended last so the colour span covers only the price. Example: name "A"
        // and kind "X" give "A · X · ", which is 8 characters long, so the span runs from index 8
        // to the end.
        SpannableStringBuilder meta = new SpannableStringBuilder(
            translated(advisor, "name") + " · " + kindName(word(project, "kind")) + " · ");
        int priceStart = meta.length();
        meta.append(price);
        if (buyable) meta.setSpan(new ForegroundColorSpan(a.accent()), priceStart, meta.length(), 0);
        TextView subtitle = a.label("", 13, a.muted(), false);
        subtitle.setText(meta);
        subtitle.setPadding(0, a.dp(5), 0, 0);
        identity.addView(subtitle);
        String duration = projectDuration(project);
        if (!duration.isEmpty()) {
            TextView length = a.label("◷ " + duration, 12, a.muted(), false);
            length.setPadding(0, a.dp(5), 0, 0);
            identity.addView(length);
        }
        top.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        document.addView(top);

        if (!summary.isEmpty()) {
            TextView essence = a.label(summary, 15, a.ink(), false);
            essence.setLineSpacing(a.dp(4), 1f);
            essence.setPadding(0, a.dp(12), 0, a.dp(2));
            document.addView(essence);
        }

        // Both sections are skipped when empty or identical to the summary, so the same text is
        // not shown twice.
        String about = translated(project, "groupIntro");
        if (!about.isEmpty() && !about.equals(summary)) {
            projectSection(parent, t("关于这个项目", "關於這個方案", "About this service"), about);
        }
        String description = translated(project, "description");
        if (!description.isEmpty() && !description.equals(summary)) {
            projectSection(parent, t("完整介绍与说明", "完整介紹與說明", "Full details & notes"), description);
        }

        LinearLayout commercial = projectCard(parent, t("价格与服务方式", "價格與服務方式", "Price and format"));
        // Human projects list every offered rate, each priced from its priceMinor. Any other kind
        // shows one line built from priceType and priceUsdCents.
        if ("human".equals(word(project, "kind"))) {
            List<JSONObject> rates = NativeBooking.offeredRates(project);
            if (rates.isEmpty()) {
                commercial.addView(a.label(t("暂无可购买的语音或视频服务。",
                    "暫無可購買的語音或視訊服務。", "No voice or video format is available for purchase."),
                    14, a.muted(), false));
            }
            for (JSONObject rate : rates) {
                priceLine(commercial, channelLine(rate), NativeCoins.of(a, rate.optInt("priceMinor")));
            }
        } else {
            JSONArray usd = project.optJSONArray("priceUsdCents");
            // -1 means no positive price was found. The loop stops at the first positive entry,
            // and optInt(i, -1) counts non-numeric entries as missing. Example: [0, 1500, 2000]
            // gives 1500.
            int cents = -1;
            for (int i = 0; usd != null && i < usd.length() && cents < 0; i++) {
                if (usd.optInt(i, -1) > 0) cents = usd.optInt(i);
            }
            String type = word(project, "priceType");
            String priceLabel = "fixed".equals(type) ? t("价格", "價格", "Price")
                : "reference".equals(type) ? t("参考价", "參考價", "Reference price")
                : t("待报价", "待報價", "Quote pending");
            // The amount is left blank for "pending" or when there is no positive price, so
            // priceLine shows the label alone.
            String amount = "pending".equals(type) || cents < 0 ? "" : NativeCoins.of(a, cents);
            priceLine(commercial, priceLabel, amount);
        }
        String priceNote = translated(project, "priceNote");
        if (!priceNote.isEmpty()) {
            TextView arrangement = a.label(t("价格与安排说明", "價格與安排說明", "Price and arrangements"),
                11, a.ink(), true);
            arrangement.setPadding(0, a.dp(8), 0, a.dp(3));
            commercial.addView(arrangement);
            TextView detail = a.label(priceNote, 12, a.muted(), false);
            detail.setLineSpacing(a.dp(3), 1f);
            commercial.addView(detail);
        }

        LinearLayout scope = projectCard(parent, t("服务范围", "服務範圍", "Service scope"));
        String notice = scopeNote(project);
        String boundary = translated(advisor, "boundary");
        // The advisor's boundary text is shown only when it differs from the scope note below it.
        if (!boundary.isEmpty() && !boundary.equals(notice)) {
            TextView boundaryText = a.label(boundary, 13, a.muted(), false);
            boundaryText.setLineSpacing(a.dp(4), 1f);
            boundaryText.setPadding(0, 0, 0, a.dp(8));
            scope.addView(boundaryText);
        }
        TextView scopeText = a.label(notice, 12, a.muted(), false);
        scopeText.setLineSpacing(a.dp(4), 1f);
        scope.addView(scopeText);

        TextView intake = art.lineAction(t("先整理我的问题", "先整理我的問題", "Sort out my question") + "  ↗",
            13, a.accent(), this::openUnderstanding);
        intake.setMinHeight(a.dp(44));
        art.add(parent, intake, 2, 4);

        LinearLayout actions = a.column();
        actions.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        actions.setBackground(a.glass(16));
        art.add(parent, actions, 6, 12);
        // The button appears only for bookable projects. The one project id checked here gets the
        // booking wording instead of the purchase wording.
        if (buyable) {
            a.action(actions,
                "mara-soul-dive".equals(word(project, "id"))
                    ? t("预约咨询", "預約諮詢", "Book a session")
                    : t("立即购买", "立即購買", "Buy now"),
                () -> startBooking(advisor, project, title));
        }

        LinearLayout engagement = new LinearLayout(a);
        engagement.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(engagement, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        String advisorId = word(advisor, "id");
        // A one-element array lets the click lambda reach the button that this same call creates,
        // which a plain local variable cannot do inside its own initializer.
        final TextView[] conversation = new TextView[1];
        conversation[0] = NativeAdvisorKit.contactButton(a,
            t("和达人对话", "和達人對話", "Contact this expert"),
            () -> NativeAdvisorKit.openChat(a, advisorId, null, conversation[0]));
        engagement.addView(conversation[0], new LinearLayout.LayoutParams(-2, -2));
        // A zero-width spacer with weight 1 pushes the favorite icon to the right edge of the row.
        engagement.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        TextView favorite = a.label("♧", 18, a.ink(), false);
        favorite.setGravity(Gravity.CENTER);
        favorite.setBackground(a.touchable(art.shape(
            NativeTheme.alpha(a.theme().panel, .70), NativeTheme.alpha(a.theme().panel, .70),
            a.hairline(), 24), 24));
        favorite.setFocusable(true);
        engagement.addView(favorite, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        get("/api/me", me -> {
            String userId = word(me.optJSONObject("user"), "userId");
            Runnable refreshFavorite = () -> {
                boolean favorited = favoriteIds(userId).contains(advisorId);
                favorite.setText(favorited ? "▣" : "♧");
                favorite.setContentDescription(favorited
                    ? t("取消收藏", "取消收藏", "Remove from saved")
                    : t("收藏", "收藏", "Save expert"));
            };
            refreshFavorite.run();
            // Checks for the same user as the control above, and then redraws from the stored set
            // instead of from toggleFavorite's return value.
            favorite.setOnClickListener(v -> get("/api/me", current -> {
                if (!userId.equals(word(current.optJSONObject("user"), "userId"))) return;
                toggleFavorite(userId, advisor);
                refreshFavorite.run();
            }, ignored -> {}));
        }, ignored -> favorite.setVisibility(View.GONE));
        TextView intro = art.lineAction(t("认识", "認識", "Meet ") + translated(advisor, "name") + "  ›",
            13, NativeLibraryArt.GOLD, () -> {
                if (advisorCatalog != null) openAdvisorPage(advisor, sortedActive(advisorCatalog, "projects"));
                else openAdvisor(advisorId);
            });
        art.add(parent, intro, 0, 6);
        // Records the view with the raw title from word, not the translated one.
        NativeAdvisorKit.noteView(a, "project", word(project, "id"), word(project, "title"));
    }

    /**
     * An empty user id hands the booking runnable to openHomeSignIn instead of starting it. If
     * /api/me itself fails, booking starts anyway.
     */
    private void startBooking(JSONObject advisor, JSONObject project, String projectTitle) {
        Runnable bookingStart = () ->
            new NativeBooking(a).start(advisor, project, translated(advisor, "name"), projectTitle);
        get("/api/me", session -> {
            if (word(session.optJSONObject("user"), "userId").isEmpty()) {
                a.openHomeSignIn(bookingStart);
                return;
            }
            bookingStart.run();
        }, ignored -> bookingStart.run());
    }

    /**
     * Returns the new panel so callers can append their own rows under its heading.
     */
    private LinearLayout projectCard(LinearLayout parent, String title) {
        LinearLayout section = a.panel(parent);
        TextView heading = a.label(title, 13, a.accent(), true);
        heading.setAccessibilityHeading(true);
        heading.setPadding(0, a.dp(2), 0, a.dp(8));
        section.addView(heading);
        return section;
    }

    private void projectSection(LinearLayout parent, String title, String text) {
        TextView body = a.label(text, 13, a.muted(), false);
        body.setLineSpacing(a.dp(4), 1f);
        projectCard(parent, title).addView(body);
    }

    /**
     * The label takes the remaining width through weight 1; an empty amount adds no second view.
     */
    private void priceLine(LinearLayout parent, String label, String amount) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(30));
        row.addView(a.label(label, 14, a.ink(), false),
            new LinearLayout.LayoutParams(0, -2, 1));
        if (!amount.isEmpty()) row.addView(a.label(amount, 14, a.gold(), true));
        parent.addView(row);
    }

    /**
     * Channels other than audio, video and text get the generic session label. Minutes take
     * priority over validHours. Example: audio with 30 minutes gives "<audio name> · 30 min"; with
     * 0 minutes and 24 validHours it gives "<audio name> · within 24 h".
     */
    private String channelLine(JSONObject rate) {
        String channel = word(rate, "channel");
        String label = "audio".equals(channel) || "video".equals(channel) || "text".equals(channel)
            ? channelName(channel) : t("咨询", "諮詢", "Session");
        int minutes = rate.optInt("minutes", 0);
        int validHours = rate.optInt("validHours", 0);
        if (minutes > 0) return t(label + " · " + minutes + " 分钟",
            label + " · " + minutes + " 分鐘",
            label + " · " + minutes + " min");
        if (validHours > 0) return t(label + " · " + validHours + " 小时内",
            label + " · " + validHours + " 小時內",
            label + " · within " + validHours + " h");
        return label;
    }

    /**
     * A raw numeric duration is printed as is with no unit, so 45 becomes "45"; any other
     * non-translated value gives "" and hides the line.
     */
    private String projectDuration(JSONObject project) {
        String translated = translated(project, "duration");
        if (!translated.isEmpty()) return translated;
        Object raw = project.opt("duration");
        return raw instanceof Number ? String.valueOf(raw) : "";
    }

    /**
     * The "ai" kind is checked before the specific project id, so an ai project with that id still
     * gets the ai note.
     */
    private String scopeNote(JSONObject project) {
        if ("ai".equals(word(project, "kind"))) {
            return t("梧梧解读用于文化体验与自我探索，不决定人生结局；具体范围与安排由真人确认。",
                "梧梧解讀用於文化體驗與自我探索，不決定人生結局；具體範圍與安排由真人確認。",
                "A Wuwu reading is for cultural exploration, not a verdict on your life; a human confirms its scope and arrangement.");
        }
        if ("mara-soul-dive".equals(word(project, "id"))) {
            return t("本服务仅提供预约语音，不提供文字、视频或立即接单。先申请，由 Mara 确认时间，再于通知后 12 小时内付款。",
                "本服務僅提供預約語音，不提供文字、影片或立即接單。先申請，由 Mara 確認時間，再於通知後 12 小時內付款。",
                "This service is a scheduled voice session only — no text, video or instant start. Apply first; Mara confirms a time, then payment is due within 12 hours of the notice.");
        }
        return t("不替他人下结论，不推断未证实的隐藏事实；文化体验与文字方法不等于医疗或心理治疗。",
            "不替他人下結論，不推斷未證實的隱藏事實；文化體驗與文字方法不等於醫療或心理治療。",
            "No conclusions are drawn for others and no unverified hidden facts are inferred; cultural exploration and written methods are not medical or psychological treatment.");
    }

    /**
     * These wrappers expose the private catalog and text helpers to other classes without changing
     * their behaviour.
     */
    static List<JSONObject> advisors(JSONObject catalog) { return sortedActive(catalog, "consultants"); }
    static String advisorPortrait(JSONObject advisor) { return portraitFor(advisor); }
    String advisorText(JSONObject item, String key) { return translated(item, key); }
    String projectPrice(JSONObject project) { return priceLabel(project); }
    /**
     * Builds an expert tile just to run its click handler, reusing whatever that tile does on tap
     * without adding it to any layout.
     */
    void openAdvisor(JSONObject advisor, JSONObject catalog) {
        expertTile(advisor, sortedActive(catalog, "projects")).performClick();
    }

    /**
     * Drops human projects whose advisorId matches no active consultant. removeIf changes the list
     * returned by humanProjects before it is handed back.
     */
    static List<JSONObject> consultations(JSONObject catalog) {
        List<JSONObject> advisors = sortedActive(catalog, "consultants");
        List<JSONObject> items = humanProjects(catalog);
        items.removeIf(item -> find(advisors, word(item, "advisorId")) == null);
        return items;
    }

    static JSONObject advisorOf(JSONObject catalog, JSONObject project) {
        return find(sortedActive(catalog, "consultants"), word(project, "advisorId"));
    }

    /**
     * The bundled localized copy is searched first. A remote article is used only if it has a
     * non-empty translated title; otherwise, and on any request failure, the knowledge list opens
     * instead.
     */
    void openKnowledgeArticle(String articleId) {
        JSONObject localized = NativePlatformCopy.localized(a, a.locale());
        JSONObject local = find(rows(localized, "articles"), articleId);
        if (local != null) { openArticle(local); return; }
        get("/api/catalog", catalog -> {
            JSONObject remote = find(rows(catalog, "articles"), articleId);
            if (remote == null || translated(remote, "title").isEmpty()) openKnowledge();
            else openArticle(remote);
        }, message -> openKnowledge());
    }

    /**
     * The callback runs only on success; a failed request is silently dropped.
     */
    void searchReadings(Consumer<JSONObject> onCatalog) {
        get("/api/wuwu-projects", catalog -> onCatalog.accept(readingCatalogueWithPublicCopy(catalog)),
            message -> {});
    }

}
