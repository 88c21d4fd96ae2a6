/*
 * Fetches a fixed set of site pages as HTML, parses them into NativeLegalArticle, and builds
 * native views for them instead of a web view. open decides between this path and app.openWeb.
 * load shows a spinner, runs fetch on one shared background thread, and posts either document or
 * failure back to the main looper. document fills boxes from the article's rows and records
 * section anchors, which jump, the contents links and destination's in-page links look up when
 * tapped. destination sorts each link by its resolved URI into in-app page, support chat, mail,
 * site, outside browser or plain text.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads only the whitelisted first-party pages and renders their typed prose. */
final class NativeLegal {
    /**
     * Exact, case-sensitive paths; handles compares with equals, so "/privacy/" or "/privacy?x=1"
     * fall through to the web view.
     */
    private static final String[] PAGES = {"/privacy", "/terms", "/refund-policy", "/support"};
    /**
     * Cap of 2 MiB (2,097,152 bytes), applied both to the declared Content-Length and to the bytes
     * actually read.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * A single daemon thread, so fetches from every instance run one after another, and a pending
     * fetch does not keep the process alive.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lumen-legal");
        thread.setDaemon(true);
        return thread;
    });

    private final NativeActivity app;
    /**
     * Run when a /chat link carries advisor=support; may be null, in which case such links open
     * through app.openLink.
     */
    private final Runnable support;

    NativeLegal(NativeActivity app, Runnable support) {
        this.app = app;
        this.support = support;
    }

    static boolean handles(String path) {
        for (String page : PAGES) {
            if (page.equals(path)) return true;
        }
        return false;
    }

    /**
     * Paths outside PAGES go to the web view unchanged; app.detail is handed a callback that fills
     * the supplied content column through load.
     */
    void open(String path, String title) {
        if (!handles(path)) {
            app.openWeb(path, title);
            return;
        }
        app.detail(title, content -> load(content, path));
    }

