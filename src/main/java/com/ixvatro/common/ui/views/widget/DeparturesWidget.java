package com.ixvatro.common.ui.views.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixvatro.common.i18n.I18n;

/**
 * Home-screen widget with the departures of a stop. An update starts updateServiceClass, which
 * fills the widgets (layout dsw21_widget_departures, text view widget_departures_text).
 * Subclasses set widgetClass and updateServiceClass in their constructor.
 */
public class DeparturesWidget extends AppWidgetProvider
{
	protected Class widgetClass = DeparturesWidget.class;
	protected Class updateServiceClass = UpdateService.class;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Intent intent = new Intent(context, updateServiceClass);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Fills the widgets named by the start intent's EXTRA_APPWIDGET_IDS.
	 */
	public static class UpdateService extends Service
	{
		@Override
		public void onStart(Intent intent, int startId)
		{
			int[] appWidgetIds = intent != null ? intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) : null;
			if (appWidgetIds != null)
			{
				RemoteViews views = new RemoteViews(getPackageName(), getResources().getIdentifier("dsw21_widget_departures", "layout", getPackageName()));
				views.setTextViewText(getResources().getIdentifier("widget_departures_text", "id", getPackageName()), I18n.get("Widget.Departures"));
				AppWidgetManager.getInstance(this).updateAppWidget(appWidgetIds, views);
			}
			stopSelf(startId);
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
	}
}
