package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget;

import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.text;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the launcher: Robolectric drops updateAppWidget(ComponentName, RemoteViews), this
 * keeps a copy of each widget drawn that way (the receiver draws from background threads too).
 */
@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {

    private static final List<RemoteViews> DRAWN = new CopyOnWriteArrayList<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        DRAWN.add(new RemoteViews(views));
    }

    @Resetter
    public static void reset() {
        ShadowAppWidgetManager.reset();
        DRAWN.clear();
    }

    public static int drawCount() {
        return DRAWN.size();
    }

    /** The texts of the index-th widget drawn: txtName, tvWidget, tvStatus. */
    public static String texts(Context context, int index) {
        View widget = DRAWN.get(index).apply(context, new FrameLayout(context));
        return text(widget, R.id.txtName) + " | " + text(widget, R.id.tvWidget) + " | " + text(widget, R.id.tvStatus);
    }

    /** The texts of the last widget drawn, or null when nothing was drawn. */
    public static String lastTexts(Context context) {
        return DRAWN.isEmpty() ? null : texts(context, DRAWN.size() - 1);
    }
}
