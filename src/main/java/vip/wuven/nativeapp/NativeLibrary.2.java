/*
 * Builds the reading and advisor screens from JSON fetched at API paths, as nested LinearLayouts.
 * reading() loads the project catalogue, fills gaps from the bundled public copy, finds one
 * project and its host, and renders it through readingContent, which every detail entry point
 * shares. readingGrid keeps host, search and mode filters in one-element arrays that a single
 * render runnable reads to rebuild a three-column grid. expertGrid stores the advisor data,
 * fetches the site presentation into siteConfig, and then builds ExpertShelf. copy() reads page
 * text from siteConfig and falls back to a given string.
 */
package vip.wuven.nativeapp;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeLibrary {
    private final NativeActivity a;
    private final NativeLibraryArt art;
    /**
     * Holds the advisor data most recently passed to expertGrid.
     */
    private JSONObject advisorCatalog;
    /**
     * Holds the presentation "config" object. It stays null until the site-presentation request
     * succeeds, and until then copy() always returns its fallback.
     */
    private JSONObject siteConfig;

    /** Back action, plus an optional shortcut to the reading history. */
    private void readingNavigation(LinearLayout shelf, boolean history) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the back action take the remaining width, which pushes the
        // optional history shortcut to the far end of the bar.
        bar.addView(art.lineAction("←  " + t("返回", "返回", "Back"), 12,
                NativeLibraryArt.IVORY, a::back), new LinearLayout.LayoutParams(0, -2, 1));
        if (history) {
            bar.addView(art.lineAction("▤  " + t("我的解读", "我的解讀", "My readings"), 12,
                    NativeLibraryArt.IVORY, this::openReadingHistory));
        }
        art.add(shelf, bar, 17, 9);
    }

    private void openReadingHistory() {
        new NativeDeliveredReading(a, 1).open(null);
    }

    void reading(String project) {
        // The project is looked up only after the merge, so a project that lacks hostId remotely
        // can still find its host through the bundled copy.
        a.detail(readingTitle(), "study", shelf -> {
            readingNavigation(shelf, true);
            load(section(shelf), "/api/wuwu-projects", (target, data) -> {
                JSONObject merged = readingCatalogueWithPublicCopy(data);
                JSONObject item = find(rows(merged, "projects"), project);
                // An unknown project id gets an explanatory line and an action back to the
                // catalogue instead of an empty page.
                if (item == null) {
                    a.text(target, t("这个项目暂不可用。", "這個方案暫不可用。", "This reading is unavailable."));
                    a.action(target, readingTitle(), this::readingCatalog);
                } else {
                    // The host may be null when hostId matches no host; readingContent handles
                    // that case.
                    readingContent(target, item, find(rows(merged, "hosts"), word(item, "hostId")));
                }
            });
        });
    }

    /** Fills fields missing from the remote catalogue with the bundled public copy. */
    private JSONObject readingCatalogueWithPublicCopy(JSONObject remote) {
        JSONArray remoteProjects = remote.optJSONArray("projects");
        // The fallback is always the zh-CN copy, whatever the current locale.
        JSONObject fallback = NativePlatformCopy.localized(a, "zh-CN")
                .optJSONObject("readingCatalog");
        // An empty or missing remote project list is returned as is and is never filled from the
        // bundled copy.
        if (remoteProjects == null || remoteProjects.length() == 0 || fallback == null) return remote;
        List<JSONObject> localProjects = rows(fallback, "projects");
        try {
            // Re-parsing the serialized remote object gives a separate tree, so the puts below
            // never touch the caller's object.
            JSONObject merged = new JSONObject(remote.toString());
            JSONArray projects = merged.getJSONArray("projects");
            for (int index = 0; index < projects.length(); index += 1) {
                JSONObject remoteProject = projects.optJSONObject(index);
                JSONObject localProject = find(localProjects, word(remoteProject, "id"));
                if (remoteProject == null || localProject == null) continue;
                // Only fields the remote project lacks are copied, and remote values always win.
                // Example: remote {id:"x", cover:"/a"} with local {id:"x", cover:"/b", hostId:"h"}
                // yields {id:"x", cover:"/a", hostId:"h"}.
                for (String field : new String[]{"hostId", "cover", "editorial", "deliverable"}) {
                    if (!remoteProject.has(field) && localProject.has(field)) {
                        remoteProject.put(field, localProject.get(field));
                    }
                }
            }
            // Top-level hosts and guideTopics are copied whole, and only when the remote object
            // has no such key at all.
            for (String field : new String[]{"hosts", "guideTopics"}) {
                if (!merged.has(field) && fallback.has(field)) merged.put(field, fallback.get(field));
            }
            return merged;
        } catch (JSONException ignored) {
            // Any JSON failure falls back to the unmodified remote catalogue.
            return remote;
        }
    }

    private void readingGrid(LinearLayout shelf, JSONObject catalog, String preferredHost) {
        List<JSONObject> projects = rows(catalog, "projects");
        List<JSONObject> hosts = rows(catalog, "hosts");
        if (projects.isEmpty()) {
            empty(shelf);
            return;
        }

        // The preferred host is kept only if it exists in hosts. Otherwise "" is used, which
        // render treats as all hosts. One-element arrays let the listener lambdas change state
        // that render reads.
        final String[] hostId = {find(hosts, preferredHost) == null ? "" : preferredHost};
        final String[] query = {""};
        final String[] mode = {""};
        // Sections are created in this order, which fixes their vertical order. Render clears and
        // refills only companion and browse.
        LinearLayout picker = section(shelf);
        LinearLayout ritualEntry = section(shelf);
        LinearLayout companion = section(shelf);
        LinearLayout filters = section(shelf);
        LinearLayout search = section(shelf);
        LinearLayout browse = section(shelf);
        Runnable render = () -> {
            companion.removeAllViews();
            JSONObject activeHost = find(hosts, hostId[0]);
            String name = activeHost == null ? "" : readingName(activeHost);
            art.add(companion, art.title(name.isEmpty()
                    ? t("选一份解读", "選一份解讀", "Choose a reading")
                    : t(name + "的解读项目", name + "的解讀項目", "Readings with " + name), 20), 18, 16);
            if (activeHost != null) {
                art.add(companion, art.lineAction(t("先免费聊聊", "先免費聊聊", "Start a free chat") + "  ›", 13,
                        NativeLibraryArt.IVORY, () -> a.companion(word(activeHost, "id"))), 0, 6);
            }
            browse.removeAllViews();
            LinearLayout grid = null;
            int column = 0;
            for (JSONObject item : projects) {
                String hostForReading = word(item, "hostId");
                JSONObject host = find(hosts, hostForReading);
                // An empty hostId matches every project. The three filters on the next line must
                // all pass.
                boolean selectedHost = hostId[0].isEmpty() || hostId[0].equals(hostForReading);
                if (!selectedHost || !readingMatches(item, host, query[0]) || !supportsInput(item, mode[0])) continue;
                // A new row starts at every third card, because column cycles 0, 1, 2.
                if (column == 0) grid = art.row(browse);
                String title = readingName(item);
                String price = NativeReadingPurchase.priceLabel(a, item);
                // The subtitle is the price label when there is one, otherwise the host's name,
                // otherwise empty.
                art.equal(grid, art.readingCard(desk(or(word(item, "cover"), "/reading-covers/wuwu-atelier.webp")),
                        title, word(host, "portrait"), price.isEmpty() ? (host == null ? "" : readingName(host)) : price,
                        () -> a.detail(title, "study", detail -> {
                            readingNavigation(detail, true);
                            readingContent(detail, item, host);
                        })), 8);
                column = (column + 1) % 3;
            }
            // No matching project leaves browse without children, so the empty placeholder is
            // shown.
            if (browse.getChildCount() == 0) empty(browse);
            // Pads the last row with blank views so cards keep equal widths. Example: four matches
            // leave column at 1, so two spacers are added after the fourth card.
            if (column != 0) for (; column < 3; column += 1) art.equal(grid, new View(a), 8);
        };

        // The picker exists only when there are hosts. Each choice, including "" for all, updates
        // hostId and re-renders.
        if (!hosts.isEmpty()) hostPicker(picker, hosts, hostId[0], selected -> {
            hostId[0] = selected;
            render.run();
        });

        LinearLayout assistant = art.disclosure(ritualEntry, t("请梧梧帮我选", "請梧梧幫我選", "Ask Wuwu which fits"));
        // The supplier reads hostId when it is called, so the guide sees picker changes made after
        // setup.
        new NativeReadingGuide(a).assist(assistant, catalog, () -> hostId[0]);

        LinearLayout freeTools = art.disclosure(ritualEntry,
                t("本项目怎么算", "本項目怎麼算", "How this reading works"));
        a.section(freeTools, t("免费工具", "免費工具", "Free tools"));
        a.text(freeTools, t("以塔罗问心为例，可以看抽到的牌、所在的牌位和基础牌义。",
                "以塔羅問心為例，可以查看抽到的牌、所在的牌位和基本牌義。",
                "In the free tarot reading, see which cards you drew, their positions and their basic meanings."));
        art.add(freeTools, art.lineAction(t("试试免费塔罗", "試試免費塔羅", "Try free tarot") + "  ›", 13,
                NativeLibraryArt.GOLD, () -> a.openTool("tarot")), 0, 0);
        a.section(freeTools, t("梧梧 AI 深度解读", "梧梧 AI 深度解讀",
                "In-depth readings by Wuwu AI"));
        a.text(freeTools, t("梧梧根据你这次的资料和问题撰写报告。梧问达人持续参与梧梧的解读训练，打磨各项目的解读方法。",
                "梧梧依據你這次的資料與問題撰寫報告。梧問達人持續參與梧梧的解讀訓練，精進各項目的解讀方法。",
                "Wuwu writes your report using the details and questions you provide. Wuven’s practitioners help refine the methods used in each reading."));

        LinearLayout modes = art.rail(filters);
        // modeIds runs parallel to modeLabels. Index 0, with id "", starts selected and is the
        // initial mode.
        final String[] modeIds = {"", "date", "question"};
        String[] modeLabels = {t("全部", "全部", "All"), t("个人资料", "個人資料", "Personal details"),
                t("提问与抽取", "提問與抽取", "Questions & draws")};
        for (int index = 0; index < modeLabels.length; index += 1) {
            final int current = index;
            TextView filter = art.shelfFilter(modeLabels[index], current == 0, () -> {
                mode[0] = modeIds[current];
                // Selection is matched by child position, so exactly the tapped filter stays
                // marked.
                for (int child = 0; child < modes.getChildCount(); child += 1) {
                    modes.getChildAt(child).setSelected(child == current);
                }
                render.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, a.dp(40));
            if (current > 0) params.setMarginStart(a.dp(5));
            modes.addView(filter, params);
        }
        // Every search value replaces query and triggers a full re-render.
        art.search(search, t("查找项目", "查找項目", "Find a reading"), 43, 9, false, value -> {
            query[0] = value;
            render.run();
        });
        browse.setPadding(0, a.dp(17), 0, 0);
        // The first render runs only after every control and section exists.
        render.run();
    }

    private void addReadingTopics(LinearLayout shelf, List<JSONObject> topics, List<JSONObject> projects,
            List<JSONObject> hosts) {
        if (topics.isEmpty()) return;
        // Maps the locale to an index into the topic's label, question and reason arrays: "en"
        // gives 2, "zh-TW" gives 1, anything else gives 0.
        int language = "en".equals(a.locale()) ? 2 : "zh-TW".equals(a.locale()) ? 1 : 0;
        LinearLayout rail = art.rail(shelf);
        LinearLayout detail = section(shelf);
        for (JSONObject topic : topics) {
            JSONArray labels = topic.optJSONArray("label");
            // Topics without a label in the current language get no chip at all.
            if (labels == null || labels.optString(language).isEmpty()) continue;
            TextView chip = art.shelfFilter(labels.optString(language), false, () -> {
                detail.removeAllViews();
                for (int index = 0; index < rail.getChildCount(); index += 1) {
                    View item = rail.getChildAt(index);
                    // Chips are matched through the tag set below, which equals the topic id, so
                    // only the tapped topic shows as selected.
                    item.setSelected(word(topic, "id").equals(item.getTag()));
                }
                JSONArray questions = topic.optJSONArray("question");
                if (questions != null) textIfPresent(detail, questions.optString(language));
                for (JSONObject method : rows(topic, "methods")) {
                    JSONObject project = find(projects, word(method, "id"));
                    // Methods whose id is not among the projects are silently skipped.
                    if (project == null) continue;
                    JSONArray reason = method.optJSONArray("reason");
                    String title = readingName(project);
                    a.card(detail, title, reason == null ? "" : reason.optString(language),
                            () -> a.detail(title, "study", next -> {
                                readingNavigation(next, true);
                                readingContent(next, project, find(hosts, word(project, "hostId")));
                            }));
                }
            });
            chip.setTag(word(topic, "id"));
            rail.addView(chip, new LinearLayout.LayoutParams(-2, a.dp(43)));
        }
    }

    private void hostPicker(LinearLayout shelf, List<JSONObject> hosts, String selected,
                            Consumer<String> change) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(art.title(t("选一位解读伙伴", "選一位解讀夥伴",
                "Choose your reading companion"), 20), new LinearLayout.LayoutParams(0, -2, 1));
        art.add(shelf, head, 22, 12);

        LinearLayout rail = art.rail(shelf);
        TextView all = art.lineAction(t("查看全部项目", "查看全部項目", "Browse all readings") + "  →", 12,
                NativeLibraryArt.IVORY, () -> {
                    for (int index = 0; index < rail.getChildCount(); index += 1) {
                        rail.getChildAt(index).setSelected(false);
                    }
                    // Child 1 of head is the "all" action added below, after the title. This
                    // depends on that add order.
                    head.getChildAt(1).setVisibility(View.GONE);
                    change.accept("");
                });
        head.addView(all);
        // The "all" action is visible only when a host starts out selected.
        all.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        for (JSONObject host : hosts) {
            String id = word(host, "id");
            LinearLayout card = new LinearLayout(a);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setMinimumHeight(a.dp(79));
            card.setPadding(a.dp(9), a.dp(8), a.dp(9), a.dp(8));
            card.addView(art.image(word(host, "portrait"), true, 200, true),
                    new LinearLayout.LayoutParams(a.dp(38), a.dp(42)));
            LinearLayout text = a.column();
            text.setPadding(a.dp(6), 0, 0, 0);
            text.addView(a.label(readingName(host), 16, NativeLibraryArt.IVORY, true));
            TextView specialty = art.note(localized(host.optJSONObject("specialty")), 12);
            specialty.setPadding(0, a.dp(5), 0, 0);
            specialty.setMaxLines(2);
            specialty.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(specialty);
            card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            art.shelfState(card, id.equals(selected), 14, () -> {
                // Tapping the selected card deselects it and reports "", which means all hosts and
                // hides the "all" action. Tapping another card selects only that one.
                boolean active = card.isSelected();
                for (int index = 0; index < rail.getChildCount(); index += 1) {
                    rail.getChildAt(index).setSelected(false);
                }
                card.setSelected(!active);
                all.setVisibility(active ? View.GONE : View.VISIBLE);
                change.accept(active ? "" : id);
            });
            art.railItem(rail, card, 168);
        }
        shelf.setPadding(0, 0, 0, a.dp(11));
    }

    private void addReading(LinearLayout rail, JSONObject item, JSONObject host) {
        String title = readingName(item);
        // The card summary joins the host's name and the project summary, and the host part is
        // empty when there is no host.
        String summary = join(host == null ? "" : readingName(host), localized(item.optJSONObject("summary")));
        a.card(rail, title, summary, () -> a.detail(title, detail -> readingContent(detail, item, host)));
    }

    private String desk(String image) {
        return NativeChristmas.readingDesk(a, image);
    }

    private void readingContent(LinearLayout shelf, JSONObject item, JSONObject host) {
        // The cover falls back to the default atelier image. Without a host, the generic reading
        // title replaces the host name.
        art.hero(shelf, desk(or(word(item, "cover"), "/reading-covers/wuwu-atelier.webp")),
                host == null ? readingTitle() : readingName(host), readingName(item), "",
                173, false);
        new NativeReadingGuide(a).reason(shelf, item);
        textIfPresent(shelf, localized(item.optJSONObject("summary")));
        String price = NativeReadingPurchase.priceLabel(a, item);
        // The purchase action appears only when the project has a price label.
        if (!price.isEmpty()) {
            a.action(shelf, t("填写资料 · ", "填寫資料 · ", "Enter your details · ") + price,
                    () -> new NativeReadingPurchase(a).open(word(item, "id"), readingName(item)));
        }
        if (host != null) {
            a.heading(shelf, readingName(host), localized(host.optJSONObject("specialty")));
            textIfPresent(shelf, localized(host.optJSONObject("personality")));
        }
        JSONArray fields = item.optJSONArray("fields");
        // Each field id is passed through field() and rendered only if it yields text.
        if (fields != null && fields.length() > 0) {
            a.heading(shelf, t("需要的信息", "需要的資料", "What this reading needs"), "");
            for (int index = 0; index < fields.length(); index += 1) {
                textIfPresent(shelf, field(fields.optString(index)));
            }
        }
        // The editorial and deliverable sections are skipped when languageObject returns null for
        // them.
        JSONObject editorial = languageObject(item.optJSONObject("editorial"));
        if (editorial != null) {
            a.heading(shelf, t("适合怎么问", "適合怎麼問", "A way to ask"), word(editorial, "question"));
            textIfPresent(shelf, word(editorial, "voice"));
        }
        JSONObject deliverable = languageObject(item.optJSONObject("deliverable"));
        if (deliverable != null) {
            a.heading(shelf, t("报告示范", "報告示範", "Example report"), word(deliverable, "description"));
            textIfPresent(shelf, word(deliverable, "sample"));
        }
        textIfPresent(shelf, t("梧问达人持续参与梧梧的解读训练，打磨各项目的解读方法。",
                "梧問達人持續參與梧梧的解讀訓練，精進各項目的解讀方法。",
                "Wuven’s practitioners help train Wuwu by continually refining each reading method."));
        new NativeReadingGuide(a).follow(shelf, item, host);
    }

    /** Loads the site presentation, then builds the expert shelf whether or not it arrived. */
    private void expertGrid(LinearLayout shelf, JSONObject data, boolean prepaid) {
        advisorCatalog = data;
        loading(shelf);
        get("/api/site-presentation", presentation -> {
            siteConfig = presentation.optJSONObject("config");
            shelf.removeAllViews();
            new ExpertShelf(shelf, data, prepaid).build();
        }, ignored -> {
            shelf.removeAllViews();
            new ExpertShelf(shelf, data, prepaid).build();
        });
    }

    private String dimensionName(String key) {
        switch (key) {
            case "career": return t("事业", "事業", "career");
            case "wealth": return t("财务", "財務", "finances");
            case "love": return t("爱情", "愛情", "love");
            case "learning": return t("学习", "學習", "learning");
            // Any key not listed falls through to the relationships label.
            default: return t("人际", "人際", "relationships");
        }
    }

    private String copy(String id, String fallback) {
        // The lookup path is config.pageCopy.<id>, and a missing link at any level returns the
        // fallback.
        JSONObject pageCopy = siteConfig == null ? null : siteConfig.optJSONObject("pageCopy");
        JSONObject value = pageCopy == null ? null : pageCopy.optJSONObject(id);
        if (value == null) return fallback;
        String picked = t(word(value, "zh-CN"), word(value, "zh-TW"), word(value, "en"));
        // An empty chosen string also returns the fallback. Example: with
        // {"zh-CN":"","zh-TW":"","en":""} under the id, the caller's fallback is used.
        return picked.isEmpty() ? fallback : picked;
    }

}
