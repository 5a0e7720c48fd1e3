// Stand-in for the launcher's part of the host, not the project's code: Robolectric's AppWidgetManager has no
// service behind updateAppWidget(ComponentName, RemoteViews), so this hands the views to every widget of the
// provider, as a launcher would.
package com.sylator.widget.signalstrength;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
