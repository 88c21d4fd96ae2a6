/*
 * Builds the library screens of the native app: the saved-threads list with its detail pages, the
 * "find your way" landing page with its entry cards, the daily message, and the method library
 * with its book selector and FAQ. Remote data comes through get calls to "/api/me" and
 * "/api/experiences". Before records are drawn, the account is fetched again so nothing loaded for
 * one user is shown after the sign-in has changed. Every user-facing string is given in three
 * language variants to t, and layout pieces come from art and the activity a.
 */
package vip.wuven.nativeapp;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    /**
     * The position of each book sets its cover file and letter label in methodLibrary, so index 0
     * becomes "book-a.webp" and "A — …", and reordering the array changes both.
     */
    private static final Book[] BOOKS;
    private final NativeActivity a;
    private final NativeLibraryArt art;

    /**
     * Clears the parent and shows a loading state, then fetches "/api/me". With a user id it
     * fetches "/api/experiences" and checks ownership again before drawing any cards.
     */
    private void threads(LinearLayout parent) {
        parent.removeAllViews();
        loading(parent);
        // The error message is ignored, and the retry rebuilds the whole screen from the first
        // request.
        Consumer<String> failure = message -> failure(parent, () -> threads(parent));
        Consumer<JSONObject> signedIn = account -> {
            String userID = word(account.optJSONObject("user"), "userId");
            // An empty userId counts as signed out, so a prompt and a shortcut to tab 4 replace
            // the list.
            if (userID.isEmpty()) {
                parent.removeAllViews();
                a.text(parent, t("登录后可以查看你的记录。", "登入後可以查看你的紀錄。", "Sign in to read your records."));
                a.action(parent, t("前往我的", "前往我的", "Go to Me"), () -> a.select(4));
                return;
            }
            get("/api/experiences", reflections -> checkOwner(parent, userID, () -> {
                parent.removeAllViews();
                for (JSONObject reflection : rows(reflections, "records")) {
                    String kind = word(reflection, "kind");
                    // Only exploration, decision and context records become cards. Any other kind,
                    // or a missing one, is skipped.
                    if (!"exploration".equals(kind) && !"decision".equals(kind) && !"context".equals(kind)) continue;
                    String title = word(reflection, "title");
                    // Each card opens its own detail page. That page checks ownership again when
                    // it opens, since it can be opened long after the list was loaded.
                    a.card(parent, title, word(reflection, "summary"), () -> a.detail(title, detail -> {
                        loading(detail);
                        checkOwner(detail, userID, () -> {
                            detail.removeAllViews();
                            a.heading(detail, title, word(reflection, "createdAt"));
                            textIfPresent(detail, word(reflection, "summary"));
                            // The payload may be null when the record has none; it is passed to
                            // NativeDirection.read unchanged along with the kind.
                            NativeDirection.read(a, detail, kind, reflection.optJSONObject("payload"));
                        }, message -> failure(detail, () -> a.select(4)));
                    }));
                }
                // Zero children after the loop means no records came back or every one was
                // filtered out by kind, so an empty-state message is shown instead.
                if (parent.getChildCount() == 0) {
                    a.text(parent, t("暂时没有已保存的脉络记录。", "暫時沒有已儲存的脈絡紀錄。", "There are no saved threads yet."));
                }
            }, failure), failure);
        };
        get("/api/me", signedIn, failure);
    }

    // Runs ready only while the signed-in user is still the one the records were loaded for.
    private void checkOwner(LinearLayout parent, String userID, Runnable ready, Consumer<String> failure) {
        get("/api/me", account -> {
            // The account is fetched fresh on every check rather than cached, so a sign-out made
            // elsewhere is caught here.
            String currentUserID = word(account.optJSONObject("user"), "userId");
            // Calling equals on the stored userID means a null or missing current id just fails
            // the match instead of throwing.
            if (userID.equals(currentUserID)) {
                ready.run();
                return;
            }
            // On a mismatch, ready is never run, and the parent keeps only the notice and the
            // shortcut to tab 4.
            parent.removeAllViews();
            a.text(parent, t("登录状态已更新，请从「我的」继续。", "登入狀態已更新，請從「我的」繼續。", "Your sign-in changed. Continue from Me."));
            a.action(parent, t("前往我的", "前往我的", "Go to Me"), () -> a.select(4));
        }, failure);
    }

    /**
     * Lays out the landing page from top to bottom. The order of the calls here is the on-screen
     * order.
     */
    private void understanding(LinearLayout parent) {
        art.lead(parent, "WUVEN · FIND YOUR WAY", t("有件事想不通，从这里开始", "有件事想不通，從這裡開始", "Something on your mind? Start here."), t("先看见此刻的需要。得到一点清晰后，你可以继续，也可以停在这里。", "先看見此刻的需要。得到一點清晰後，你可以繼續，也可以停在這裡。", "Begin with what you need now. Take a little clarity with you, or stay and explore further."));
        art.promo(parent, "✧", t("和梧梧聊聊", "和梧梧聊聊", "Talk to Wuwu"), "", () -> a.openWuwu(null));
        art.lead(parent, t("不用先把事情整理好。", "不用先把事情整理好。", "You don’t need to have it all worked out."), t("从此刻最在意的一件事开始", "從此刻最在意的一件事開始", "Start with what matters to you now."), t("一点启发 · 一次整理 · 一个选择 · 一段延续", "一點啟發 · 一次整理 · 一個選擇 · 一段延續", "Inspiration · Reflection · Choice · Continuity"));
        understandingCards(parent);
        art.promo(parent, "◇", t("想和真人一起再看深一点？", "想和真人一起再看深一點？", "Would you like to go further with a person?"), t("真人咨询独立预约，无需先购买探索方法。", "真人諮詢獨立預約，無需先購買探索方法。", "Human consultations are separate. No method purchase is required."), () -> a.select(2));
        art.heading(parent, methodsTitle(), "");
        LinearLayout shelf = art.row(parent);
        art.equal(shelf, art.tile("/method-library/shelf-insideme-v1.webp", "Inside Me", t("公开示范", "公開示範", "Public example"), 0.72F, 15, () -> a.detail("Inside Me", this::insideMe)), 8);
        art.equal(shelf, art.tile("/method-library/shelf-lotr-v1.webp", "Love on the Rocks", t("三册关系方法", "三冊關係方法", "Three guides for relationships"), 0.72F, 15, this::openMethods), 8);
    }

    /**
     * Builds two rows of two equal-width cards. Each card opens its own flow through a method
     * reference.
     */
    private void understandingCards(LinearLayout parent) {
        String expert = t("从这里开始", "從這裡開始", "Start here");
        LinearLayout row = art.row(parent);
        art.equal(row, art.miniCard("✧", dailyTitle(), t("翻开一条启发，带走一个今天可以想想的问题。", "翻開一則啟發，帶走一個今天可以想想的問題。", "Open a reflection and take one useful question into your day."), expert, -381209271, true, this::openDailyMessage), 8);
        art.equal(row, art.miniCard("問", reflectionTitle(), t("直接说出困惑，再按需要整理事实、感受和未知。", "直接說出困惑，再按需要整理事實、感受與未知。", "Start with your question. Then make room for facts, feelings and what is still unknown."), expert, -432590771, true, this::openReflection), 8);
        row = art.row(parent);
        art.equal(row, art.miniCard("↗", decisionTitle(), t("看看你在意什么，比较选项的代价与还缺的信息。", "看看你在意什麼，比較選項的代價與還缺的資訊。", "Compare what matters, the trade-offs, and the information you still need."), expert, -381536978, true, this::openDecision), 8);
        art.equal(row, art.miniCard("∞", threadsTitle(), t("回看自己选择保存的记录，让新的理解接着发生。", "回看自己選擇保存的紀錄，讓新的理解接著發生。", "Return to the reflections you chose to save, with room for your understanding to change."), expert, -432654520, this::openThreads), 8);
    }

    /**
     * The ask block and the tarot block are added to the same parent in that order, so the ask
     * block appears above.
     */
    private void dailyMessage(LinearLayout parent) {
        new NativeDailyAsk(a).render(parent, "today", null);
        new NativeDailyTarot(a).render(parent);
    }

    /**
     * Reads the localized "methods" copy. The covers and the first detail are built before the
     * null check on root, so the selector still appears when that copy is absent.
     */
    private void methodLibrary(LinearLayout parent) {
        JSONObject root = NativePlatformCopy.localized(a, a.locale()).optJSONObject("methods");
        List<JSONObject> methods = copyObjects(root, "methods");
        art.add(parent, art.lineAction("←  " + t("返回探索工具", "返回探索工具", "Back to exploration tools"), 14, NativeLibraryArt.GOLD, a::back), 4, 13);

        LinearLayout reader = a.column();
        reader.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        reader.setBackground(art.shape(a.theme().tone(-1105061336), a.theme().tone(-568782051), NativeLibraryArt.EDGE, 18));
        art.add(reader, art.note(methodsTitle(), 12), 0, 7);
        art.add(reader, art.title(t("有些心事，值得换一种问法。", "有些心事，值得換一種問法。", "Some things need a different question."), 23), 0, 8);
        art.add(reader, art.note(t("把关系看清楚，不必急着下结论。这里收藏有方向、有边界的探索方法。", "把關係看清楚，不必急著下結論。這裡收藏有方向、有邊界的探索方法。", "See a relationship more clearly, without rushing to conclusions. These methods offer a direction and clear boundaries."), 14), 0, 3);
        art.add(reader, art.lineAction("Inside Me  ↗", 13, NativeLibraryArt.GOLD, () -> a.detail("Inside Me", "methods", 1, this::insideMe)), 0, 0);
        art.add(parent, reader, 0, 12);

        LinearLayout selector = a.column();
        selector.setPadding(a.dp(16), a.dp(17), a.dp(16), a.dp(16));
        selector.setBackground(art.shape(a.theme().tone(-736291037), a.theme().tone(-568518877), 0, 18));
        art.add(parent, selector, 0, 10);
        art.add(selector, art.title(t("此刻，你想看清关系里的什么？", "此刻，你想看清關係裡的什麼？", "What would you like to see more clearly in your relationship?"), 19), 0, 19);

        LinearLayout coverRow = art.row(selector);
        LinearLayout detail = a.column();
        detail.setPadding(a.dp(15), a.dp(14), a.dp(15), a.dp(14));
        detail.setBackground(art.shape(a.theme().tone(-165800414), a.theme().tone(-132574178), NativeLibraryArt.EDGE, 15));
        // selected is an effectively final copy of i for the click handler. For i = 1 the cover
        // loads "book-b.webp" and is labelled "B — " plus the title.
        for (int i = 0; i < BOOKS.length; i++) {
            int selected = i;
            String title = display(BOOKS[i].title);
            View cover = art.volume("/method-library/book-" + (char) ('a' + i) + ".webp", (char) ('A' + i) + " — " + title, title, () -> {
                // Selection is exclusive: a tap marks only the tapped cover and clears the rest.
                for (int j = 0; j < coverRow.getChildCount(); j++) coverRow.getChildAt(j).setSelected(j == selected);
                replaceMethod(detail, selected, root, methods);
            });
            // The first cover starts selected, which matches the replaceMethod call with index 0
            // below.
            cover.setSelected(i == 0);
            art.equal(coverRow, cover, 8);
        }
        art.add(selector, detail, 8, 0);
        replaceMethod(detail, 0, root, methods);

        if (root == null) return;
        JSONObject collection = root.optJSONObject("collection");
        if (collection != null) {
            String title = word(collection, "name"), body = word(collection, "subtitle");
            art.promo(parent, "A—C", title, body, () -> {
                for (int i = 0; i < coverRow.getChildCount(); i++) coverRow.getChildAt(i).setSelected(false);
                // After every cover is cleared, index -1 is passed instead of a book position for
                // the collection view.
                replaceMethod(detail, -1, root, methods);
                // Asks the scroll container to bring the top 180dp of the detail panel into view.
                detail.requestRectangleOnScreen(new Rect(0, 0, detail.getWidth(), a.dp(180)), false);
            });
        }
        JSONObject insideMe = root.optJSONObject("inside");
        if (insideMe != null) art.promo(parent, "◇", word(insideMe, "title"), word(insideMe, "body"), this::openInsideMe);

        // Falls back to the built-in "Questions" title when faqTitle is empty.
        LinearLayout faqPanel = art.disclosure(parent, or(word(root, "faqTitle"), t("常见问题", "常見問題", "Questions")));
        JSONArray faq = NativePlatformCopy.rows(root, "faq");
        for (int i = 0; i < faq.length(); i++) {
            JSONArray row = faq.optJSONArray(i);
            // Each FAQ row is read as an array of question, answer and tag. Rows that are not
            // arrays, and rows tagged "purchase", are skipped.
            if (row == null || "purchase".equals(row.optString(2))) continue;
            // Every kept question gets its own nested disclosure inside faqPanel, with the answer
            // as its text.
            a.text(art.disclosure(faqPanel, row.optString(0)), row.optString(1));
        }
        a.text(parent, word(root, "closing"));
    }

    /**
     * Holds one book's text as string arrays. The title is shown through display, and the
     * questions form a two-level array.
     */
    private static final class Book {
        final String[] title;
        final String[] note;
        final String[][] questions;
        Book(String[] title, String[] note, String[][] questions) {
            this.title = title;
            this.note = note;
            this.questions = questions;
        }
    }
}
