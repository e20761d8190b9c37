/*
 * Starts CalendrService on every widget update, and the service is left to draw all the widgets.
 */
package sg.zalridor.calendr;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the widget updates. CalendrService draws every widget, so an update only starts it.
 */
public class CalendrAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The widget ids and the manager are not passed on, since the intent names only the
		// service class.
		context.startService(new Intent(context, CalendrService.class));
	}
}
