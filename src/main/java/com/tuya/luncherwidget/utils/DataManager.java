/*
 * Process-wide holder of the current row list and, per row id, the cache file its icon is copied
 * to. getBitmap returns null until a background copy of the icon URL has finished and only then
 * decodes the file. A failed copy removes its entry so a later call starts over.
 */
package com.tuya.luncherwidget.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tuya.luncherwidget.bean.IconPathBean;
import com.tuya.luncherwidget.bean.WidgetItemBean;
import com.tuyasmart.stencil.app.StencilApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The widget's rows, and their icons copied into the app's cache.
 */
public class DataManager {

    private static final DataManager sInstance = new DataManager();

    /**
     * One thread runs the copies in submission order, so at most one icon downloads at a time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, IconPathBean> mIconPaths = new ConcurrentHashMap<>();
    /**
     * setData replaces the reference rather than editing the list, so a reader gets either the old
     * or the new list whole.
     */
    private volatile List<WidgetItemBean> mData = new ArrayList<>();

    public static DataManager getInstance() {
        return sInstance;
    }

    public List<WidgetItemBean> getData() {
        return mData;
    }

    public void setData(List<WidgetItemBean> data) {
        mData = data;
    }

    /**
     * Starts the copy the first time a row's icon is asked for; WIDGET_ACTION_ICON_DOWNLOAD_OVER
     * is broadcast once it is done.
     */
    public IconPathBean getIconPath(final String id, final String iconUrl) {
        IconPathBean iconPath = mIconPaths.get(id);
        if (iconPath == null) {
            // The file is named after the row id, so row "a1" copies to cacheDir/widget_icon_a1.
            final IconPathBean newIconPath = new IconPathBean(new File(StencilApp.context.getCacheDir(), "widget_icon_" + id).getPath());
            // The entry is stored before the copy is queued, so calls made while it runs find the
            // LOADING entry and queue no second copy.
            mIconPaths.put(id, newIconPath);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    copyIcon(id, iconUrl, newIconPath);
                }
            });
            iconPath = newIconPath;
        }
        return iconPath;
    }

    private void copyIcon(String id, String iconUrl, IconPathBean iconPath) {
        try (InputStream in = new URL(iconUrl).openStream()) {
            // REPLACE_EXISTING lets a retry or a file left in the cache be overwritten.
            Files.copy(in, new File(iconPath.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The status is set before the broadcast, so a receiver that calls getBitmap finds
            // DONE.
            iconPath.setStatus(IconPathBean.STATUS.DONE);
            StencilApp.context.sendBroadcast(new Intent(Constant.WIDGET_ACTION_ICON_DOWNLOAD_OVER));
        } catch (IOException e) {
            // The next ask tries again.
            mIconPaths.remove(id);
        }
    }

    public Bitmap getBitmap(String id, String iconUrl) {
        IconPathBean iconPath = getIconPath(id, iconUrl);
        // While the copy is LOADING this is null; decodeFile also returns null for a file it
        // cannot decode.
        return iconPath.getStatus() == IconPathBean.STATUS.DONE ? BitmapFactory.decodeFile(iconPath.getPath()) : null;
    }
}
