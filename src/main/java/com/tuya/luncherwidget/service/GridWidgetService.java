/*
 * Supplies the item views of a launcher widget's collection view from the shared list held by
 * DataManager. The system asks the service for a factory for each widget intent, and the factory
 * keeps that widget's id. For each position the factory builds a view with the item's name, its
 * icon or a default drawable, a mask shown when the item is switched off, and a click fill-in
 * intent. That intent carries a JSON ShortcutCommandBean with the item id and the opposite of its
 * current switch state, plus the widget id, so a tap asks for a toggle.
 */
package com.tuya.luncherwidget.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alibaba.fastjson.JSONObject;
import com.tuya.luncherwidget.R;
import com.tuya.luncherwidget.bean.IconPathBean;
import com.tuya.luncherwidget.bean.ShortcutCommandBean;
import com.tuya.luncherwidget.bean.WidgetItemBean;
import com.tuya.luncherwidget.utils.DataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridWidgetService extends RemoteViewsService {

    private static final String TAG = "GridWidgetS huohuo";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this, intent);
    }

    class GridRemoteViewsFactory implements RemoteViewsFactory {

        private Context mContext;
        /**
         * Read once from the creating intent. It is INVALID_APPWIDGET_ID when the extra is absent,
         * and it is copied into every click intent as extra_widget_id.
         */
        private int mAppWidgetId;

        public GridRemoteViewsFactory(Context context, Intent intent) {
            this.mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "onCreate .........");
        }

        @Override
        public void onDataSetChanged() {
            Log.d(TAG, "GridRemoteViewsFactory onDataSetChanged... ");
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy ... ");
        }

        @Override
        public int getCount() {
            // Reads the shared list on every call, so the count follows whatever DataManager holds
            // at that moment.
            return DataManager.getInstance().getData().size();
        }

        @Override
        public RemoteViews getViewAt(int position) {

            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_grid_view_item);

            List<WidgetItemBean> list = DataManager.getInstance().getData();
            // Guards against the list shrinking after getCount. A position past the end gets the
            // bare layout with no text, icon or click intent.
            if (list.size() > position) {
                WidgetItemBean bean = list.get(position);
                rv.setTextViewText(R.id.tv_widget_item, bean.getName());
                IconPathBean path = DataManager.getInstance().getIconPath(bean.getId(), bean.getIconUrl());

                // An icon is used only once its download status is DONE. Any other status shows
                // the default drawable.
                if (path.getStatus() == IconPathBean.STATUS.DONE) {
                    // From API 24 (N) the icon is passed as a bitmap, falling back to the default
                    // drawable when none is returned. Older versions get a file URI built from the
                    // stored path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Bitmap bitmap = DataManager.getInstance().getBitmap(bean.getId(), bean.getIconUrl());
                        if (bitmap != null) {
                            rv.setImageViewBitmap(R.id.iv_widget_item, bitmap);
                        } else {
                            rv.setImageViewResource(R.id.iv_widget_item, R.drawable.ty_default_widget_devcie);
                        }
                    } else {
                        Uri iconUri = Uri.fromFile(new File(path.getPath()));
                        rv.setImageViewUri(R.id.iv_widget_item, iconUri);
                    }
                } else {
                    rv.setImageViewResource(R.id.iv_widget_item, R.drawable.ty_default_widget_devcie);
                }

                // The mask covers the item while its switch is off: isSwitchOn false makes the
                // mask VISIBLE, and true hides it.
                if (bean.isSwitchOn()) {
                    rv.setViewVisibility(R.id.iv_item_mask, View.INVISIBLE);
                } else {
                    rv.setViewVisibility(R.id.iv_item_mask, View.VISIBLE);
                }

                Intent intent = generateClickCommandIntent(position);
                if (intent != null) {
                    rv.setOnClickFillInIntent(R.id.rl_widget_item, intent);
                } else {
                    Log.e(TAG, "setOnClickFillInIntent segment fault.");
                }
            }

            return rv;
        }

        /**
         * Works on a copy of the shared list, so the size check and the get read the same
         * snapshot. Returns null when the position is out of range. For an item whose switch is
         * on, the command holds its id with openSwitch false.
         */
        private Intent generateClickCommandIntent(int position) {
            Intent intent = new Intent();
            List<WidgetItemBean> locaData = new ArrayList<WidgetItemBean>();
            locaData.addAll(DataManager.getInstance().getData());

            if (position < locaData.size()) {
                ShortcutCommandBean bean = new ShortcutCommandBean();
                WidgetItemBean widgetItemBean = locaData.get(position);
                bean.setId(widgetItemBean.getId());
                bean.setOpenSwitch(!widgetItemBean.isSwitchOn());

                intent.putExtra("extra_data_click_command", JSONObject.toJSONString(bean));
                intent.putExtra("extra_widget_id", mAppWidgetId);
            } else {
                intent = null;
            }

            return intent;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and hasStableIds is false, so items are not tracked across
            // data changes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
