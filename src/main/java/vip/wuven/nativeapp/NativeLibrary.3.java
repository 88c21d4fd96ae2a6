/*
 * Builds the native expert-library screens: it filters projects by kind, channel, price band and
 * duration band, lays out consultation and expert tiles, and renders one expert's profile page
 * with grouped services. openAdvisor checks an id, loads /api/catalog into a detail screen, and
 * keeps that catalog in advisorCatalog. Its settings, together with the siteConfig features,
 * decide in bookingsOpen whether booking is allowed. That decision drives the action line on every
 * tile. Prices are minor units shown through NativeCoins: the lowest offered value is displayed,
 * with a "+" marker when the offered values differ.
 */
package vip.wuven.nativeapp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    private final NativeActivity activity;
    private final NativeLibraryArt art;
    /**
     * Replaced each time the catalog load in openAdvisor delivers a value. Only its "settings"
     * object is read, in bookingsOpen. While it is null, booking is treated as allowed by the
     * catalog.
     */
    private JSONObject advisorCatalog;
    /**
     * Read by bookingsOpen and advisorPage through its "features" object. When it or that object
     * is null, booking and tools count as enabled and maintenance as off.
     */
    private JSONObject siteConfig;

    /**
     * Returns true when at least one single offer passes the channel, price and duration filters
     * together. One offer meeting the price and another meeting the duration is not enough. The
     * value "all" disables a price or duration filter. The kind slot either names a project kind
     * that must match exactly or a channel.
     */
    private static boolean projectFilter(JSONObject project, String kind, String price, String duration) {
        String projectKind = word(project, "kind");
        if (("human".equals(kind) || "method".equals(kind) || "ai".equals(kind)) && !projectKind.equals(kind))
            return false;
        // Channel filters share the kind slot; anything else means no channel filter.
        String channel = "text".equals(kind) || "audio".equals(kind) || "video".equals(kind) ? kind : null;
        // With no filters set, every project of the allowed kind passes, including one with no
        // offers at all, such as a pending-price project.
        if ("all".equals(price) && "all".equals(duration) && channel == null) return true;
        // Each offer: price in cents, minutes, channel.
        List<Object[]> offers = new ArrayList<>();
        // Only human projects contribute service rates, and only when the rate's "active" is not
        // false (a missing flag counts as active). A missing or null price or minutes is kept as
        // null, so any price or duration filter then rejects that offer.
        if ("human".equals(projectKind)) {
            for (JSONObject rate : rows(project, "serviceRates")) {
                if (!rate.optBoolean("active", true)) continue;
                offers.add(new Object[]{
                        rate.has("priceMinor") && !rate.isNull("priceMinor")
                                ? Integer.valueOf(rate.optInt("priceMinor")) : null,
                        rate.has("minutes") && !rate.isNull("minutes")
                                ? Integer.valueOf(rate.optInt("minutes")) : null,
                        word(rate, "channel")});
            }
        }
        // Falls back to the flat price list only when no active rate was collected and the price
        // type is not "pending". These offers carry no minutes and no channel, so any duration or
        // channel filter always rejects them.
        if (offers.isEmpty() && !"pending".equals(word(project, "priceType"))) {
            JSONArray prices = project.optJSONArray("priceUsdCents");
            for (int i = 0; prices != null && i < prices.length(); i += 1)
                offers.add(new Object[]{Integer.valueOf(prices.optInt(i)), null, null});
        }
        for (Object[] offer : offers) {
            Integer cents = (Integer) offer[0];
            Integer minutes = (Integer) offer[1];
            if (channel != null && !channel.equals(offer[2])) continue;
            // Price bands in cents: "under25" keeps up to 2500, "25to50" keeps 2501 to 5000, and
            // any other non-"all" value keeps above 5000. For example, 2500 passes "under25" but
            // fails "25to50", and 5001 only passes the top band.
            if (!"all".equals(price) && (cents == null || ("under25".equals(price)
                    ? cents > 2500
                    : "25to50".equals(price) ? cents <= 2500 || cents > 5000
                    : cents <= 5000))) continue;
            // Duration bands mirror the price bands with cut points 30 and 60, and zero or
            // negative minutes never pass. For example, 45 minutes passes only "30to60", and 30
            // passes only "under30".
            if (!"all".equals(duration) && (minutes == null || minutes <= 0 || ("under30".equals(duration)
                    ? minutes > 30
                    : "30to60".equals(duration) ? minutes <= 30 || minutes > 60
                    : minutes <= 60))) continue;
            return true;
        }
        return false;
    }

    /**
     * Uses the same conditions that make state() show a purchase or booking label: human kind,
     * bookingsOpen, a non-null consultant, and NativeBooking.available.
     */
    private boolean bookable(JSONObject consultant, JSONObject project) {
        return "human".equals(word(project, "kind"))
                && bookingsOpen() && consultant != null && NativeBooking.available(consultant, project);
    }

    /**
     * Any kind other than the three known ones gets the generic "Service" wording.
     */
    private String kindName(String kind) {
        return switch (kind) {
            case "human" -> t("真人咨询", "真人諮詢", "Live consultation");
            case "method" -> t("文字方法", "文字方法", "Written method");
            case "ai" -> t("梧梧解读", "梧梧解讀", "Wuwu reading");
            default -> t("项目", "方案", "Service");
        };
    }

    /**
     * Every channel other than "text" and "audio", including an unknown or empty one, is labelled
     * as video.
     */
    private String channelName(String channel) {
        return switch (channel) {
            case "text" -> t("文字", "文字", "Text");
            case "audio" -> t("语音", "語音", "Voice");
            default -> t("视频", "視訊", "Video");
        };
    }

    /**
     * Assumes the group's children are LinearLayouts in AdvisorNeed ordinal order. Each child's
     * first view gets a border foreground: gold for the selected ordinal, the edge colour for the
     * rest.
     */
    private void selectTopic(LinearLayout group, AdvisorNeed selected) {
        for (int i = 0; i < group.getChildCount(); i += 1) {
            LinearLayout button = (LinearLayout) group.getChildAt(i);
            button.setSelected(i == selected.ordinal());
            button.getChildAt(0).setForeground(art.shape(
                    Color.TRANSPARENT, Color.TRANSPARENT, button.isSelected()
                            ? NativeLibraryArt.GOLD : NativeLibraryArt.EDGE, 15));
        }
    }

    private void consultationRows(LinearLayout target, List<JSONObject> consultants,
                                  List<JSONObject> projects) {
        // Two tiles per row; an odd last row is padded with an empty view.
        for (int i = 0; i < projects.size(); i += 2) {
            LinearLayout row = art.row(target);
            for (int column = 0; column < 2; column += 1) {
                int index = i + column;
                if (index >= projects.size()) {
                    art.equal(row, new android.view.View(activity), 10);
                    continue;
                }
                JSONObject consultation = projects.get(index);
                // The consultant is matched by the project's advisorId, so the result is null when
                // that id is absent from the list.
                JSONObject consultant = find(consultants, word(consultation, "advisorId"));
                art.equal(
                        row, consultationTile(consultant, consultation), 10
                );
            }
        }
    }

    private void addExpert(LinearLayout target, JSONObject consultant, List<JSONObject> projects) {
        art.add(target, expertTile(consultant, projects), 3, 7);
    }

    /**
     * Tapping the tile opens the expert's page with the same project list, which advisorPage then
     * narrows to this expert.
     */
    private View expertTile(JSONObject consultant, List<JSONObject> projects) {
        return art.tile(
                portraitFor(consultant), translated(consultant, "name"),
                translated(consultant, "title"), 0.97f, 15,
                () -> openAdvisorPage(consultant, projects)
        );
    }

    void openAdvisor(String id) {
        // Accepts 1 to 120 letters, digits, underscores or hyphens. Any other id, including null
        // or empty, returns without opening a screen.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,120}")) return;
        activity.detail(
                t("达人", "達人", "Experts"), "tearoom", content ->
                        load(section(content), "/api/catalog", (target, value) -> {
                            // Stored before any tile is built, so bookingsOpen sees the catalog's
                            // booking setting while advisorPage builds the service tiles.
                            advisorCatalog = value;
                            // The lookup only searches the list returned by sortedActive, so an id
                            // outside that list falls through to the notice below.
                            JSONObject consultant = find(sortedActive(value, "consultants"), id);
                            if (consultant != null) {
                                advisorPage(
                                        target, consultant,
                                        sortedActive(value, "projects")
                                );
                                return;
                            }
                            readingNavigation(target, false);
                            LinearLayout card = activity.panel(target);
                            card.setGravity(Gravity.CENTER_HORIZONTAL);
                            TextView note = activity.label(
                                    t("这位老师暂时不在公开目录中。", "這位老師暫時不在公開目錄中。",
                                    "This expert is not in the public directory right now."), 15,
                                    activity.ink(), false
                            );
                            note.setGravity(Gravity.CENTER);
                            card.addView(note);
                            activity.action(
                                    card, t("看看其他老师", "看看其他老師", "See other experts"),
                                    () -> activity.select(2)
                            );
                        })
        );
    }

    private void openAdvisorPage(JSONObject consultant, List<JSONObject> projects) {
        activity.detail(
                translated(consultant, "name"), "tearoom",
                content -> advisorPage(content, consultant, projects)
        );
    }

    private void advisorPage(LinearLayout target, JSONObject consultant, List<JSONObject> projects) {
        String id = word(consultant, "id"), name = translated(consultant, "name");
        // Keeps this expert's projects whose "active" flag is not false. A missing flag counts as
        // active.
        List<JSONObject> published = new ArrayList<>();
        for (JSONObject consultation : projects)
            if (id.equals(word(consultation, "advisorId")) && consultation.optBoolean("active", true))
                published.add(consultation);
        // Orders by sortOrder ascending, treating a missing value as 0. List.sort is stable, so
        // ties keep catalog order.
        published.sort(Comparator.comparingDouble(item -> item.optDouble("sortOrder", 0)));

        readingNavigation(target, false);
        LinearLayout hero = activity.panel(target);
        hero.setPadding(
                activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18)
        );
        // Both the eyebrow and the title change wording depending on whether the expert has any
        // published project.
        TextView eyebrow = activity.label(
                name.toUpperCase(Locale.ROOT) + " · " + (published.isEmpty()
                        ? t("达人公开资料", "達人公開資料", "Public profile")
                        : t("项目与服务范围", "方案與服務範圍", "Services")), 12,
                activity.muted(), false
        );
        eyebrow.setLetterSpacing(0.1f);
        hero.addView(eyebrow);
        TextView title = activity.label(
                name + (published.isEmpty() ? "" : " · " + t("项目一览", "方案一覽", "Services")),
                26, activity.ink(), false
        );
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setAccessibilityHeading(true);
        title.setPadding(0, activity.dp(10), 0, activity.dp(18));
        hero.addView(title);

        LinearLayout profile = activity.column();
        profile.setPadding(
                activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18)
        );
        profile.setBackground(art.shape(Color.TRANSPARENT, Color.TRANSPARENT, activity.hairline(), 18));
        hero.addView(profile,
                new LinearLayout.LayoutParams(-1, -2));
        // When no portrait value is available, the image is skipped and the profile starts with
        // the role or bio.
        String portrait = portraitFor(consultant);
        if (!portrait.isEmpty()) {
            ImageView image = art.image(portrait, false, 240, false);
            image.setBackground(art.shape(NativeLibraryArt.SHEET, NativeLibraryArt.SHEET,
                    activity.hairline(), 20));
            image.setClipToOutline(true);
            LinearLayout.LayoutParams portraitLayout = new LinearLayout.LayoutParams(
                    activity.dp(80), activity.dp(80));
            portraitLayout.setMargins(0, 0, 0, activity.dp(16));
            profile.addView(image, portraitLayout);
        }
        String role = translated(consultant, "title");
        if (!role.isEmpty()) {
            TextView label = activity.label(role, 13, activity.muted(), false);
            label.setPadding(0, 0, 0, activity.dp(14));
            profile.addView(label);
        }
        String bio = translated(consultant, "bio");
        if (!bio.isEmpty()) {
            TextView label = activity.label(bio, 14, activity.ink(), false);
            label.setLineSpacing(activity.dp(7), 1f);
            profile.addView(label);
        }
        // Adds the heading only when at least one specialty survives trimming and de-duplication,
        // so no empty tag area appears.
        List<String> specialties = specialtyList(consultant);
        if (!specialties.isEmpty()) {
            TextView heading = activity.label(t("可以一起探索", "可以一起探索", "Can explore together"), 14,
                    activity.ink(), true);
            heading.setPadding(0, activity.dp(24), 0, activity.dp(12));
            profile.addView(heading);
            NativeAdvisorKit.Flow tags = new NativeAdvisorKit.Flow(activity, activity.dp(8));
            for (String specialty : specialties) tags.addView(NativeAdvisorKit.tag(activity, specialty));
            profile.addView(tags, new LinearLayout.LayoutParams(-1, -2));
        }
        // A one-element array lets the click lambda reach the button it belongs to, because the
        // button does not exist yet when the lambda is created.
        final android.widget.TextView[] chatButton = new android.widget.TextView[1];
        chatButton[0] = NativeAdvisorKit.contactButton(
                activity, t("和达人对话", "和達人對話", "Contact this expert"),
                () -> NativeAdvisorKit.openChat(activity, id, null, chatButton[0])
        );
        LinearLayout.LayoutParams chatLayout = new LinearLayout.LayoutParams(-2, -2);
        chatLayout.gravity = Gravity.CENTER_HORIZONTAL;
        chatLayout.setMargins(0, activity.dp(26), 0, 0);
        profile.addView(chatButton[0], chatLayout);
        favoriteControl(target, consultant);
        // Inside Me is offered on this one expert's page unless site features turn tools off.
        JSONObject features = siteConfig == null
                ? null : siteConfig.optJSONObject("features");
        // The Inside Me card appears only for the id "wuven-mara", and it is hidden only when the
        // site features explicitly set toolsEnabled to false.
        if ("wuven-mara".equals(id)
                && (features == null || features.optBoolean("toolsEnabled", true)))
            activity.card(target, "Inside Me",
                    t("读 Mara 的公开导读与示例对话",
                            "讀 Mara 的公開導讀與示例對話",
                            "Read Mara’s introduction and sample conversation"),
                    this::openInsideMe);

        if (published.isEmpty()) {
            activity.text(activity.panel(target), t("这位老师的项目正在准备中。你仍可以了解公开资料，或先整理自己的问题。",
                    "這位老師的方案正在準備中。你仍可以了解公開資料，或先整理自己的問題。",
                    "This expert's services are being prepared. You can still read their public profile or sort out your question."));
        } else {
            // LinkedHashMap keeps groups in the order their first project appears in the sorted
            // list. The key falls back from groupId to the translated group title and then to the
            // project id, so a project with neither forms its own group.
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject project : published) {
                String key = or(word(project, "groupId"),
                        or(translated(project, "groupTitle"), word(project, "id")));
                groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(project);
            }
            for (List<JSONObject> group : groups.values()) {
                // The heading and intro come from the group's first project, so later projects'
                // group titles are not shown.
                JSONObject first = group.get(0);
                art.add(target, art.title(or(translated(first, "groupTitle"),
                                t("项目与服务", "方案與服務", "Services")), 19),
                        16, 6);
                String intro = translated(first, "groupIntro");
                if (!intro.isEmpty()) art.add(target, art.note(intro, 13), 0, 8);
                for (JSONObject project : group)
                    art.add(target, consultationTile(consultant, project), 4, 6);
            }
        }
        art.add(target, art.note(t("还没想好从哪里开始？", "還沒想好從哪裡開始？",
                "Not sure where to start?"), 12), 18, 10);
        View sortOut = NativeAdvisorKit.sortOutButton(
                activity, this::openUnderstanding);
        LinearLayout.LayoutParams sortOutLayout = new LinearLayout.LayoutParams(-2, -2);
        target.addView(sortOut, sortOutLayout);
        // Passes the untranslated "name" field, unlike the translated name used in the page text.
        NativeAdvisorKit.noteView(activity, "teacher", id, word(consultant, "name"));
    }

    /**
     * Prefers the specialties under the current language's translations and falls back to the base
     * list when that array is missing or empty. Values are trimmed, blank and duplicate entries
     * are dropped, and first-seen order is kept.
     */
    private List<String> specialtyList(JSONObject consultant) {
        JSONObject localized = consultant.optJSONObject("translations");
        JSONObject name = localized == null ? null : localized.optJSONObject(language());
        JSONArray array = name == null ? null : name.optJSONArray("specialties");
        if (array == null || array.length() == 0) array = consultant.optJSONArray("specialties");
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i += 1) {
            String value = array.optString(i).trim();
            if (!value.isEmpty() && !values.contains(value)) values.add(value);
        }
        return values;
    }

    private void addConsultation(LinearLayout target, JSONObject consultant, JSONObject consultation) {
        activity.card(target, translated(consultation, "title"), translated(consultation, "summary"),
                () -> openConsultation(consultant, consultation));
    }

    /**
     * The whole tile is one click target opening the consultation. Its content description joins
     * the expert name, the title and the action label for screen readers.
     */
    private View consultationTile(JSONObject consultant, JSONObject consultation) {
        LinearLayout tile = activity.column();
        tile.setMinimumHeight(activity.dp(166));
        tile.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        tile.setBackground(activity.touchable(art.shape(
                activity.theme().tone(0xB0382A35),
                activity.theme().tone(0xCF1C171F),
                NativeLibraryArt.EDGE, 15), 15));
        activity.lift(tile);
        tile.setOnClickListener(view -> openConsultation(consultant, consultation));

        LinearLayout identity = new LinearLayout(activity);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        String cover = word(consultation, "coverImage");
        // The cover image is used only when localArtwork accepts it; otherwise the tile falls back
        // to the expert's portrait.
        ImageView image = art.image(
                localArtwork(cover) ? cover : portraitFor(consultant), false, 108, true);
        int portraitInk = activity.theme().tone(0xEF39303A);
        image.setBackground(art.shape(portraitInk, portraitInk, NativeLibraryArt.EDGE, 7));
        image.setClipToOutline(true);
        identity.addView(image, new LinearLayout.LayoutParams(
                activity.dp(26), activity.dp(26)));
        TextView who = art.note(translated(consultant, "name"), 12);
        who.setPadding(activity.dp(7), 0, 0, 0);
        identity.addView(who, new LinearLayout.LayoutParams(
                0, -2, 1));
        identity.addView(activity.label("↗", 12, NativeLibraryArt.IVORY, false));
        tile.addView(identity, new LinearLayout.LayoutParams(-1, -2));

        TextView name = activity.label(
                translated(consultation, "title"), 14, NativeLibraryArt.IVORY, true);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                -1, -2);
        titleLayout.setMargins(0, activity.dp(8), 0, 0);
        tile.addView(name, titleLayout);

        TextView summary = art.note(translated(consultation, "summary"), 12);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        art.add(tile, summary, 4, 4);

        // The weighted empty view absorbs spare height inside the 166dp minimum, which pushes the
        // price and action lines to the bottom of the tile.
        tile.addView(new android.view.View(activity),
                new LinearLayout.LayoutParams(1, 0, 1));
        art.add(tile, activity.label(
                priceLabel(consultation), 13, NativeLibraryArt.IVORY, false), 3, 2);
        // Computed once so that the visible action line and the content description always agree.
        String action = state(consultant, consultation);
        art.add(tile, activity.label(
                action, 12, NativeLibraryArt.GOLD, false), 0, 0);
        tile.setContentDescription(
                translated(consultant, "name") + " · "
                        + translated(consultation, "title") + " · " + action);
        return tile;
    }

    /**
     * && binds tighter than ||, so when features exist, booking must be enabled and maintenance
     * must be off. The catalog settings must also not disable booking. Both the site config and
     * the catalog have to allow booking.
     */
    private boolean bookingsOpen() {
        JSONObject features = siteConfig == null
                ? null : siteConfig.optJSONObject("features");
        JSONObject settings = advisorCatalog == null
                ? null : advisorCatalog.optJSONObject("settings");
        return (features == null || features.optBoolean("bookingEnabled", true)
                && !features.optBoolean("maintenanceEnabled", false))
                && (settings == null || settings.optBoolean("bookingEnabled", true));
    }

    /**
     * Non-human projects are always "Information only". Human projects get a purchase label only
     * under the same conditions as bookable; otherwise they show "Not open".
     */
    private String state(JSONObject consultant, JSONObject consultation) {
        if (!"human".equals(word(consultation, "kind")))
            return t("仅供了解", "僅供了解", "Information only");
        if (bookingsOpen() && consultant != null
                && NativeBooking.available(consultant, consultation))
            return "mara-soul-dive".equals(word(consultation, "id"))
                    ? t("预约咨询", "預約諮詢", "Book a session")
                    : t("立即购买", "立即購買", "Buy now");
        return t("尚未开放", "尚未開放", "Not open");
    }

    /**
     * For human projects, prices come from NativeBooking.offeredRates, and a rate without
     * priceMinor contributes 0. Other kinds use priceUsdCents, skipping non-positive entries,
     * unless the price type is "pending".
     */
    private String priceLabel(JSONObject consultation) {
        List<Integer> values = new ArrayList<>();
        boolean human = "human".equals(word(consultation, "kind"));
        List<JSONObject> targetRates = human
                ? NativeBooking.offeredRates(consultation) : new ArrayList<>();
        if (human) {
            for (JSONObject rate : targetRates)
                values.add(rate.optInt("priceMinor"));
        } else if (!"pending".equals(word(consultation, "priceType"))) {
            JSONArray prices = consultation.optJSONArray("priceUsdCents");
            for (int i = 0; prices != null && i < prices.length(); i += 1)
                if (prices.optInt(i, -1) > 0) values.add(prices.optInt(i));
        }
        // A human project with no offered rates, or a price list that is empty or all
        // non-positive, shows "Price pending" instead of a number.
        if (values.isEmpty()) return t("待报价", "待報價", "Price pending");
        // The label shows the lowest value. For example, a fixed-price list [3000, 5000] gives
        // "Price" with the 3000 amount plus "+", while [3000, 3000] gives no "+" because only one
        // distinct value exists.
        int price = Collections.min(values);
        // "Quote" marks rate-based human prices; otherwise the price type "fixed" reads "Price",
        // and anything else reads "From".
        String source = !targetRates.isEmpty()
                ? t("报价", "報價", "Quote")
                : "fixed".equals(word(consultation, "priceType"))
                ? t("定价", "定價", "Price") : t("参考", "參考", "From");
        return source + " " + NativeCoins.of(activity, price)
                + (new HashSet<>(values).size() > 1 ? t(" 起", " 起", "+") : "");
    }

}
