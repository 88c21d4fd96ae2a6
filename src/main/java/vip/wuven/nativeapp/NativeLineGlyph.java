/*
 * The ground the app's line icons stand on: a view that strokes paths in a 24-unit square, with
 * round caps and joins 1.7 units wide unless the icon says otherwise, and that stays silent to
 * accessibility because the button or row around it carries the words. NativeIcon, the chat
 * glyphs of NativeChatUi and the sheet glyphs of NativeSheet build on it. The shapes more than one
 * of them draws (the polyline, the speech bubble, the bell, the calendar, the microphone) are
 * drawn here, so each of those icons has one drawing.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

abstract class NativeLineGlyph extends View {
  /** The pen every shape is drawn with; subclasses set its colour, and style or width as needed. */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Rewound before each use, so drawing allocates nothing. */
  final Path path = new Path();

  NativeLineGlyph(Context context) {
    super(context);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.7f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    // Icons sit inside labelled buttons and rows; the label is what gets spoken.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Saves the canvas and maps the 24-unit square onto a square side pixels across in the middle
   * of the view; the caller restores the canvas when done.
   */
  void square(Canvas canvas, float side) {
    canvas.save();
    canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
    canvas.scale(side / 24f, side / 24f);
  }

  /** One open polyline through x,y pairs; repeating the first point closes the shape. */
  void line(Canvas canvas, float... points) {
    path.rewind();
    path.moveTo(points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
    canvas.drawPath(path, paint);
  }

  /** A round speech bubble with its tail at the bottom left. */
  void bubble(Canvas canvas) {
    path.rewind();
    path.moveTo(4, 21);
    path.lineTo(5, 16);
    path.cubicTo(1, 11, 4, 4, 10, 3);
    path.cubicTo(17, 1, 22, 6, 21, 12);
    path.cubicTo(21, 18, 14, 22, 9, 19);
    path.close();
    canvas.drawPath(path, paint);
  }

  /** A bell with its clapper under the rim. */
  void bell(Canvas canvas) {
    canvas.drawArc(6, 3, 18, 15, 180, 180, false, paint);
    line(canvas, 6, 9, 6, 13, 3, 17, 21, 17, 18, 13, 18, 9);
    canvas.drawArc(9, 17, 15, 23, 18, 144, false, paint);
  }

  /** A calendar page with its two rings and the line under the header. */
  void calendar(Canvas canvas) {
    canvas.drawRoundRect(3, 5, 21, 21, 2, 2, paint);
    line(canvas, 7, 3, 7, 8);
    line(canvas, 17, 3, 17, 8);
    line(canvas, 3, 10, 21, 10);
  }

  /** A microphone in its cradle, on a short stand. */
  void mic(Canvas canvas) {
    canvas.drawRoundRect(8, 2, 16, 15, 4, 4, paint);
    canvas.drawArc(5, 4, 19, 18, 0, 180, false, paint);
    line(canvas, 12, 18, 12, 22);
  }
}
