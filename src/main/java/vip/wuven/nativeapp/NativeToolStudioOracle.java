/*
 * Builds the oracle screen inside a studio body: either a chooser linking to three decks, or, for
 * a single deck, a setup panel (spread, question, draw method), a stage for picking or revealing,
 * and a result area. begin() chooses a seed. For the daily spread it comes from the account and
 * the date; otherwise it is random, and the user may hand-pick positions first. calculate() then
 * sends the seed to studio.compute and renders the reply as revealable cards or as a flower whose
 * petals are pulled. Every reset() bumps revision, and each asynchronous callback compares a
 * captured generation against it, so a stale reply never draws over a newer run. For members it
 * also lists recent saved readings that can be reopened.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioOracle {
    /**
     * Draw-method choices for the card decks. Both map to keys "manual" and "auto", which begin()
     * and flower() test.
     */
    private static final NativeToolStudioData.Option[] DRAW = {
            NativeToolStudioData.option("manual", "亲手选择", "親手選擇", "Choose my cards", 0),
            NativeToolStudioData.option("auto", "为我抽选", "為我抽選", "Choose for me", 0)
    };
    /**
     * Same two keys as DRAW with flower wording, so the mode.key() checks work unchanged for the
     * flower deck.
     */
    private static final NativeToolStudioData.Option[] FLOWER = {
            NativeToolStudioData.option("manual", "亲手摘花瓣", "親手摘花瓣", "Pick the petals", 0),
            NativeToolStudioData.option("auto", "让花瓣慢慢落下", "讓花瓣慢慢落下", "Let the petals fall", 0)
    };

    private final NativeActivity app;
    private final NativeToolStudio studio;
    private final LinearLayout body;
    /**
     * Zero-based card indices the user has tapped, in tap order; sent as the "positions" array
     * when the pick is confirmed.
     */
    private final List<Integer> picked = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Deck id; "oracle" means show the deck chooser only, and every other field stays null in that
     * case.
     */
    private String deck;
    /**
     * Spread descriptions fetched asynchronously; null until the options call returns, so
     * currentSpread() must tolerate it.
     */
    private JSONArray spreads;
    /**
     * Null for the flower deck, which has no spreads; code that reads it checks this or runs only
     * for card decks.
     */
    private NativeToolStudio.Choice spread;
    private NativeToolStudio.Choice mode;
    private EditText question;
    private Button start;
    private Button positions;
    private TextView status;
    private TextView spreadDescription;
    private LinearLayout stage;
    private LinearLayout result;
    private LinearLayout setup;
    private JSONArray cards;
    /**
     * One flag per drawn card, indexed like cards; reveals counts the true entries so completion
     * is a single comparison.
     */
    private boolean[] revealed;
    private int reveals;
    private Button done;
    /**
     * Generation counter raised by every reset(); async work captures it and drops its result if
     * it has changed.
     */
    private int revision;

    NativeToolStudioOracle(NativeToolStudio studio, LinearLayout body, String deck) {
        this.studio = studio;
        app = studio.app;
        this.body = body;
        this.deck = deck;
    }

    void show() {
        if ("oracle".equals(deck)) {
            // The "oracle" deck is only a menu: each button opens a fresh studio for the chosen
            // deck, and nothing else in this class is set up.
            LinearLayout root = studio.panel(body, 16, 12);
            studio.title(root, studio.tr("选一种相遇", "選一種相遇", "Choose a deck"), 19, 0, 8);
            for (String id : new String[]{"lenormand", "sibilla", "flower-oracle"}) {
                NativeToolStudioData.Tool tool = NativeToolStudioData.get(id);
                Button button = studio.button(root, tool.name.get(app) + "   ›", false, () -> new NativeToolStudio(app).open(id));
                button.setContentDescription(tool.name.get(app) + NativeFreeTag.spoken(app));
                LinearLayout row = new LinearLayout(app);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.setMarginEnd(app.dp(7));
                badgeParams.topMargin = app.dp(1);
                row.addView(NativeFreeTag.create(app), badgeParams);
                studio.note(row, tool.description.get(app), 12, 0, 0);
                ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).weight = 1;
                ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).width = 0;
                studio.add(root, row, 3, 9);
            }
            return;
        }
        // Flower has no spread options; the two card decks get their own option tables.
        NativeToolStudioData.Option[] options = "flower-oracle".equals(deck) ? null
                : "lenormand".equals(deck) ? NativeToolStudioData.LENORMAND : NativeToolStudioData.SIBILLA;
        setup = studio.panel(body, 16, 12);
        boolean flower = "flower-oracle".equals(deck);
        if (!flower) {
            // Default spread index differs per deck (2 for one deck, 1 for the other); changing it
            // resets the run.
            spread = studio.choice(setup, studio.tr("选择一幅牌阵", "選擇一幅牌陣", "Choose a spread"), options,
                    "lenormand".equals(deck) ? 2 : 1, this::reset);
            spreadDescription = studio.note(setup, "", 13, 5, 0);
            positions = studio.button(setup, studio.tr("查看牌位说明", "查看牌位說明", "View spread positions"), false, this::showPositions);
            positions.setVisibility(View.GONE);
        }
        // stage is assigned only further down, so the null check keeps an early edit callback from
        // resetting before setup is complete.
        question = studio.question(setup, 500, () -> {
            if (stage != null) reset();
        });
        mode = studio.choice(setup, studio.tr("抽选方式", "抽選方式", "Draw method"), flower ? FLOWER : DRAW, 0, this::reset);
        status = studio.status(setup);
        start = studio.button(setup, flower
                ? studio.tr("开始摘花瓣", "開始摘花瓣", "Begin with a flower")
                : studio.tr("洗牌，开始这次探索", "洗牌，開始這次探索", "Shuffle and begin"), true, this::begin);
        stage = app.column();
        studio.add(body, stage, 0, 0);
        result = app.column();
        studio.add(body, result, 0, 0);
        // History is skipped for the flower deck, matching drawHistory's filter, which only keeps
        // the two card decks.
        if (!flower) history();
        // Runs once here so the status, the spread text and the mode visibility match the initial
        // choice.
        reset();
        if (!flower) {
            // Fetches the spread list; on arrival the description and positions button refresh.
            // Errors are ignored, leaving just the card count shown.
            studio.compute(deck, NativeToolStudio.set(studio.input(), "action", "options"), body, data -> {
                spreads = data.optJSONArray("spreads");
                showSpreadDescription();
            }, ignored -> { });
        }
    }

    private void reset() {
        // Any callback that captured the old value will now see a mismatch and return without
        // touching the views.
        revision++;
        stage.removeAllViews();
        result.removeAllViews();
        studio.message(status, "");
        picked.clear();
        start.setEnabled(true);
        showSpreadDescription();
        // The daily spread always uses a per-account seed, so the draw-method choice is hidden and
        // a note explains why.
        boolean daily = spread != null && "daily".equals(spread.key());
        mode.group.setVisibility(daily ? View.GONE : View.VISIBLE);
        if (daily) studio.message(status, studio.tr("同一账号在同一天，保留同一张提醒。",
                "同一帳號在同一天，保留同一張提醒。", "The same account receives the same card each day."));
    }

    private JSONObject currentSpread() {
        // Returns the spreads entry whose "id" matches the selected key, or null when the list has
        // not arrived or has no match.
        if (spreads == null) return null;
        for (int i = 0; i < spreads.length(); i++) {
            JSONObject item = spreads.optJSONObject(i);
            if (item != null && spread.key().equals(item.optString("id"))) return item;
        }
        return null;
    }

    private void showSpreadDescription() {
        if (spreadDescription == null) return;
        JSONObject item = currentSpread();
        // Count comes from the local option, so text shows even before spreads load; the server
        // description is appended once it exists.
        String count = spread.selected().count + studio.tr(" 张", " 張", " cards");
        spreadDescription.setText(item == null ? count : count + " · " + item.optString("description"));
        // The positions button appears only when the matched spread carries a "positions" array.
        positions.setVisibility(item != null && item.optJSONArray("positions") != null ? View.VISIBLE : View.GONE);
    }

    private void showPositions() {
        JSONObject item = currentSpread();
        JSONArray array = item == null ? null : item.optJSONArray("positions");
        if (array == null) return;
        // Builds numbered labels, e.g. a three-entry array gives "1 · …", "2 · …", "3 · …"; a
        // non-object entry yields an empty label.
        String[] items = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject position = array.optJSONObject(i);
            items[i] = (i + 1) + " · " + (position == null ? "" : position.optString("label"));
        }
        new AlertDialog.Builder(app).setTitle(spread.selected().label.get(app)).setItems(items, null)
                .setPositiveButton(studio.tr("关闭", "關閉", "Close"), null).show();
    }

    private void begin() {
        // Clears the previous run and advances revision first, so the generation captured below
        // belongs to this run.
        reset();
        studio.closeKeys(start);
        if (spread != null && "daily".equals(spread.key())) {
            // Start stays disabled while the account lookup is in flight, to avoid parallel
            // requests.
            int generation = revision;
            start.setEnabled(false);
            app.get("/api/me", account -> {
                // Ignores the reply if the user changed something meanwhile or the screen was torn
                // down.
                if (generation != revision || !stage.isAttachedToWindow()) return;
                // A missing status counts as 200; only server errors fail, and a reply without a
                // user falls back to "guest".
                if (account.optInt("_httpStatus", 200) >= 500) {
                    failed(studio.tr("暂时无法确认今天的牌，请稍后再试。","暫時無法確認今天的牌，請稍後再試。","Today’s card couldn’t be checked. Try again shortly."));
                    return;
                }
                JSONObject user = account.optJSONObject("user");
                calculate(seed(user == null ? "guest" : user.optString("userId", "guest")), null);
            }, ignored -> { if (generation == revision && stage.isAttachedToWindow()) failed(studio.tr("暂时无法确认今天的牌，请稍后再试。","暫時無法確認今天的牌，請稍後再試。","Today’s card couldn’t be checked. Try again shortly.")); });
            return;
        }
        // Flower and automatic draws need no picking step and go straight to the server with a
        // random seed.
        if ("flower-oracle".equals(deck)) {
            calculate(randomSeed(), null);
            return;
        }
        if ("auto".equals(mode.key())) {
            calculate(randomSeed(), null);
            return;
        }
        chooseCards();
    }

    // FNV-1a hash of the account and today's date, so the daily card stays the same for the day.
    private String seed(String userId) {
        // LocalDate.now() uses the device zone, so the seed changes at local midnight.
        String day = LocalDate.now().toString();
        String input = "wuven:oracle:daily:" + userId + ":" + day;
        int hash = -2128831035;
        // int multiplication wraps silently; the unsigned rendering below always gives 1 to 10
        // digits, which is the form reopen() accepts.
        for (int i = 0; i < input.length(); i++) hash = (hash ^ input.charAt(i)) * 16777619;
        return Integer.toUnsignedString(hash);
    }

    private String randomSeed() { return Integer.toUnsignedString(random.nextInt()); }

    private void chooseCards() {
        // The seed is fixed before picking, so confirming sends the seed shown for this grid
        // together with the chosen positions.
        String seed = randomSeed();
        NativeToolStudio studio = this.studio;
        // Grid of six per row: 36 cards fill six rows, while 52 gives nine rows whose last holds
        // cards 49–52 plus two empty spacers.
        int size = "sibilla".equals(deck) ? 52 : 36;
        int required = this.spread.selected().count;
        LinearLayout panel = studio.panel(stage, 13, 12);
        studio.title(panel, studio.tr("选出你的牌", "選出你的牌", "Choose your cards"), 19, 0, 3);
        TextView count = studio.note(panel, "0 / " + required, 13, 0, 5);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Each row gets exactly six cells so all cells share equal weight and columns line up.
        for (int cell = 0; cell < size; cell += 6) {
            LinearLayout row = new LinearLayout(app);
            studio.add(panel, row, 4, 0);
            for (int i = cell; i < cell + 6; i++) {
                if (i >= size) {
                    cell(row, new android.view.View(app), i - cell, 44);
                    continue;
                }
                Button card = new Button(app);
                card.setAllCaps(false);
                card.setText(String.valueOf(i + 1));
                card.setTextSize(12);
                card.setPadding(0, 0, 0, 0);
                card.setContentDescription(cardLabel(i));
                final int index = i;
                studio.styleChip(card, false, 8);
                // Tapping a picked card unpicks it; a new pick is ignored once required cards are
                // chosen, and Confirm enables only at exactly that many.
                card.setOnClickListener(ignored -> {
                    if (picked.remove(Integer.valueOf(index))) studio.styleChip(card, false, 8);
                    else if (picked.size() < required) {
                        picked.add(index);
                        studio.styleChip(card, true, 8);
                    }
                    count.setText(picked.size() + " / " + required);
                    // done is assigned after this loop, but the listener only runs on a tap, by
                    // which time the field is set.
                    done.setEnabled(picked.size() == required);
                });
                cell(row, card, i - cell, 44);
            }
        }
        done = studio.button(panel, studio.tr("确定选牌", "確定選牌", "Confirm cards"), true,
                () -> calculate(seed, new JSONArray(picked)));
        done.setEnabled(false);
        studio.focusResult(count);
    }
    private String cardLabel(int index) {
        // Labels are one-based, so index 0 reads "Position 1".
        int cardNumber = index + 1;
        return studio.tr("第 " + cardNumber + " 个位置", "第 " + cardNumber + " 個位置", "Position " + cardNumber);
    }


    private void cell(LinearLayout row, android.view.View view, int column, int heightDp) {
        // Equal-weight cell; negative heights such as WRAP_CONTENT pass through unchanged, while
        // 44 becomes app.dp(44).
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                heightDp < 0 ? heightDp : app.dp(heightDp), 1);
        // The leading column gets no start margin, so a row of six has five 4dp gaps.
        if (column > 0) params.setMarginStart(app.dp(4));
        row.addView(view, params);
    }

    private void calculate(String seed, JSONArray positions) {
        // Captured so a reply arriving after a reset or a newer run is discarded.
        int generation = revision;
        start.setEnabled(false);
        stage.removeAllViews();
        JSONObject values = studio.input();
        NativeToolStudio.set(values, "seed", seed);
        NativeToolStudio.set(values, "question", question.getText().toString().trim());
        if (spread != null) NativeToolStudio.set(values, "spread", spread.key());
        // Present only for hand-picked draws; random and daily draws let the seed decide.
        if (positions != null) NativeToolStudio.set(values, "positions", positions);
        studio.message(status, studio.tr("正在准备…", "正在準備…", "Preparing…"));
        studio.compute(deck, values, stage, data -> {
            if (generation != revision) return;
            start.setEnabled(true);
            studio.message(status, "");
            if ("flower-oracle".equals(deck)) flower(data, generation);
            else showCards(data);
        }, error -> { if (generation == revision) failed(error); });
    }

    private void failed(String message) {
        start.setEnabled(true);
        studio.message(status, message);
    }

    private void showCards(JSONObject data) {
        cards = data.optJSONArray("cards");
        // The reply must contain exactly as many cards as the selected spread requires; otherwise
        // no reveal UI is built.
        if (cards == null || cards.length() != spread.selected().count) {
            failed(studio.tr("这次未能读出完整的牌阵，请重试。","這次未能讀出完整的牌陣，請重試。","The full spread could not be read. Try again."));
            return;
        }
        revealed = new boolean[cards.length()];
        reveals = 0;
        // -1 marks the first render: the title is focused instead of a single card.
        renderCards(data, -1);
    }

    private void renderCards(JSONObject data, int replacedIndex) {
        // Rebuilds the whole panel after each reveal so the counter and card faces reflect the
        // flags.
        stage.removeAllViews();
        LinearLayout panel = studio.panel(stage, 13, 12);
        TextView title = studio.title(panel, studio.tr("翻开你的牌","翻開你的牌","Reveal your cards"), 19, 0, 4);
        studio.note(panel, reveals + " / " + cards.length(), 13, 0, 4)
                .setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Three per row; e.g. five cards give rows 0–2 and 3–4 plus one spacer, because
        // optJSONObject past the end returns null.
        for (int row = 0; row < cards.length(); row += 3) {
            LinearLayout line = new LinearLayout(app);
            line.setBaselineAligned(false);
            studio.add(panel, line, 5, 0);
            for (int i = row; i < row + 3; i++) {
                JSONObject card = cards.optJSONObject(i);
                if (card == null) {
                    cell(line, new android.view.View(app), i - row, ViewGroup.LayoutParams.WRAP_CONTENT);
                    continue;
                }
                final int index = i;
                LinearLayout nextCard = studio.artworkCard(card, !revealed[index], () -> {
                    // Guards against a second tap on an already revealed card raising reveals
                    // twice.
                    if (revealed[index]) return;
                    revealed[index] = true;
                    reveals++;
                    // The last reveal goes straight to the result instead of redrawing the grid.
                    if (reveals == cards.length()) finish(data);
                    else renderCards(data, index);
                });
                if (!revealed[index]) {
                    nextCard.setContentDescription(studio.tr("翻开 ","翻開 ","Reveal ") + cardLabel(index));
                }
                cell(line, nextCard, i - row, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The card just revealed gets focus and a short fade-in so the change is
                // noticeable after the rebuild.
                if (index == replacedIndex) {
                    nextCard.setFocusableInTouchMode(true);
                    nextCard.requestFocus();
                    nextCard.setAlpha(0.5f);
                    nextCard.animate().alpha(1).setDuration(150).start();
                }
            }
        }
        // Skips the remaining reveals and shows the result directly.
        studio.button(panel, studio.tr("翻开所有牌","翻開所有牌","Reveal all cards"), false, () -> finish(data));
        if (replacedIndex == -1) studio.focusResult(title);
    }

    private void flower(JSONObject data, int generation) {
        int petals = data.optInt("petals");
        // Only 9 to 15 petals are drawn; any other count, including a missing value read as 0,
        // fails the run.
        if (petals < 9 || petals > 15) {
            failed(studio.tr("这次未能准备花瓣，请重试。","這次未能準備花瓣，請重試。","The petals couldn’t be prepared. Try again."));
            return;
        }
        LinearLayout panel = studio.panel(stage, 13, 12);
        TextView title = studio.title(panel, studio.tr("一瓣一念","一瓣一念","One petal, one thought"), 19, 0, 4);
        // Shared between the buttons, the artwork and remove, so marking an index both greys the
        // button and hides the petal on the next draw.
        boolean[] removed = new boolean[petals];
        FlowerArtwork artwork = new FlowerArtwork(removed);
        panel.addView(artwork, new LinearLayout.LayoutParams(-1, app.dp(170)));
        TextView count = studio.note(panel, "0 / " + petals, 13, 0, 3);
        count.setGravity(Gravity.CENTER);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // One-element arrays let the anonymous consumer update the count and see the
        // later-assigned next button.
        final int[] removedCount = {0};
        List<Button> buttons = new ArrayList<>();
        final Button[] nextButton = new Button[1];
        IntConsumer remove = new IntConsumer() {
            @Override public void accept(int index) {
                // Ignores repeats, stale generations and a detached stage, which covers delayed
                // automatic removals still queued after a reset.
                if (generation != revision || removed[index] || !stage.isAttachedToWindow()) return;
                removed[index] = true;
                buttons.get(index).setEnabled(false);
                buttons.get(index).setAlpha(0.28f);
                removedCount[0]++;
                artwork.invalidate();
                // Hint alternates with the count: odd counts show one phrase and even counts the
                // other.
                count.setText(removedCount[0] + " / " + petals + " · " + (removedCount[0] % 2 == 0
                        ? studio.tr("先留一点空间", "先留一點空間", "A little more space")
                        : studio.tr("可以靠近一点", "可以靠近一點", "A little closer")));
                // When the last petal falls, the next-petal button is disabled and the result
                // appears.
                if (removedCount[0] == petals) {
                    Button button = nextButton[0];
                    if (button != null) button.setEnabled(false);
                    finish(data);
                }
            }
        };
        boolean automatic = "auto".equals(mode.key());
        // Five buttons per row; 12 petals give rows 0–4, 5–9 and 10–11 plus three spacers.
        for (int row = 0; row < petals; row += 5) {
            LinearLayout line = new LinearLayout(app);
            studio.add(panel, line, 4, 0);
            for (int i = row; i < row + 5; i++) {
                if (i >= petals) {
                    cell(line, new android.view.View(app), i - row, 44);
                    continue;
                }
                Button chip = new Button(app);
                int petalNumber = i + 1;
                chip.setText("✧ " + petalNumber);
                chip.setTextSize(12);
                chip.setPadding(0, 0, 0, 0);
                chip.setContentDescription(studio.tr("摘花瓣 ","摘花瓣 ","Pick petal ")+ petalNumber);
                final int index = i;
                studio.styleChip(chip, false, 9);
                // In automatic mode the buttons only display progress and cannot be tapped.
                chip.setEnabled(!automatic);
                chip.setOnClickListener(ignored -> remove.accept(index));
                cell(line, chip, i - row, 44);
                buttons.add(chip);
                if (automatic) {
                    final int delayed = i;
                    // Petal n falls at n × 280 ms, so 12 petals finish about 3.36 s after
                    // rendering.
                    panel.postDelayed(() -> remove.accept(delayed), (petalNumber) * 280L);
                }
            }
        }
        if (!automatic) {
            nextButton[0] = studio.button(panel, studio.tr("摘下一瓣","摘下一瓣","Pick the next petal"), false, () -> {
                // Removes the lowest-numbered petal still on the flower.
                for (int i = 0; i < removed.length; i++) if (!removed[i]) { remove.accept(i); break; }
            });
        }
        studio.focusResult(title);
    }

    /**
     * Draws the flower from three optional drawables on a fixed 220×320 canvas, omitting petals
     * whose removed flag is set.
     */
    private final class FlowerArtwork extends android.view.View {
        private final boolean[] removed;
        private final Drawable stem = drawable("stem");
        private final Drawable petal = drawable("petal");
        private final Drawable center = drawable("center");

        FlowerArtwork(boolean[] removed) {
            super(app);
            this.removed = removed;
            // Purely visual; the count text and petal buttons carry the accessible information.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        private Drawable drawable(String name) {
            // Looks up the drawable by name at runtime; returns null when the resource is absent,
            // which onDraw then treats as draw nothing.
            int id = app.getResources().getIdentifier("native_oracle_flower_" + name, "drawable", app.getPackageName());
            if (id == 0) return null;
            Drawable drawable = app.getDrawable(id);
            // All three pieces share the 220×320 design space so they overlap correctly before
            // scaling.
            if (drawable != null) drawable.setBounds(0, 0, 220, 320);
            return drawable;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (stem == null || petal == null || center == null) return;
            // Uniform scale to fit the view, e.g. a 440×170 view gives min(2, 0.53) ≈ 0.53, then
            // centring offsets fill the slack.
            float scale = Math.min(getWidth() / 220f, getHeight() / 320f);
            int save = canvas.save();
            canvas.translate((getWidth() - 220 * scale) / 2f, (getHeight() - 320 * scale) / 2f);
            canvas.scale(scale, scale);
            stem.draw(canvas);
            for (int i = 0; i < removed.length; i++) {
                if (removed[i]) continue;
                int petalSave = canvas.save();
                // Petals are spaced evenly around the pivot at (110, 132); 12 petals are 30°
                // apart, and removed ones leave gaps at their angle.
                canvas.rotate(i * 360f / removed.length, 110f, 132f);
                petal.draw(canvas);
                canvas.restoreToCount(petalSave);
            }
            // Drawn last so the centre covers the petal bases.
            center.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private void finish(JSONObject data) {
        stage.removeAllViews();
        // true marks a fresh result, unlike showKept, which passes false for a reopened one.
        studio.result(result, deck, data, true);
    }

    private void history() {
        // Guests get no history section at all.
        if (NativeSession.get(app).snapshot().member.isEmpty()) return;
        LinearLayout holder = app.column();
        studio.add(body, holder, 18, 0);
        app.get("/api/experiences", data -> {
            // A missing status counts as success; any non-200 leaves the holder empty.
            if (data.optInt("_httpStatus", 200) != 200) return;
            JSONArray source = data.optJSONArray("records");
            List<JSONObject> records = new ArrayList<>();
            // Stops after eight matches, keeping only "legacy" records whose tool id, with any
            // "legacy:" prefix removed, is one of the two card decks.
            for (int i = 0; source != null && i < source.length() && records.size() < 8; i++) {
                JSONObject item = source.optJSONObject(i);
                JSONObject payload = item == null ? null : item.optJSONObject("payload");
                String toolId = payload == null ? "" : payload.optString("toolId").replaceFirst("^legacy:", "");
                if (item != null && "legacy".equals(item.optString("kind")) && payload != null
                        && ("lenormand".equals(toolId) || "sibilla".equals(toolId))) records.add(item);
            }
            drawHistory(holder, records);
        }, ignored -> { });
    }

    private void drawHistory(LinearLayout holder, List<JSONObject> records) {
        holder.removeAllViews();
        NativeTheme theme = app.theme();
        android.view.View line = new android.view.View(app);
        line.setBackgroundColor(theme.hairline());
        holder.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, app.dp(1))));
        String label = studio.tr("最近保存的相遇","最近儲存的相遇","Encounters you kept") + "  (" + records.size() + ")";
        TextView header = app.label("▸  " + label, 13, theme.accent, true);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinHeight(app.dp(50));
        header.setFocusable(true);
        header.setBackground(app.touchable(null, 8));
        holder.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = app.column();
        content.setVisibility(View.GONE);
        holder.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // Header toggles the collapsed list and switches the arrow between ▸ and ▾.
        header.setOnClickListener(ignored -> {
            boolean open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            header.setText((open ? "▾  " : "▸  ") + label);
        });
        studio.note(content, studio.tr("打开原来的结果，不会重新抽牌。", "打開原來的結果，不會重新抽牌。", "Open the original result without drawing again."), 12, 0, 10);
        if (records.isEmpty()) {
            studio.note(content, studio.tr("还没有保存的星窗记录。喜欢这次结果时，可以把它留下。","還沒有儲存的星窗紀錄。喜歡這次結果時，可以把它留下。","No saved Star Window encounters yet. Keep a result when it feels useful."), 12, 0, 10);
            return;
        }
        for (JSONObject record : records) {
            LinearLayout row = app.column();
            row.setPadding(app.dp(14), app.dp(12), app.dp(14), app.dp(12));
            GradientDrawable background = new GradientDrawable();
            background.setColor(NativeTheme.alpha(theme.panelRaised, theme.light ? .7 : .14));
            background.setCornerRadius(app.dp(6));
            background.setStroke(Math.max(1, app.dp(1)), theme.hairline());
            // touchable wraps the rounded background, so each record row shows touch feedback on
            // top of it.
            row.setBackground(app.touchable(background, 6));
            row.setFocusable(true);
            String title = record.optString("title");
            row.setContentDescription(studio.tr("重看这次结果","重看這次結果","Revisit this encounter") + " · " + title);
            // Opening a record collapses the list before reopening it.
            row.setOnClickListener(ignored -> { content.setVisibility(View.GONE); header.setText("▸  " + label); reopen(record); });
            TextView titleView = app.label(title, 17, NativeToolStudio.INK, false);
            titleView.setTypeface(Typeface.create("serif", Typeface.NORMAL));
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(titleView);
            String summary = record.optString("summary");
            // Summary is shown only when it adds something beyond the title.
            if (!summary.isEmpty() && !summary.equals(title)) {
                TextView summaryView = app.label(summary, 12, NativeToolStudio.MUTED, false);
                summaryView.setMaxLines(2);
                summaryView.setEllipsize(TextUtils.TruncateAt.END);
                studio.add(row, summaryView, 6, 0);
            }
            String date = shortDate(record.optString("createdAt"));
            if (!date.isEmpty()) studio.add(row, app.label(date, 11, theme.gold, false), 6, 0);
            // Children are hidden from accessibility so the row is read once via its own
            // description.
            for (int i = 0; i < row.getChildCount(); i++)
                row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            studio.add(content, row, 0, 10);
        }
        TextView browse = app.label(studio.tr("我的记录","我的紀錄","My records") + "  →", 13, theme.accent, true);
        browse.setGravity(Gravity.CENTER_VERTICAL);
        browse.setMinHeight(app.dp(44));
        browse.setFocusable(true);
        browse.setOnClickListener(ignored -> app.openExperiences());
        studio.add(content, browse, 0, 4);
    }

    private void reopen(JSONObject record) {
        JSONObject payload = record.optJSONObject("payload");
        JSONObject values = payload == null ? null : payload.optJSONObject("values");
        String toolId = payload == null ? "" : payload.optString("toolId").replaceFirst("^legacy:", "");
        String unavailable = studio.tr("这条记录暂时无法在星窗中展开，可以到我的记录查看。","這條紀錄暫時無法在星窗中展開，可以到我的紀錄查看。","This record cannot be opened here yet. You can view it in My records.");
        // Clears the current run and advances revision so earlier replies cannot overwrite the
        // reopened one.
        reset();
        // The seed must be 1 to 10 digits, the same form seed() and randomSeed() produce;
        // otherwise the record cannot be replayed.
        if (values == null || !values.optString("seed").matches("[0-9]{1,10}")) {
            studio.message(status, unavailable);
            return;
        }
        // Lenormand records without a spread but with a stored result are shown from that result
        // instead of being recomputed.
        if ("lenormand".equals(toolId) && values.optString("spread").isEmpty()
                && payload.optJSONObject("result") != null) {
            showKept(toolId, payload.optJSONObject("result"));
            return;
        }
        JSONObject input = studio.input();
        String locale = values.optString("locale");
        // Only the three supported locales are passed on; any other value is left out of the
        // input.
        if (locale.equals("zh-CN") || locale.equals("zh-TW") || locale.equals("en")) NativeToolStudio.set(input, "locale", locale);
        // Copies only the replay inputs that are present and non-null from the stored values.
        for (String key : new String[]{"seed", "spread", "selection", "question"}) {
            if (values.has(key) && !values.isNull(key)) NativeToolStudio.set(input, key, values.opt(key));
        }
        int generation = revision;
        start.setEnabled(false);
        studio.message(status, studio.tr("正在准备…", "正在準備…", "Preparing…"));
        studio.compute(toolId, input, stage, data -> {
            if (generation != revision) return;
            start.setEnabled(true);
            studio.message(status, "");
            showKept(toolId, data);
        }, ignored -> { if (generation != revision) return; start.setEnabled(true); studio.message(status, unavailable); });
    }

    private void showKept(String toolId, JSONObject data) {
        stage.removeAllViews();
        studio.result(result, toolId, data, false);
        // The marker is inserted as the first child of the result's top panel, only when that
        // panel is a LinearLayout.
        if (result.getChildCount() != 0 && result.getChildAt(0) instanceof LinearLayout) {
            TextView marker = app.label(studio.tr("正在重看已保存的结果","正在重看已儲存的結果","Revisiting your saved result"), 11, app.theme().gold, true);
            marker.setLetterSpacing(.04f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = app.dp(6);
            ((LinearLayout) result.getChildAt(0)).addView(marker, 0, params);
        }
    }

    private String shortDate(String value) {
        if (value == null || value.isEmpty()) return "";
        ZonedDateTime date;
        // Instant.parse covers ISO instants with a zone; the fallback accepts a space-separated
        // local date-time read as UTC.
        try { date = Instant.parse(value).atZone(ZoneId.systemDefault()); }
        catch (DateTimeException ignored) {
            try { date = LocalDateTime.parse(value.replace(' ', 'T')).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()); }
            catch (DateTimeException ignoredAgain) { return ""; }
        }
        boolean english = "en".equals(app.locale());
        // Shows month and day only: an abbreviated English month when the app locale is "en",
        // otherwise a Chinese month-day pattern.
        return date.format(DateTimeFormatter.ofPattern(english ? "MMM d" : "M月d日", english ? Locale.ENGLISH : Locale.CHINESE));
    }
}
