/*
 * Builds the small pieces of the inbox and the call screen: labels and serif titles, rounded and
 * round backgrounds, advisor avatars with a monogram behind the photo, the unread count badge,
 * the role tag, the two-way segmented control and the round call buttons. Glyph draws the chat
 * icons (calls, video, chevron, bubbles, play, microphone) as paths in a 24-unit square scaled to
 * its view. The palette is read once, when the kit is made, into theme; callers colour their own
 * views from it. chime gives the receive feedback for new incoming messages.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class NativeChatUi {
  private final NativeActivity activity;
  /** The palette current when this kit was made. */
  final NativeTheme theme;
  /** Draws the serif text and rounded shapes this kit shares with the settings pages. */
  private final NativeSettingsKit kit;

  NativeChatUi(NativeActivity activity) {
    this.activity = activity;
    theme = activity.theme();
    kit = new NativeSettingsKit(activity);
  }

  /** The feedback for a new incoming message: the receive haptic and sound. */
  static void chime(NativeActivity activity) {
    if (activity.getWindow() == null) return;
    NativeFeel.receive(activity.getWindow().getDecorView());
  }

  /** Keeps text to one line, ending in an ellipsis; returns the same view. */
  static TextView oneLine(TextView view) {
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  TextView text(String value, int sp, int color, boolean bold) {
    return activity.label(value, sp, color, bold);
  }

  /** The settings kit's serif display text, in color. */
  TextView serif(String value, int sp, int color) {
    TextView view = kit.serif(value, sp);
    view.setTextColor(color);
    return view;
  }

  /** The settings kit's rounded rectangle; a stroke of 0 draws no outline. */
  GradientDrawable shape(int fill, int stroke, int radiusDp) {
    return kit.shape(fill, stroke, radiusDp);
  }

  /** An oval filling its view; a stroke of 0 draws no outline. */
  GradientDrawable circle(int fill, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(fill);
    if (stroke != 0) drawable.setStroke(Math.max(1, activity.dp(1)), stroke);
    return drawable;
  }

  /**
   * The first letter of name in a tinted circle, sizeDp across. An empty name shows the brand's
   * initial.
   */
  TextView monogram(String name, int sizeDp) {
    String trimmed = name == null ? "" : name.trim();
    String letter = trimmed.isEmpty() ? activity.t("梧", "梧", "W")
        : new String(Character.toChars(trimmed.codePointAt(0))).toUpperCase(Locale.ROOT);
    TextView view = new TextView(activity);
    view.setText(letter);
    // About two fifths of the circle; sp and dp agree at the default font scale.
    view.setTextSize(Math.max(10, Math.round(sizeDp * 0.4f)));
    view.setTextColor(theme.accent);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    view.setBackground(circle(NativeTheme.alpha(theme.accent, 0.14),
        NativeTheme.alpha(theme.accent, 0.32)));
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /**
   * An advisor's round portrait, sizeDp across: the monogram of name, covered by the photo once
   * image loads. The row it sits in speaks the name, so the avatar itself stays silent.
   */
  View avatar(String advisorId, String name, String image, int sizeDp) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    String shown = name.trim().isEmpty() && "support".equals(advisorId)
        ? activity.t("梧梧", "梧梧", "Wuwu") : name;
    frame.addView(monogram(shown, sizeDp), new FrameLayout.LayoutParams(-1, -1));
    if (!image.trim().isEmpty()) {
      ImageView photo = new ImageView(activity);
      photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // The oval background gives the outline the photo is clipped to.
      photo.setBackground(circle(0, 0));
      photo.setClipToOutline(true);
      frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
      // Twice the size in pixels keeps the photo sharp on dense screens.
      activity.loadImage(photo, image.trim(), activity.dp(sizeDp) * 2);
    }
    return frame;
  }

  /** The unread count in an accent pill; above 99 it reads "99+". */
  TextView badge(int count) {
    TextView view = new TextView(activity);
    view.setText(count > 99 ? "99+" : Integer.toString(count));
    view.setTextSize(10);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setTextColor(theme.onAccent());
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    view.setSingleLine(true);
    view.setMinWidth(activity.dp(18));
    view.setMinHeight(activity.dp(18));
    view.setPadding(activity.dp(5), 0, activity.dp(5), 0);
    view.setBackground(shape(theme.accent, 0, 9));
    // The row's description already says how many are unread.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /** A small role label (expert, support…) in a pale accent pill; empty text hides it. */
  TextView tag(String label) {
    TextView view = text(label == null ? "" : label, 11, theme.accent, false);
    view.setSingleLine(true);
    view.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2));
    view.setBackground(shape(NativeTheme.alpha(theme.accent, 0.12), 0, 9));
    if (label == null || label.isEmpty()) view.setVisibility(View.GONE);
    return view;
  }

  /**
   * A row of equal segments with selected highlighted. Tapping another segment gives the
   * selection tick and hands its index to choose; the caller redraws the control. The control
   * comes with its own LinearLayout params, for the caller to adjust.
   */
  LinearLayout segments(String[] labels, int selected, IntConsumer choose) {
    LinearLayout control = new LinearLayout(activity);
    control.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
    control.setBackground(shape(NativeTheme.alpha(theme.ink, theme.light ? 0.05 : 0.07),
        theme.hairline(), 20));
    for (int index = 0; index < labels.length; index++) {
      boolean active = index == selected;
      TextView segment = text(labels[index], 13, active ? theme.ink : theme.muted, active);
      segment.setGravity(Gravity.CENTER);
      segment.setMinHeight(activity.dp(34));
      segment.setSingleLine(true);
      if (active) segment.setBackground(shape(theme.chosen(), NativeTheme.alpha(theme.accent, 0.3), 17));
      segment.setSelected(active);
      segment.setContentDescription(labels[index]
          + (active ? activity.t("，已选", "，已選", ", selected") : ""));
      segment.setFocusable(true);
      final int which = index;
      segment.setOnClickListener(view -> {
        if (which == selected) return;
        NativeFeel.select(view);
        choose.accept(which);
      });
      control.addView(segment, new LinearLayout.LayoutParams(0, -2, 1));
    }
    control.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    return control;
  }

  /**
   * A round call button: a filled circle sizeDp across with a glyph glyphDp square, and its label
   * underneath. root is what the caller adds; set changes the glyph, label and colours in place.
   */
  final class Round {
    final LinearLayout root;
    private final FrameLayout button;
    private final TextView caption;
    private final int sizeDp;
    private final int glyphDp;

    Round(int kind, String label, int fill, int ink, int sizeDp, int glyphDp, Runnable action) {
      this.sizeDp = sizeDp;
      this.glyphDp = glyphDp;
      root = activity.column();
      root.setGravity(Gravity.CENTER_HORIZONTAL);
      button = new FrameLayout(activity);
      button.setFocusable(true);
      button.setOnClickListener(view -> action.run());
      root.addView(button, new LinearLayout.LayoutParams(activity.dp(sizeDp), activity.dp(sizeDp)));
      caption = text(label, 14, theme.ink, false);
      caption.setGravity(Gravity.CENTER);
      caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams under = new LinearLayout.LayoutParams(-2, -2);
      under.topMargin = activity.dp(10);
      root.addView(caption, under);
      set(kind, label, fill, ink);
    }

    void set(int kind, String label, int fill, int ink) {
      button.removeAllViews();
      button.addView(new Glyph(activity, kind, ink, true),
          new FrameLayout.LayoutParams(activity.dp(glyphDp), activity.dp(glyphDp), Gravity.CENTER));
      GradientDrawable mask = circle(0xFFFFFFFF, 0);
      button.setBackground(new RippleDrawable(ColorStateList.valueOf(NativeTheme.alpha(0xFFFFFFFF, 0.3)),
          circle(fill, 0), mask));
      button.setElevation(activity.dp(sizeDp > 56 ? 6 : 3));
      button.setContentDescription(label);
      caption.setText(label);
    }
  }

  /**
   * The chat line icons by number: 1 phone, 2 hang up, 3 video, 9 chevron, 10 chat bubble, 12
   * play, 13 microphone, 14 two bubbles. Filled glyphs are painted solid where they have an inside
   * (the phone, the play triangle); the rest stay outlines.
   */
  static final class Glyph extends NativeLineGlyph {
    private final int kind;
    private final boolean filled;

    Glyph(NativeActivity activity, int kind, int color, boolean filled) {
      super(activity);
      this.kind = kind;
      this.filled = filled;
      paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float side = Math.min(getWidth(), getHeight());
      if (side <= 0) return;
      square(canvas, side);
      paint.setStyle(Paint.Style.STROKE);
      switch (kind) {
        case 1:
          phone(canvas);
          break;
        case 2:
          // The same handset turned down across the middle.
          canvas.rotate(135, 12, 12);
          phone(canvas);
          break;
        case 3:
          if (filled) paint.setStyle(Paint.Style.FILL_AND_STROKE);
          canvas.drawRoundRect(2.5f, 6, 15.5f, 18, 2.5f, 2.5f, paint);
          line(canvas, 15.5f, 10.5f, 21.5f, 7, 21.5f, 17, 15.5f, 13.5f);
          break;
        case 9:
          line(canvas, 9, 6, 15, 12, 9, 18);
          break;
        case 10:
          bubble(canvas);
          break;
        case 12:
          if (filled) paint.setStyle(Paint.Style.FILL_AND_STROKE);
          path.rewind();
          path.moveTo(7, 4.5f);
          path.lineTo(19.5f, 12);
          path.lineTo(7, 19.5f);
          path.close();
          canvas.drawPath(path, paint);
          break;
        case 13:
          mic(canvas);
          break;
        case 14:
          canvas.drawRoundRect(3, 4, 15, 13, 3, 3, paint);
          line(canvas, 6.5f, 13, 5.5f, 16.5f, 10, 13);
          // The second bubble starts at the first one's edge, so it reads as sitting behind it.
          path.rewind();
          path.moveTo(15, 9);
          path.lineTo(18, 9);
          path.quadTo(21, 9, 21, 12);
          path.lineTo(21, 15);
          path.quadTo(21, 18, 18, 18);
          path.lineTo(17.5f, 18);
          path.lineTo(18.5f, 20.5f);
          path.lineTo(14, 18);
          path.lineTo(12, 18);
          path.quadTo(9.5f, 18, 9.2f, 15.5f);
          canvas.drawPath(path, paint);
          break;
        default:
          canvas.drawCircle(12, 12, 8, paint);
          break;
      }
      canvas.restore();
    }

    /** A handset, earpiece at the top left and mouthpiece at the bottom right. */
    private void phone(Canvas canvas) {
      if (filled) paint.setStyle(Paint.Style.FILL_AND_STROKE);
      path.rewind();
      path.moveTo(5, 4);
      path.lineTo(9, 4);
      path.lineTo(10.5f, 8);
      path.lineTo(8.5f, 9.5f);
      path.cubicTo(9.6f, 11.8f, 12.2f, 14.4f, 14.5f, 15.5f);
      path.lineTo(16, 13.5f);
      path.lineTo(20, 15);
      path.lineTo(20, 19);
      path.cubicTo(20, 19.6f, 19.5f, 20, 19, 20);
      path.cubicTo(11, 19.5f, 4.5f, 13, 4, 5);
      path.cubicTo(4, 4.4f, 4.4f, 4, 5, 4);
      path.close();
      canvas.drawPath(path, paint);
    }
  }
}
