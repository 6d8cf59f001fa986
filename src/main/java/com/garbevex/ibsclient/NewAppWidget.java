/*
 * Home-screen widget provider that shows the app name and opens MainActivity when tapped. On each
 * update the system passes the widget ids, and updateAppWidget builds RemoteViews for each id and
 * hands them to the AppWidgetManager. When the first widget is placed or the last one removed, an
 * AppWidget flag of 1 or 0 is written to shared preferences.
 */
package com.garbevex.ibsclient;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.garbevex.ibsclient.utils.AppSharedPreferences;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget extends AppWidgetProvider {
    private static final String TAG = "sl-NewAppWidget";

    /**
     * Package-private and static, so it can update a single id outside onUpdate. The text comes
     * from the app_name string resource.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        CharSequence widgetText = context.getString(R.string.app_name);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);
        views.setTextViewText(R.id.appwidget_text, widgetText);

        Intent intent = new Intent(context, MainActivity.class);
        // Each widget gets its own request code, so updating one never cancels another's tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_main, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Log.e(TAG, "updateAppWidget");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the update, enable, disable and delete broadcasts to the
        // methods below, so this call must stay.
        super.onReceive(context, intent);
        Log.e(TAG, "onReceive");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        Log.e(TAG, "onUpdate");
    }

    @Override
    public void onEnabled(Context context) {
        Log.e(TAG, "onEnabled");
        // onEnabled runs when the first instance of this widget is added, so the flag reads 1
        // while any widget exists.
        AppSharedPreferences.set("AppWidget", "1");
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(TAG, "onDisabled");
        // Runs when the last instance is removed and resets the flag.
        AppSharedPreferences.set("AppWidget", "0");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.v(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }
}
