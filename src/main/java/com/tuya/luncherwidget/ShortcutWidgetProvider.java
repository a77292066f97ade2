/*
 * Wires each added widget to its grid and feeds it data. onUpdate starts ShortcutControlService
 * with the widget ids, then gives every widget a remote adapter backed by GridWidgetService and
 * one shared broadcast template for taps. Rows come back as a WIDGET_ACTION_RECEIVE_DATA
 * broadcast, which onReceive parses into DataManager before telling the manager the grid data
 * changed so the factory rereads it.
 */
package com.tuya.luncherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONArray;
import com.tuya.luncherwidget.bean.WidgetItemBean;
import com.tuya.luncherwidget.service.GridWidgetService;
import com.tuya.luncherwidget.service.ShortcutControlService;
import com.tuya.luncherwidget.utils.Constant;
import com.tuya.luncherwidget.utils.DataManager;

/**
 * The launcher's widget: a grid of the home's switches, fed by ShortcutControlService.
 */
public class ShortcutWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent serviceIntent = new Intent(context, ShortcutControlService.class);
        // The service needs the ids to address its RECEIVE_DATA broadcast back to these widgets.
        serviceIntent.putExtra("extra_id_list", appWidgetIds);
        context.startService(serviceIntent);

        // A tap's fill-in intent carries the command; the service's receiver takes the broadcast.
        PendingIntent template = PendingIntent.getBroadcast(context, 0, new Intent(Constant.WIDGET_ACTION_REQUEST_OPERATE), PendingIntent.FLAG_UPDATE_CURRENT);
        for (int appWidgetId : appWidgetIds) {
            Intent adapterIntent = new Intent(context, GridWidgetService.class);
            adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras compare equal, so putting the intent's own URI in
            // the data keeps each widget's adapter, and thus its factory, separate.
            adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut);
            views.setRemoteAdapter(R.id.gv_widget, adapterIntent);
            views.setPendingIntentTemplate(R.id.gv_widget, template);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes the standard widget actions to onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);
        if (Constant.WIDGET_ACTION_RECEIVE_DATA.equals(intent.getAction())) {
            // Rows are stored before the change is notified, so the factory reads the new list.
            DataManager.getInstance().setData(JSONArray.parseArray(intent.getStringExtra("extra_data_devices"), WidgetItemBean.class));
            // Only the widget ids carried in the broadcast are refreshed.
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(intent.getIntArrayExtra("extra_id_list"), R.id.gv_widget);
        }
    }
}
