/*
 * Builds the interactive tool pages. open looks a tool up by id, shows a detail page with a back
 * link and a header, then hands the page body to a specialised view or to the inner Form. Form
 * collects the inputs, checks them in submit and passes them to compute. compute runs the engine
 * on one shared background thread and posts either a result or a localized error back to the UI
 * thread, dropping it if the anchor view has left the window. result then renders the returned
 * JSON as a heading, rows of cards, sections and a note. Every widget helper reads the static
 * colours that paint sets, so views built before a paint call keep the old colours.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeToolStudio {
	/**
	 * Bounds for every date picker. MIN_DATE also rejects stored profile birth dates in
	 * fillProfile, and MAX_DATE is the upper limit passed for the almanac date.
	 */
	private static final LocalDate MIN_DATE = LocalDate.of(1900, 1, 1);
	private static final LocalDate MAX_DATE = LocalDate.of(2100, 12, 31);
	/**
	 * Time fields store their value in this 24-hour form, for example "07:05". LocalTime.parse
	 * reads it back without a formatter, and Locale.ROOT keeps the digits the same on every
	 * device.
	 */
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
	/**
	 * One static daemon thread for all studios, so calculations run one at a time in submission
	 * order and never keep the process alive.
	 */
	private static final ExecutorService CALCULATIONS = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "wuven-tool-calculation");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Colours shared by every studio and read when a widget is created. They start from the
	 * XIAODAREN theme until paint replaces them.
	 */
	static int INK = NativeTheme.XIAODAREN.ink;
	static int MUTED = NativeTheme.XIAODAREN.muted;
	static int GOLD = NativeTheme.XIAODAREN.accent;
	static int EDGE = 0x738B7A82;
	static void paint(NativeTheme theme) {
		INK = theme.ink;
		MUTED = theme.muted;
		GOLD = theme.accent;
		// littleGuide themes keep the fixed border colour. Other themes pass either a fixed colour
		// (light themes) or their ink colour to NativeTheme.alpha, with 0.16 or 0.20.
		EDGE = theme.littleGuide() ? 0x738B7A82 : NativeTheme.alpha(
				theme.light ? 0x20362D : theme.ink, theme.light ? 0.16 : 0.20
		);
	}

	final NativeActivity app;
	private final NativeToolEngine engine;

	NativeToolStudio(NativeActivity app) {
		this.app = app;
		// The engine is built from the application context rather than the activity.
		engine = new NativeToolEngine(app.getApplicationContext());
	}

	/**
	 * True exactly when the data holds a Tool for this id. open does nothing for any other id.
	 */
	static boolean supports(String id) {
		return NativeToolStudioData.get(id) != null;
	}

	void open(String id) {
		NativeToolStudioData.Tool tool = NativeToolStudioData.get(id);
		if (tool == null) return;
		// The section key comes from the eastern flag, and the callback fills the page body. The
		// almanac view is built without the shared header; every other tool gets the back link,
		// then the header, then its own view.
		app.detail(tool.name.get(app), tool.eastern ? "library" : "observatory", 1, body -> {
			String toolId = tool.id;
			NativeToolStudio.this.back(body);
			if ("almanac".equals(toolId)) new NativeToolStudioAlmanac(NativeToolStudio.this, body).show();
			else {
				NativeToolStudio.this.header(body, tool);
				if ("iching".equals(toolId)) {
					new NativeToolStudioIching(NativeToolStudio.this, body).show();
				}
				else if ("oracle".equals(toolId) || "lenormand".equals(toolId)
						|| "sibilla".equals(toolId) || "flower-oracle".equals(toolId)) {
					new NativeToolStudioOracle(NativeToolStudio.this, body, toolId).show();
				}
				else if ("crystal-cards".equals(toolId) || "moon-cards".equals(toolId)) {
					new NativeToolStudioRemote(NativeToolStudio.this, body, toolId).show();
				}
				else new Form(tool, body).show();
			}
		});
		// The interest is recorded whenever a known tool is opened, separately from building the
		// page.
		noteInterest(id);
	}

	private void noteInterest(String id) {
		// Sends only when the data has an interest entry, a member is signed in, and the item id
		// is 1 to 160 word characters, colons, dots or hyphens. interest[0] is the item id and
		// interest[1] the title. Both callbacks do nothing, so a failed post never reaches the
		// user.
		String[] interest = NativeToolStudioData.interest(id);
		if (interest == null || NativeSession.get(app).snapshot().member.isEmpty()
				|| !interest[0].matches("[\\w:.-]{1,160}")) return;
		JSONObject payload = json("action", "view");
		set(payload, "kind", "tool");
		set(payload, "itemId", interest[0]);
		set(payload, "title", interest[1]);
		app.post("/api/member-interests", payload, ignored -> {}, ignored -> {});
	}

	String tr(String simplified, String traditional, String english) {
		return app.t(simplified, traditional, english);
	}

	private void back(LinearLayout body) {
		// A 44dp minimum height gives a usable touch target. Being focusable lets keyboard and
		// accessibility users reach the link.
		TextView back = app.label("‹   " + tr("返回探索", "返回探索", "Back to explore"), 13, GOLD, false);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setMinHeight(app.dp(44));
		back.setFocusable(true);
		back.setOnClickListener(ignored -> app.back());
		add(body, back, 3, 6);
	}

	/**
	 * The category defaults to the eastern or western label, and four tool ids replace it. The
	 * kicker then appends the group name, for example "I CHING / " followed by the tool's group.
	 */
	private void header(LinearLayout body, NativeToolStudioData.Tool tool) {
		LinearLayout block = panel(body, 12, 17);
		ImageView artwork = new ImageView(app);
		artwork.setImageResource(tool.icon);
		artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
		artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		block.addView(artwork, new LinearLayout.LayoutParams(app.dp(50), app.dp(50)));
		String category = tool.eastern ? "EASTERN WISDOM" : "WESTERN EXPLORATION";
		if ("iching".equals(tool.id)) category = "I CHING";
		else if ("maya-personal".equals(tool.id)) category = "MAYA · LANDY";
		else if ("moon-cards".equals(tool.id)) category = "MOON MANIFESTATION";
		else if ("crystal-cards".equals(tool.id)) category = "CRYSTAL INSPIRATION";
		kicker(block, category + " / " + tool.group.get(app));
		title(block, tool.name.get(app), 27, 4, 6);
		note(block, tool.description.get(app), 14, 0, 0);
	}

	/**
	 * Horizontal padding comes from the caller and vertical padding is fixed at 14dp. Clipping to
	 * the outline keeps children inside the glass background's shape.
	 */
	LinearLayout panel(LinearLayout parent, int padding, int topMargin) {
		LinearLayout block = app.column();
		block.setPadding(app.dp(padding), app.dp(14), app.dp(padding), app.dp(14));
		block.setBackground(new NativeGlass(app, 19, 3));
		block.setClipToOutline(true);
		add(parent, block, topMargin, 0);
		return block;
	}

	/**
	 * Every child added here is full width and wraps its height. Margins are given in dp and
	 * converted with app.dp.
	 */
	void add(LinearLayout parent, View child, int topMargin, int bottomMargin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.topMargin = app.dp(topMargin);
		params.bottomMargin = app.dp(bottomMargin);
		parent.addView(child, params);
	}

	TextView title(LinearLayout parent, String text, int size, int top, int bottom) {
		TextView view = app.label(text, size, INK, false);
		view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
		// Marked as an accessibility heading so screen readers can jump between titles.
		view.setAccessibilityHeading(true);
		view.setLineSpacing(app.dp(2), 1f);
		add(parent, view, top, bottom);
		return view;
	}

	void kicker(LinearLayout parent, String text) {
		TextView view = app.label(text, 10, GOLD, true);
		view.setLetterSpacing(0.09f);
		add(parent, view, 9, 2);
	}

	TextView note(LinearLayout parent, String text, int size, int top, int bottom) {
		TextView view = app.label(text, size, MUTED, false);
		view.setLineSpacing(app.dp(3), 1f);
		add(parent, view, top, bottom);
		return view;
	}

	Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
		Button button = primary ? app.action(parent, text, action) : app.quietAction(parent, text, action);
		// TextView's minimum height and View's minimum height are separate constraints, so both
		// are set to guarantee 44dp.
		button.setMinHeight(app.dp(44));
		button.setMinimumHeight(app.dp(44));
		return button;
	}

	/**
	 * The caption is linked to the input through a generated id, so screen readers announce the
	 * label with the field. The length filter replaces any filters that app.input set, and
	 * multi-line fields get top-start gravity.
	 */
	EditText field(LinearLayout parent, String label, String hint, int inputType, int maximum, int lines) {
		TextView caption = app.label(label, 13, INK, true);
		add(parent, caption, 10, 0);
		EditText input = app.input(parent, hint, inputType);
		input.setId(View.generateViewId());
		caption.setLabelFor(input.getId());
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
		input.setSelectAllOnFocus(false);
		if (lines > 1) {
			input.setMinLines(lines);
			input.setGravity(Gravity.TOP | Gravity.START);
		}
		return input;
	}

	EditText question(LinearLayout parent, Runnable changed) {
		// Questions are capped at 500 characters unless a caller passes its own maximum.
		return question(parent, 500, changed);
	}

	EditText question(LinearLayout parent, int maximum, Runnable changed) {
		EditText input = field(parent,
				tr("想探索的问题（选填）", "想探索的問題（選填）", "A question to explore (optional)"),
				tr("写下此刻想探索的事", "寫下此刻想探索的事", "What would you like to explore?"),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, maximum, 3
		);
		watch(input, changed);
		return input;
	}

	/**
	 * A labelled dropdown that stores an index into options. The starting index must lie inside
	 * the array, because selected() indexes it directly.
	 */
	final class Choice {
		final LinearLayout group;
		final NativeToolStudioData.Option[] options;
		final Button button;
		private int selected;

		Choice(LinearLayout group, TextView label, NativeToolStudioData.Option[] options, int selected, Runnable changed) {
			this.group = group;
			this.options = options;
			this.selected = selected;
			// The button opens a single-choice dialog listing every option.
			this.button = NativeToolStudio.this.button(group, selected().label.get(app) + "   ▾", false, () -> {
				// Labels are rebuilt each time the dialog opens, so they follow the current
				// language.
				String[] labels = new String[options.length];
				for (int i = 0; i < labels.length; i++) labels[i] = options[i].label.get(app);
				new AlertDialog.Builder(app).setTitle(label.getText())
						.setSingleChoiceItems(labels, this.selected, (dialog, index) -> {
							// Any pick, even the one already selected, stores the index, refreshes
							// the button caption, closes the dialog and then notifies the caller.
							this.selected = index;
							caption(label);
							dialog.dismiss();
							changed.run();
						})
						.setNegativeButton(tr("取消", "取消", "Cancel"), null)
						.show();
			});
			this.button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			this.button.setId(View.generateViewId());
			label.setLabelFor(this.button.getId());
			caption(label);
		}

		NativeToolStudioData.Option selected() {
			return options[selected];
		}

		String key() {
			return selected().key;
		}

		private void caption(TextView label) {
			button.setText(selected().label.get(app) + "   ▾");
			// The content description joins the caption text and the current choice, so a screen
			// reader hears both.
			button.setContentDescription(label.getText() + " · " + selected().label.get(app));
		}
	}

	/**
	 * Caption and button share their own column, so callers can hide both at once through group,
	 * as Form does for the hour and leap choices.
	 */
	Choice choice(LinearLayout parent, String label, NativeToolStudioData.Option[] options, int selected, Runnable changed) {
		LinearLayout group = app.column();
		add(parent, group, 9, 0);
		TextView caption = app.label(label, 13, INK, true);
		add(group, caption, 0, 2);
		return new Choice(group, caption, options, selected, changed);
	}

    /**
     * Holds a picker value as a string, where an empty string means nothing has been chosen.
     * widget is set after construction and must exist before assign is called.
     */
    final class PickerField {
		final String caption;
		Button widget;
		String value;

		PickerField(String caption, String value) {
			this.caption = caption;
			this.value = value;
		}

		String display() {
			return (value.isEmpty() ? tr("请选择", "請選擇", "Choose") : value) + "   ▾";
		}

		void assign(String value) {
			this.value = value;
			widget.setText(display());
			widget.setContentDescription(caption + " · " + display());
		}
	}

	/**
	 * Dates are stored as ISO strings from LocalDate.toString. An empty field opens the picker at
	 * 1995-01-01. The picker's months are zero-based, so picking March 5, 2001 reports month 2 and
	 * stores "2001-03-05".
	 */
	PickerField date(LinearLayout parent, String label, LocalDate value, LocalDate max, Runnable changed) {
		TextView caption = app.label(label, 13, INK, true);
		add(parent, caption, 10, 0);
		PickerField field = new PickerField(label, value == null ? "" : value.toString());
		field.widget = button(parent, field.display(), false, () -> {
			LocalDate current = field.value.isEmpty() ? LocalDate.of(1995, 1, 1)
					: LocalDate.parse(field.value);
			DatePickerDialog dialog = new DatePickerDialog(app, (picker, year, month, day) -> {
				field.assign(LocalDate.of(year, month + 1, day).toString());
				changed.run();
			}, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth());
			dialog.getDatePicker().setMinDate(MIN_DATE.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
			// The upper limit is 23:59 on the max day, so that whole day stays selectable.
			dialog.getDatePicker().setMaxDate(max.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			dialog.show();
		});
		bindPickerLabel(caption, field);
		return field;
	}

	/**
	 * value must not be null. The dialog uses a 24-hour clock, and picks are stored in CLOCK form.
	 */
	PickerField time(LinearLayout parent, String label, LocalTime value, Runnable changed) {
		TextView caption = app.label(label, 13, INK, true);
		add(parent, caption, 10, 0);
		PickerField field = new PickerField(label, value.format(CLOCK));
		field.widget = button(parent, field.display(), false, () -> {
			LocalTime current = LocalTime.parse(field.value);
			new TimePickerDialog(app, (picker, hour, minute) -> {
				field.assign(LocalTime.of(hour, minute).format(CLOCK));
				changed.run();
			}, current.getHour(), current.getMinute(), true).show();
		});
		bindPickerLabel(caption, field);
		return field;
	}

	private void bindPickerLabel(TextView caption, PickerField field) {
		field.widget.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		field.widget.setId(View.generateViewId());
		caption.setLabelFor(field.widget.getId());
		// This first assign shows the initial value and builds the content description that
		// includes the caption.
		field.assign(field.value);
	}

	/**
	 * Fires on every text change, including programmatic setText calls, so a prefilled value also
	 * counts as a change.
	 */
	void watch(EditText input, Runnable changed) {
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				changed.run();
			}

			@Override public void afterTextChanged(Editable value) {}
		});
	}

	TextView status(LinearLayout parent) {
		TextView view = note(parent, "", 13, 8, 1);
		// Starts hidden. The polite live region makes screen readers announce a new message
		// without interrupting.
		view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		view.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Setting an empty string hides the status line instead of leaving a blank gap.
	 */
	void message(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	void closeKeys(View anchor) {
		InputMethodManager manager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null)
			manager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
	}

	/**
	 * engine.run executes on the CALCULATIONS thread. Both outcomes are posted to the UI thread
	 * and reach the caller only while anchor is still attached, so leaving the page silently drops
	 * late results.
	 */
	void compute(String id, JSONObject input, View anchor,
			Consumer<JSONObject> complete, Consumer<String> fail) {
		CALCULATIONS.execute(() -> {
			try {
				JSONObject result = engine.run(id, input);
				app.runOnUiThread(() -> {
					if (anchor.isAttachedToWindow()) complete.accept(result);
				});
			} catch (Exception problem) {
				// Only short Chinese engine messages are shown as-is in the zh-CN locale;
				// everything else gets the localized fallback.
				String raw = problem.getMessage();
				app.runOnUiThread(() -> {
					if (!anchor.isAttachedToWindow()) return;
					String safe = tr("这次未能得到结果，请检查资料后再试。",
							"這次未能得到結果，請檢查資料後再試。",
							"We couldn’t complete this result. Check your entries and try again.");
					// For example, a 20-character message that starts with a Han character and
					// contains no angle brackets is shown unchanged. A message starting with a
					// digit, one containing markup, or one longer than 150 characters is replaced
					// by the fallback.
					if ("zh-CN".equals(app.locale()) && raw != null && raw.length() <= 150
							&& raw.matches("(?s)[\\p{IsHan}][^<>]*")) safe = raw;
					fail.accept(safe);
				});
			}
		});
	}

	/**
	 * Clears any earlier output first. The heading uses summary, falling back to title. The save
	 * controls are attached only when the caller allows it and the result carries a values object.
	 */
	void result(LinearLayout target, String id, JSONObject result, boolean saveable) {
		target.removeAllViews();
		LinearLayout block = panel(target, 16, 12);
		block.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		TextView summary = title(block, result.optString("summary", result.optString("title")), 22, 3, 6);
		JSONArray cards = result.optJSONArray("cards");
		if (cards != null) cardGroup(block, cards);
		JSONArray sections = result.optJSONArray("sections");
		if (sections != null) for (int i = 0; i < sections.length(); i++) {
			JSONObject section = sections.optJSONObject(i);
			if (section != null) renderSection(block, section);
		}
		String note = result.optString("note");
		if (!note.isEmpty()) note(block, note, 12, 12, 0);
		if (saveable && result.optJSONObject("values") != null)
			new NativeToolStudioRecords(this).attach(block, id, result);
		focusResult(summary);
	}

	void focusResult(TextView summary) {
		// Move focus to the new result and scroll it into view once laid out.
		summary.setFocusableInTouchMode(true);
		summary.post(() -> {
			if (!summary.isAttachedToWindow()) return;
			summary.requestFocus();
			// The rectangle reaches 80dp below the heading, so the start of the content under it
			// also scrolls into view.
			summary.requestRectangleOnScreen(
					new Rect(0, 0, summary.getWidth(), summary.getHeight() + app.dp(80)),
					false
			);
		});
	}

	/**
	 * Every part of a section is optional and empty strings are skipped. The image uses the
	 * section title as its description, and each item becomes a bulleted line.
	 */
	private void renderSection(LinearLayout parent, JSONObject section) {
		String title = section.optString("title");
		if (!title.isEmpty()) title(parent, title, 16, 12, 4);
		String art = section.optString("image");
		if (!art.isEmpty()) app.image(parent, art, 150, title);
		if (!section.optString("body").isEmpty()) note(parent, section.optString("body"), 14, 0, 0);
		JSONArray items = section.optJSONArray("items");
		if (items != null) for (int i = 0; i < items.length(); i++) {
			String item = items.optString(i);
			if (!item.isEmpty()) note(parent, "·  " + item, 13, 3, 0);
		}
	}

	private void cardGroup(LinearLayout parent, JSONArray cards) {
		// Cards go into rows of three equal-weight tiles. Slots past the end get a blank View so a
		// short last row keeps the same widths. For example, 4 cards give one full row, then card
		// 3 beside two blanks.
		for (int start = 0; start < cards.length(); start += 3) {
			LinearLayout row = new LinearLayout(app);
			row.setBaselineAligned(false);
			add(parent, row, 7, 0);
			for (int i = start; i < start + 3; i++) {
				JSONObject card = cards.optJSONObject(i);
				View tile = card == null ? new View(app) : artworkCard(card, false, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
				);
				if (i > start) params.setMarginStart(app.dp(5));
				row.addView(tile, params);
			}
		}
	}

	LinearLayout artworkCard(JSONObject card, boolean facedown, Runnable select) {
		LinearLayout tile = app.column();
		tile.setPadding(app.dp(6), app.dp(7), app.dp(6), app.dp(6));
		tile.setGravity(Gravity.CENTER_HORIZONTAL);
		tile.setBackground(NativePlatformChrome.touch(app, 11, 1));
		String remote = card.optString("code");
		// A code such as "lenormand-07" maps to the drawable name "native_oracle_lenormand_07", or
		// "native_oracle_lenormand_back" when face down. Any other code leaves bundled empty.
		String bundled = remote.matches("(?:lenormand|sibilla)-[0-9]{2}") ? "native_oracle_"
				+ remote.split("-")[0] + "_" + (facedown ? "back" : remote.split("-")[1]) : "";
		if (facedown) {
			if (!bundled.isEmpty()) bundledArt(tile, bundled, 108);
			else {
				TextView art = app.label("✧", 22, GOLD, false);
				art.setGravity(Gravity.CENTER);
				tile.addView(art, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, app.dp(98)
				));
			}
			// Only face-down cards can be tapped to choose.
			if (select != null) {
				tile.setFocusable(true);
				tile.setOnClickListener(ignored -> select.run());
			}
			return tile;
		}
		String name = card.optString("title", card.optString("name"));
		String art = card.optString("image", card.optString("art"));
		String symbol = card.optString("symbol");
		// Face-up art is chosen in priority order: bundled drawable, then remote image, then a
		// text symbol. A card with none of these shows only its name.
		if (!bundled.isEmpty()) bundledArt(tile, bundled, 108);
		else if (!art.isEmpty()) {
			ImageView artwork = new ImageView(app);
			artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
			artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			app.loadImage(artwork, art, 248);
			// Only remote images turn upside down for reversed cards; bundled art is never
			// rotated.
			if (card.optBoolean("reversed")) artwork.setRotation(180);
			tile.addView(artwork, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, app.dp(98)
			));
		} else if (!symbol.isEmpty()) {
			TextView mark = app.label(symbol, 22, GOLD, false);
			mark.setGravity(Gravity.CENTER);
			tile.addView(mark, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, app.dp(35)
			));
		}
		note(tile, name, 12, 4, 0).setGravity(Gravity.CENTER);
		String position = card.optString("position");
		if (!position.isEmpty()) note(tile, position, 10, 3, 0).setGravity(Gravity.CENTER);
		// Bundled oracle cards show only their first keyword under the picture.
		if (!bundled.isEmpty()) {
			JSONArray keywords = card.optJSONArray("keywords");
			if (keywords != null && keywords.length() != 0)
				note(tile, keywords.optString(0), 10, 3, 0).setGravity(Gravity.CENTER);
		}
		return tile;
	}

	ImageView bundledArt(LinearLayout parent, String name, int height) {
		ImageView view = new ImageView(app);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// getIdentifier returns 0 when no drawable has that name. The view is still added empty,
		// so the layout keeps its height.
		int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
		if (id != 0) view.setImageResource(id);
		parent.addView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, app.dp(height)
		));
		return view;
	}

	GradientDrawable shape(int color, int edge, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(app.dp(radius));
		// The 1dp border is drawn only when edge is non-zero.
		if (edge != 0) drawable.setStroke(app.dp(1), edge);
		return drawable;
	}

	void styleChip(TextView chip, boolean selected, int radius) {
		chip.setSelected(selected);
		chip.setTextColor(selected ? GOLD : INK);
		NativeTheme theme = app.theme();
		int fill = selected ? (theme.littleGuide() ? 0x5D876547 : theme.chosen()) : theme.tone(0xE8281F2F);
		// The white rounded mask limits the ripple to the chip's shape. A selected chip gets a
		// GOLD border, the others EDGE.
		chip.setBackground(new RippleDrawable(
				ColorStateList.valueOf(theme.ripple()),
				shape(fill, selected ? GOLD : EDGE, radius),
				shape(0xFFFFFFFF, 0, radius)
		));
	}

	JSONObject input() {
		// Every engine payload starts with the current locale, and Form adds its fields on top.
		return json("locale", app.locale());
	}

	static JSONObject json(String key, Object value) {
		return set(new JSONObject(), key, value);
	}

	/**
	 * JSONObject.put declares a checked exception. Here it is rethrown unchecked, so callers can
	 * chain set calls without a try block.
	 */
	static JSONObject set(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
			return object;
		} catch (JSONException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private NativeToolStudioData.Option[] zodiacOptions() {
		String[] cn = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
		String[] hk = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};
		String[] en = {"Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake",
				"Horse", "Goat", "Monkey", "Rooster", "Dog", "Pig"};
		// Slot 0 has an empty key and means no selection; submit then leaves zodiac out. The other
		// keys are the simplified characters.
		NativeToolStudioData.Option[] options = new NativeToolStudioData.Option[13];
		options[0] = NativeToolStudioData.option("", "不选择", "不選擇", "No selection", 0);
		for (int i = 0; i < 12; i++) options[i + 1] = NativeToolStudioData.option(cn[i], cn[i], hk[i], en[i], 0);
		return options;
	}

	private NativeToolStudioData.Option[] hourOptions() {
		String[] cn = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
		String[] en = {"Zi", "Chou", "Yin", "Mao", "Chen", "Si",
				"Wu", "Wei", "Shen", "You", "Xu", "Hai"};
		NativeToolStudioData.Option[] options = new NativeToolStudioData.Option[12];
		for (int i = 0; i < 12; i++) {
			// Each branch spans two hours, starting with Zi at 23:00.
			int start = (23 + i * 2) % 24;
			// For example, i = 0 gives 23:00–01:00 and i = 1 gives 01:00–03:00. The key is the
			// index as a string, "0" to "11".
			int end = (start + 2) % 24;
			String range = String.format(Locale.ROOT, "%02d:00–%02d:00", start, end);
			options[i] = NativeToolStudioData.option(String.valueOf(i), cn[i] + "时 " + range, cn[i] + "時 " + range,
					en[i] + " " + range, 0);
		}
		return options;
	}

	/**
	 * Builds and runs the generic input form. version counts edits so that results from an
	 * outdated calculation are dropped, and running blocks a second submit while one is in
	 * progress.
	 */
	private final class Form {
		private final NativeToolStudioData.Tool tool;
		private final LinearLayout body;
		private EditText query, year, name, first, second;
		private PickerField date, time;
		private Choice zodiac, spread, mode, hour, leap;
		private LinearLayout result;
		private TextView error;
		private Button launch;
		private TextView heading;
		private int version;
		private boolean running;

		Form(NativeToolStudioData.Tool tool, LinearLayout body) {
			this.tool = tool;
			this.body = body;
		}

		void show() {
			LinearLayout form = panel(body, 16, 12);
			boolean needsBirthDate = "bazi".equals(tool.id) || "numerology".equals(tool.id)
					|| "name-number".equals(tool.id) || "maya-personal".equals(tool.id);
			// palm is created only for xiaoliuren. Elsewhere a null palm selects the generic
			// heading, note, idle state and result rendering.
			if ("xiaoliuren".equals(tool.id)) palm = new NativeToolStudioXiaoliuren(NativeToolStudio.this);
			heading = title(form, needsBirthDate ? tr("从你的资料开始", "從你的資料開始", "Start with your details")
					: palm == null ? tr("给此刻，留一点安静", "給此刻，留一點安靜", "Take a quiet moment")
						: palm.formTitle(), 19, 0, 5);
			if (palm == null) note(form, tr("只填写这次需要的信息。结果不会自动保存。", "只填寫這次需要的資訊。結果不會自動儲存。", "Enter only what you need. The result is not saved automatically."), 13, 0, 2);
			// The birth section comes first, so date already exists when the per-tool fields below
			// are added.
			if (needsBirthDate) birthday(form);

			switch (tool.id) {
				case "maya-cards" -> {
					spread = choice(form, tr("抽取数量", "抽取數量", "Number of cards"),
							new NativeToolStudioData.Option[]{NativeToolStudioData.option("1", "一张", "一張", "One card", 1),
									NativeToolStudioData.option("3", "三张", "三張", "Three cards", 3)}, 1, Form.this::changed);
					query = question(form, Form.this::changed);
				}
				case "tarot-classic" -> {
					spread = choice(form, tr("探索牌阵", "探索牌陣", "Spread"), NativeToolStudioData.TAROT, 1, Form.this::changed);
					query = question(form, Form.this::changed);
				}
				case "xiaoliuren" -> {
					query = palm.question(form, Form.this::changed);
					mode = choice(form, tr("起课方式", "起課方式", "How to cast"),
							new NativeToolStudioData.Option[]{NativeToolStudioData.option("now", "以此刻起课", "以此刻起課", "Use this moment", 0),
									NativeToolStudioData.option("hour", "选一个时辰", "選一個時辰", "Choose an hour", 0)},
							0, Form.this::changed);
					hour = choice(form, tr("时辰", "時辰", "Hour"), hourOptions(), 0, Form.this::changed);
					// Hidden until the cast mode "hour" is chosen; changed toggles it.
					hour.group.setVisibility(View.GONE);
				}
				case "meihua" -> {
					first = number(form, tr("第一个正整数", "第一個正整數", "First positive integer"), 6);
					second = number(form, tr("第二个正整数", "第二個正整數", "Second positive integer"), 6);
					query = question(form, Form.this::changed);
				}
				case "bazi" -> {
					time = time(form, tr("出生当地时间", "出生當地時間", "Local time of birth"), LocalTime.NOON, Form.this::changed);
				}
				case "numerology" -> {
					year = number(form, tr("探索年份", "探索年份", "Year to explore"), 4);
					year.setText(Integer.toString(LocalDate.now().getYear()));
				}
				case "maya-personal" -> {
					leap = choice(form, tr("2 月 29 日出生：请选择出生地当地时间", "2 月 29 日出生：請選擇出生地當地時間", "Born on February 29: choose a local birth time"),
							new NativeToolStudioData.Option[]{NativeToolStudioData.option("", "不知道出生时间", "不知道出生時間", "I don’t know", 0),
									NativeToolStudioData.option("before-noon", "中午12点前", "中午12點前", "Before 12 noon", 0),
									NativeToolStudioData.option("after-noon", "中午12点起", "中午12點起", "From 12 noon", 0)},
							0, Form.this::changed);
					// Shown only while the chosen date ends in "-02-29"; changed toggles it.
					leap.group.setVisibility(View.GONE);
				}
				case "almanac" -> {
					date = date(form, tr("查看日期", "查看日期", "Date to view"), LocalDate.now(), MAX_DATE, Form.this::changed);
					zodiac = choice(form, tr("生肖（选填）", "生肖（選填）", "Zodiac animal (optional)"), zodiacOptions(), 0, Form.this::changed);
				}
				case "name-number" -> {
					name = field(form, tr("姓名（中文或拼音）", "姓名（中文或拼音）", "Name (Chinese characters or Pinyin)"), "",
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, 1);
					watch(name, Form.this::changed);
				}
				default -> query = question(form, Form.this::changed);
			}

			error = status(form);
			launch = button(form, actionCaption(), true, Form.this::submit);
			if (palm != null) palm.boundary(form);
			result = app.column();
			// The result column sits in the page body outside the form panel, so clearing it never
			// touches the inputs.
			add(body, result, 0, 0);
			if (palm != null) palm.idle(result);
			if ("maya-personal".equals(tool.id))
				button(body, tr("Landy 个人马雅解读", "Landy 個人馬雅解讀", "Landy’s personal Maya reading"),
						false, () -> app.openMayaReading(date.value));
			// Runs last because the profile callback calls changed, which touches the status line
			// and result column.
			if (needsBirthDate) fillProfile();
		}

		private NativeToolStudioBirth birth;

		private void birthday(LinearLayout parent) {
			// The time supplier reads the time field only when called, because for bazi that field
			// is created after this method returns.
			birth = new NativeToolStudioBirth(NativeToolStudio.this, parent, () -> time == null
					? "" : time.value, Form.this::changed);
			date = birth.date;
		}

		private void fillProfile() {
			app.get("/api/birth-profile", response -> {
				// Fills the form only while the page is still attached and the user has not picked
				// a date. Dates before 1900 or in the future are ignored.
				if (body.isAttachedToWindow() && date.value.isEmpty()) {
					JSONObject profile = response.optJSONObject("profile");
					if (profile == null) return;
					try {
						LocalDate birth = LocalDate.parse(profile.optString("birthDate"));
						if (birth.isBefore(MIN_DATE) || birth.isAfter(LocalDate.now()))
							return;
						date.assign(birth.toString());
						// The stored time replaces only the untouched noon default, and only when
						// it is a valid 00:00–23:59 value.
						if (time != null && "12:00".equals(time.value)
								&& profile.optString("birthTime").matches("(?:[01]\\d|2[0-3]):[0-5]\\d"))
							time.assign(profile.optString("birthTime"));
						changed();
					} catch (DateTimeParseException ignored) {
						// An unreadable stored birth date leaves the field for manual entry.
					}
				}
			}, ignored -> {});
		}

		private EditText number(LinearLayout parent, String label, int maximum) {
			EditText input = field(parent, label, "", InputType.TYPE_CLASS_NUMBER, maximum, 1);
			watch(input, Form.this::changed);
			return input;
		}

		private String actionCaption() {
			return switch (tool.id) {
				case "maya-cards", "tarot-classic" -> tr("开始抽取", "開始抽取", "Draw cards");
				case "meihua" -> tr("开始起课", "開始起課", "Start counting");
				case "xiaoliuren" -> palm != null ? palm.action() : tr("开始起课", "開始起課", "Start counting");
				case "runes" -> tr("抽三枚符文", "抽三枚符文", "Draw three runes");
				case "maya-personal" -> tr("看看我的印记", "看看我的印記", "Find my signature");
				case "almanac" -> tr("查看黄历", "查看黃曆", "View almanac");
				case "astrodice" -> tr("掷骰子", "擲骰子", "Roll the dice");
				default -> tr("查看结果", "查看結果", "See the result");
			};
		}

		private NativeToolStudioXiaoliuren palm;

		private void changed() {
			// Bumping version marks any calculation in progress as outdated. When palm reports
			// that it cleared something, the heading and button captions are refreshed.
			version++;
			if (palm != null) {
				if (palm.clear(result)) recaption();
			} else if (result != null) result.removeAllViews();
			if (error != null) message(error, "");
			// date is non-null here, because leap exists only for maya-personal, which also builds
			// the birth date.
			if (leap != null) leap.group.setVisibility(date.value.endsWith("-02-29") ? View.VISIBLE : View.GONE);
			if (hour != null) hour.group.setVisibility("hour".equals(mode.key()) ? View.VISIBLE : View.GONE);
			if (birth != null) birth.refresh();
		}

		private void submit() {
			// Checks run in a fixed order, and the first failure shows its message and returns
			// before anything starts.
			if (running) return;
			JSONObject input = input();
			if (query != null) set(input, "question", query.getText().toString().trim());
			if (date != null) {
				if (date.value.isEmpty()) {
					message(error, tr("请选择出生日期。", "請選擇出生日期。", "Choose your date of birth."));
					return;
				}
				set(input, "almanac".equals(tool.id) ? "date" : "birthDate", date.value);
			}
			if (time != null) set(input, "birthTime", time.value);
			if (year != null) set(input, "year", year.getText().toString().trim());
			if (name != null) {
				String value = name.getText().toString().trim();
				if (value.isEmpty()) {
					message(error, tr("请填写姓名。", "請填寫姓名。", "Enter your name."));
					return;
				}
				set(input, "name", value);
			}
			if (first != null) {
				String a = first.getText().toString().trim();
				String b = second.getText().toString().trim();
				// Accepts 1 to 999999 with no leading zero. "42" passes, while "0123", "0" and
				// "1000000" are rejected.
				if (!a.matches("[1-9]\\d{0,5}") || !b.matches("[1-9]\\d{0,5}")) {
					message(error, tr("请填写两个 1 至 999999 的正整数。", "請填寫兩個 1 至 999999 的正整數。", "Enter two integers from 1 to 999,999."));
					return;
				}
				set(input, "first", a);
				set(input, "second", b);
			}
			if (leap != null && date.value.endsWith("-02-29")) {
				if (leap.key().isEmpty()) {
					message(error, tr("2 月 29 日出生需要选择午前或午后。", "2 月 29 日出生需要選擇午前或午後。", "Choose a birth time before or from noon for February 29."));
					return;
				}
				set(input, "leapDayPhase", leap.key());
			}
			if (spread != null) set(input, "maya-cards".equals(tool.id) ? "count" : "spread", spread.key());
			if (zodiac != null && !zodiac.key().isEmpty()) set(input, "zodiac", zodiac.key());
			// xiaoliuren always sends the device's current date and time, and adds hourBranch only
			// when the user chose a specific hour.
			if (mode != null) {
				set(input, "date", LocalDate.now().toString());
				set(input, "time", LocalTime.now().format(CLOCK));
				if ("hour".equals(mode.key())) set(input, "hourBranch", hour.key());
			}
			// Snapshot of version. Any edit after this point makes the returned result outdated.
			int token = version;
			closeKeys(launch);
			running = true;
			launch.setEnabled(false);
			launch.setText(tr("正在计算…", "正在計算…", "Calculating…"));
			message(error, "");
			compute(tool.id, input, launch, finished -> {
				// finish runs before the outdated-result check, so the button re-enables even when
				// the result is dropped.
				finish();
				if (token != version)
					return;
				// palm.show returns true when it drew the result itself; otherwise the generic
				// layout and the interpretation block are used.
				if (palm != null && palm.show(result, finished))
					recaption();
				else {
					result(result, tool.id, finished, true);
					NativeToolInterpretation.attach(NativeToolStudio.this, result, tool.id, finished);
				}
			}, problem -> {
				finish();
				if (token != version)
					return;
				message(error, problem);
			});
		}

		/**
		 * Restores the button after either outcome of compute.
		 */
		private void finish() {
			running = false;
			launch.setEnabled(true);
			launch.setText(actionCaption());
		}

		private void recaption() {
			heading.setText(palm.formTitle());
			// While a calculation is running the button keeps its "Calculating…" caption; finish
			// restores it later.
			if (!running)
				launch.setText(actionCaption());
		}

	}
}
