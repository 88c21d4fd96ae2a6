/*
 * Passes every update for this widget to Widgets.update, handing it goAsync's pending result so
 * the work can outlive onUpdate.
 */
package vip.wuven.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WidgetUnread extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Widgets.update(context, goAsync());
    }
}
