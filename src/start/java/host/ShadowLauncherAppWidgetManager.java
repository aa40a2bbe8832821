/*
 * Shadows AppWidgetManager so that an update addressed to a provider is passed on to the update by
 * widget ids.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's part of AppWidgetManager that Robolectric leaves out: an update for a provider
 * reaches each of its widgets.
 */
@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Looks up the widget ids bound to the provider, so with no widget bound the update
		// reaches none.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
