/*
 * Draws the app's numbered line icons as stroked paths in a 24-unit square, scaled to whatever
 * square the view is given and centred in it. Kinds 0 to 4 are the dock's five places (home,
 * explore, experts, activities, me); the rest are the header, drawer and small marks used across
 * screens and films (menu, search, conversations, notices, close, book, consultation, sparkle,
 * leaf, bookings, settings, guide, arrow). An icon built without a colour uses the theme's ink;
 * place() turns it into a dock icon, drawn in the accent while its tab is selected and in the
 * resting bar colour otherwise, so the dock only has to set selection and invalidate.
 */
package vip.wuven.nativeapp;

import android.graphics.Canvas;

final class NativeIcon extends NativeLineGlyph {
  private final int kind;
  private final int color;
  private final int selectedColor;
  private final int restColor;
  /** Set by place(): the colour then follows the selected state instead of color. */
  private boolean dock;

  NativeIcon(NativeActivity activity, int kind) {
    this(activity, kind, activity.theme().ink);
  }

  NativeIcon(NativeActivity activity, int kind, int color) {
    super(activity);
    this.kind = kind;
    this.color = color;
    NativeTheme theme = activity.theme();
    selectedColor = theme.accent;
    restColor = theme.barRest();
  }

  /** Makes this a dock icon and returns it for adding to the tab. */
  NativeIcon place() {
    // The dock selects the tab's column, which passes the selected state down to this view.
    dock = true;
    return this;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float side = Math.min(getWidth(), getHeight());
    if (side <= 0) return;
    boolean active = dock && isSelected();
    paint.setColor(dock ? (active ? selectedColor : restColor) : color);
    // Width in 24-unit space, so strokes grow with the icon; a selected tab draws a little bolder.
    paint.setStrokeWidth(active ? 2f : 1.7f);
    square(canvas, side);
    shape(canvas, kind);
    canvas.restore();
  }

  private void shape(Canvas canvas, int kind) {
    switch (kind) {
      case 0: // home
        line(canvas, 3, 11, 12, 3.5f, 21, 11);
        line(canvas, 5.5f, 9.5f, 5.5f, 20.5f, 18.5f, 20.5f, 18.5f, 9.5f);
        line(canvas, 10, 20.5f, 10, 15, 14, 15, 14, 20.5f);
        break;
      case 1: // explore: a compass
        canvas.drawCircle(12, 12, 9, paint);
        line(canvas, 15.5f, 8.5f, 13.3f, 13.3f, 8.5f, 15.5f, 10.7f, 10.7f, 15.5f, 8.5f);
        break;
      case 2: // experts: two people
        canvas.drawCircle(9, 7.5f, 3.5f, paint);
        canvas.drawArc(2, 13.5f, 16, 27.5f, 183, 174, false, paint);
        canvas.drawArc(14, 4, 21, 11, -90, 155, false, paint);
        canvas.drawArc(14, 13.5f, 23, 23.5f, -88, 78, false, paint);
        break;
      case 3: // activities: a gift
        canvas.drawRoundRect(3, 8, 21, 12, 1, 1, paint);
        line(canvas, 5, 12, 5, 21, 19, 21, 19, 12);
        line(canvas, 12, 8, 12, 21);
        canvas.drawOval(7, 3, 12, 8, paint);
        canvas.drawOval(12, 3, 17, 8, paint);
        break;
      case 4: // me
        canvas.drawCircle(12, 8, 4, paint);
        canvas.drawArc(4.5f, 14.5f, 19.5f, 29.5f, 182, 176, false, paint);
        break;
      case 5: // menu
        line(canvas, 4, 7, 20, 7);
        line(canvas, 4, 12, 20, 12);
        line(canvas, 4, 17, 14, 17);
        break;
      case 7: // search
        canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
        line(canvas, 15.3f, 15.3f, 20.5f, 20.5f);
        break;
      case 8: // conversations
        bubble(canvas);
        break;
      case 9: // notices: a bell
        bell(canvas);
        break;
      case 10: // close
        line(canvas, 6, 6, 18, 18);
        line(canvas, 18, 6, 6, 18);
        break;
      case 11: // book
        line(canvas, 3, 5, 8, 5, 12, 8, 16, 5, 21, 5, 21, 19, 16, 19, 12, 22, 8, 19, 3, 19, 3, 5);
        line(canvas, 12, 8, 12, 22);
        break;
      case 12: // consultations: headphones
        canvas.drawArc(3, 4, 21, 22, 180, 180, false, paint);
        canvas.drawRoundRect(3, 12, 7, 18, 1.5f, 1.5f, paint);
        canvas.drawRoundRect(17, 12, 21, 18, 1.5f, 1.5f, paint);
        line(canvas, 20, 18, 17, 21, 12, 21);
        break;
      case 13: // AI: a sparkle
        line(canvas, 10, 3, 12, 9, 18, 11, 12, 13, 10, 19, 8, 13, 2, 11, 8, 9, 10, 3);
        line(canvas, 19, 2, 19, 8);
        line(canvas, 16, 5, 22, 5);
        break;
      case 14: // leaf
        path.rewind();
        path.moveTo(4, 20);
        path.cubicTo(9, 14, 14, 12, 18, 10);
        canvas.drawPath(path, paint);
        path.rewind();
        path.moveTo(6, 17);
        path.cubicTo(2, 6, 12, 9, 21, 3);
        path.cubicTo(22, 16, 16, 20, 6, 17);
        canvas.drawPath(path, paint);
        break;
      case 15: // my bookings: a calendar with a check
        calendar(canvas);
        line(canvas, 8, 15, 11, 18, 16, 13);
        break;
      case 16: // settings: three sliders
        line(canvas, 3, 6, 9, 6);
        line(canvas, 13, 6, 21, 6);
        canvas.drawCircle(11, 6, 2, paint);
        line(canvas, 3, 12, 15, 12);
        line(canvas, 19, 12, 21, 12);
        canvas.drawCircle(17, 12, 2, paint);
        line(canvas, 3, 18, 6, 18);
        line(canvas, 10, 18, 21, 18);
        canvas.drawCircle(8, 18, 2, paint);
        break;
      case 17: // guide: a question in a circle
        canvas.drawCircle(12, 12, 9, paint);
        // From the left of the hook over the top and round to its foot under the centre.
        canvas.drawArc(9.3f, 6.9f, 14.7f, 12.3f, 180, 270, false, paint);
        line(canvas, 12, 12.3f, 12, 13.8f);
        canvas.drawCircle(12, 16.9f, 0.35f, paint);
        break;
      case 18: // arrow
        line(canvas, 5, 12, 19, 12);
        line(canvas, 13, 6, 19, 12, 13, 18);
        break;
      default: // an unknown kind still shows a mark rather than nothing
        canvas.drawCircle(12, 12, 8, paint);
        break;
    }
  }
}