    /**
     * Also used by the retry link in failure, so it first clears whatever failure views are there.
     */
    private void load(LinearLayout content, String path) {
        content.removeAllViews();
        ProgressBar spinner = new ProgressBar(app);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(app.accent()));
        LinearLayout.LayoutParams spin = new LinearLayout.LayoutParams(app.dp(30), app.dp(30));
        spin.gravity = Gravity.CENTER_HORIZONTAL;
        spin.setMargins(0, app.dp(40), 0, app.dp(40));
        content.addView(spinner, spin);
        // Read here on the calling thread and captured, so the background task never touches the
        // activity.
        String locale = app.locale();
        Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            NativeLegalArticle article = null;
            // Any exception from fetching or parsing leaves article null, which the main-thread
            // step turns into the failure view.
            try { article = NativeLegalArticle.parse(fetch(path, locale)); } catch (Exception failure) { }
            NativeLegalArticle loaded = article;
            main.post(() -> {
                // The activity may be gone by the time the fetch returns; adding views then is
                // skipped.
                if (app.isFinishing() || app.isDestroyed()) return;
                content.removeAllViews();
                if (loaded == null) failure(content, path);
                else document(content, path, loaded);
            });
        });
    }

    /**
     * Throws IOException on any unexpected response, so load's catch sees every rejection the same
     * way.
     */
    private static String fetch(String path, String locale) throws IOException {
        URI uri = NativeApi.sameOrigin(path);
        HttpURLConnection client = (HttpURLConnection) uri.toURL().openConnection();
        try {
            client.setConnectTimeout(10_000);
            client.setReadTimeout(20_000);
            // With redirects off, a 301 or 302 reaches the status check below and fails instead of
            // being followed.
            client.setInstanceFollowRedirects(false);
            client.setUseCaches(false);
            client.setRequestProperty("User-Agent", "LumenAndroid/1.2.0");
            client.setRequestProperty("Accept", "text/html");
            client.setRequestProperty("Accept-Language", locale);
            if (client.getResponseCode() != 200) throw new IOException("status");
            String type = client.getContentType();
            // getContentLengthLong returns -1 when the length is unknown, which passes here; the
            // read loop then enforces the cap. The path comparison rejects a response whose URL
            // path differs from the requested one.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/html")
                    || client.getContentLengthLong() > MAX_BYTES || !uri.getPath().equals(client.getURL().getPath())) {
                throw new IOException("not a page");
            }
            try (InputStream input = client.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a body of exactly MAX_BYTES is accepted but one
                    // more byte aborts, e.g. 2,097,000 + 8192 > 2,097,152 throws.
                    if (output.size() + read > MAX_BYTES) throw new IOException("too large");
                    output.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the Content-Type names.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            client.disconnect();
        }
    }

    private void document(LinearLayout parent, String currentPath, NativeLegalArticle article) {
        NativeSettingsKit k = new NativeSettingsKit(app);
        // Filled as sections are built; every link reads it only when tapped, so links placed
        // above their target section still find it.
        Map<String, View> anchors = new HashMap<>();
        rows(k.box(parent), k, article.introduction, currentPath, anchors);
        if (article.contents != null) {
            LinearLayout box = k.box(parent);
            LinearLayout links = app.column();
            links.setVisibility(View.GONE);
            disclosure(box, k, article.contents.title, links);
            box.addView(links);
            for (NativeLegalArticle.Link link : article.contents.links) {
                // The href's first character is dropped on the assumption it is "#"; an unknown
                // anchor gives null and jump does nothing.
                link(links, k, link.label, () -> jump(anchors.get(link.href.substring(1))));
            }
        }
        for (NativeLegalArticle.Section section : article.sections) {
            LinearLayout box = k.box(parent);
            if (section.title != null && !section.title.isEmpty()) {
                TextView heading = k.serif(section.title, 20);
                heading.setLineSpacing(app.dp(3), 1f);
                k.add(box, heading, 0, 4);
            }
            rows(box, k, section.rows, currentPath, anchors);
            // The whole section box is the anchor, so jumping scrolls to the section's heading
            // rather than to a row inside it.
            if (section.anchor != null) anchors.put(section.anchor, box);
        }
        // Back link closes the page through app.back instead of loading another one.
        if (article.back != null) link(parent, k, article.back.label, app::back);
    }

    /**
     * Builds a tappable header row that toggles target between GONE and VISIBLE and rotates the
     * arrow to match.
     */
    private void disclosure(LinearLayout parent, NativeSettingsKit k, String title, View target) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(44));
        row.addView(k.strong(title, 15, k.th.ink), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView marker = k.text("›", 19, k.th.accent);
        marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(marker);
        k.clickable(row, () -> {
            // Decided from the target's current visibility on each tap, so state lives in the view
            // rather than in a field.
            boolean open = target.getVisibility() != View.VISIBLE;
            target.setVisibility(open ? View.VISIBLE : View.GONE);
            marker.animate().rotation(open ? 90f : 0f).setDuration(160).start();
            row.setContentDescription(title + app.t("，", "，", ", ")
                    + app.t(open ? "已展开" : "已收起", open ? "已展開" : "已收合", open ? "Expanded" : "Collapsed"));
            NativeSettingsKit.tick(row);
        });
        // Initial description says collapsed because document creates the links view as GONE
        // before calling this.
        row.setContentDescription(title + app.t("，", "，", ", ") + app.t("已收起", "已收合", "Collapsed"));
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void rows(LinearLayout parent, NativeSettingsKit k, List<NativeLegalArticle.Row> rows, String path, Map<String, View> anchors) {
        for (NativeLegalArticle.Row row : rows) {
            // Kind 0 is selectable body text, 1 a bold accessibility heading, 2 smaller muted
            // text; any other value is treated as a link row.
            switch (row.kind) {
                case NativeLegalArticle.Row.BODY -> {
                    TextView text = k.text(row.text, 15, k.th.ink);
                    text.setLineSpacing(app.dp(5), 1f);
                    text.setTextIsSelectable(true);
                    k.add(parent, text, 4, 6);
                }
                case NativeLegalArticle.Row.HEADING -> {
                    TextView heading = k.strong(row.text, 15, k.th.ink);
                    heading.setAccessibilityHeading(true);
                    k.add(parent, heading, 6, 4);
                }
                case NativeLegalArticle.Row.METADATA -> {
                    TextView hint = k.text(row.text, 13, k.th.muted);
                    hint.setLineSpacing(app.dp(4), 1f);
                    k.add(parent, hint, 2, 6);
                }
                default -> destination(parent, k, row.link, path, anchors);
            }
        }
    }

    /**
     * Resolves href against this page's URI, so relative links such as "terms" or "#refunds" are
     * interpreted as they would be in the page.
     */
    private void destination(LinearLayout parent, NativeSettingsKit k, NativeLegalArticle.Link link, String path, Map<String, View> anchors) {
        URI resolved;
        try {
            resolved = NativeApi.sameOrigin(path).resolve(link.href);
        } catch (IllegalArgumentException malformed) {
            resolved = null;
        }
        // Unresolvable hrefs and URIs carrying user info are shown as unclickable text.
        if (resolved == null || resolved.getUserInfo() != null) {
            plain(parent, k, link.label);
            return;
        }
        URI target = resolved;
        boolean wuven = "https".equals(resolved.getScheme()) && "lumen.example".equals(resolved.getHost())
                && (resolved.getPort() == -1 || resolved.getPort() == 443);
        // Checked on the raw href, before any host test, so fragment-only links always stay
        // in-page.
        if (link.href.startsWith("#")) {
            link(parent, k, link.label, () -> jump(anchors.get(link.href.substring(1))));
        } else if (wuven && handles(resolved.getPath())) {
            // A fresh instance keeps the same support runnable, so chat links on the next page
            // still reach it.
            link(parent, k, link.label, () -> new NativeLegal(app, support).open(target.getPath(), link.label));
        } else if (wuven && "/chat".equals(resolved.getPath())) {
            link(parent, k, link.label, () -> {
                String query = target.getRawQuery() == null ? "" : target.getRawQuery();
                // Matches advisor=support as a whole parameter: "a=1&advisor=support" matches,
                // "advisor=supporter" does not.
                if (support != null && query.matches("(?:.*&)?advisor=support(?:&.*)?")) support.run();
                else app.openLink(Uri.parse(target.toString()));
            });
        } else if ("mailto".equals(resolved.getScheme())) {
            link(parent, k, link.label, () -> outside(new Intent(Intent.ACTION_SENDTO, Uri.parse(target.toString()))));
        } else if ("https".equals(resolved.getScheme()) && resolved.getHost() != null) {
            link(parent, k, link.label, () -> {
                if (wuven) {
                    // Keeps the raw path and query but drops any fragment when handing a same-host
                    // page to app.site.
                    app.site(target.getRawPath() + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()));
                } else {
                    outside(new Intent(Intent.ACTION_VIEW, Uri.parse(target.toString())).addCategory(Intent.CATEGORY_BROWSABLE));
                }
            });
        } else {
            plain(parent, k, link.label);
        }
    }

    /**
     * Used for intents leaving the app; when no activity can take them or launching is refused, a
     * toast replaces the crash.
     */
    private void outside(Intent intent) {
        try {
            app.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            Toast.makeText(app, app.t("暂时无法打开。", "暫時無法開啟。", "This couldn’t be opened."), Toast.LENGTH_SHORT).show();
        }
    }

    private void plain(LinearLayout parent, NativeSettingsKit k, String label) {
        k.add(parent, k.text(label, 15, k.th.ink), 4, 6);
    }

    /**
     * Full-width tappable row with an accent label and an arrow hidden from accessibility, so
     * screen readers announce only the label.
     */
    private void link(LinearLayout parent, NativeSettingsKit k, String label, Runnable action) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(44));
        TextView text = k.strong(label, 14, k.th.accent);
        text.setLineSpacing(app.dp(3), 1f);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView marker = k.text("›", 15, k.th.accent);
        marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spaced.setMarginStart(app.dp(6));
        row.addView(marker, spaced);
        row.setContentDescription(label);
        k.clickable(row, action);
        k.add(parent, row, 0, 0);
    }

    /**
     * Adds up getTop from the section through each ancestor until the one whose parent is a
     * ScrollView, then scrolls 8dp above that sum, never below 0. E.g. box top 600 inside a column
     * at top 40 gives 640, minus 24 at density 3 gives 616.
     */
    private void jump(View section) {
        if (section == null) return;
        int offset = 0;
        View current = section;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (parent instanceof ScrollView scroll) {
                scroll.smoothScrollTo(0, Math.max(0, offset - app.dp(8)));
                break;
            }
            offset += current.getTop();
            current = parent instanceof View ? (View) parent : null;
        }
        // Sent even if no ScrollView was found, so accessibility focus still moves to the section.
        section.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * The message is a polite live region so screen readers announce it when it replaces the
     * spinner.
     */
    private void failure(LinearLayout content, String path) {
        NativeSettingsKit k = new NativeSettingsKit(app);
        LinearLayout box = k.box(content);
        TextView message = k.text(app.t("暂时无法读取此文件。", "暫時無法讀取此文件。", "This document could not be loaded."), 15, k.th.ink);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        k.add(box, message, 0, 6);
        // Retry reuses the same content column, which load clears before showing the spinner
        // again.
        link(box, k, app.t("重新加载", "重新載入", "Try again"), () -> load(content, path));
        link(box, k, app.t("在浏览器打开", "在瀏覽器開啟", "Open in browser"), () -> app.site(path));
    }
}
