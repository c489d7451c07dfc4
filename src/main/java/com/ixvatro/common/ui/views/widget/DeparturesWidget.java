/*
 * Home-screen widget that lists the next departures of one remembered stop. setStop writes the
 * stop to private SharedPreferences. onUpdate hands the widget ids to a started service, whose
 * AsyncTask reads the stop, queries EfaClient off the main thread and builds one text. The task
 * then writes that text into all listed widgets on the main thread and stops the service. Layout
 * and view ids are looked up by name at run time, so the app package must contain them.
 */
package com.ixvatro.common.ui.views.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaClient;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Stop;

import java.io.IOException;
import java.util.Date;

/**
 * Home-screen widget with the departures of the stop last chosen on the departures screen
 * (setStop). An update starts updateServiceClass, which fetches them and fills the widgets
 * (layout dsw21_widget_departures, text view widget_departures_text). Subclasses set widgetClass
 * and updateServiceClass in their constructor.
 */
public class DeparturesWidget extends AppWidgetProvider
{
	/**
	 * Subclasses replace these so that the update intent starts their own service class.
	 */
	protected Class widgetClass = DeparturesWidget.class;
	protected Class updateServiceClass = UpdateService.class;

	private static final String PREFERENCES = "DeparturesWidget";
	private static final int MAX_DEPARTURES = 5;

	/** Remembers the stop whose departures the widget shows. */
	public static void setStop(Context context, Stop stop)
	{
		// apply writes asynchronously; the next widget update reads whatever is stored at that
		// time.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("stopId", stop.getId()).putString("stopName", stop.getName()).apply();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// The ids travel as an extra, and the service fills exactly these widgets.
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
		public void onStart(Intent intent, final int startId)
		{
			final int[] appWidgetIds = intent != null ? intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) : null;
			if (appWidgetIds == null)
			{
				// A restart without an intent or without ids has nothing to fill, so the service
				// stops at once.
				stopSelf(startId);
				return;
			}
			SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			final String stopId = preferences.getString("stopId", null);
			final String stopName = preferences.getString("stopName", null);
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					// With no stop chosen yet, the widget shows a hint instead of querying the
					// server.
					if (stopId == null)
					{
						return I18n.get("Widget.NoStop");
					}
					StringBuilder text = new StringBuilder(I18n.get("Widget.Departures")).append(' ').append(stopName);
					try
					{
						int count = 0;
						for (Departure departure : EfaClient.getDefault().findDepartures(stopId, new Date()))
						{
							// count is incremented only when the first test passes, so skipped
							// departures do not use up one of the five slots. For example, with
							// the flag set, countdowns -2, 0 and 3 list only 0 and 3.
							if ((departure.getCountdown() >= 0 || !AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes) && count++ < MAX_DEPARTURES)
							{
								text.append('\n').append(departure.getTime()).append("  ").append(departure.getLine().getNumber()).append("  ").append(departure.getDirection());
							}
						}
					}
					catch (IOException e)
					{
						// A server failure keeps the header and appends one error line.
						text.append('\n').append(I18n.get("ServerError"));
					}
					return text.toString();
				}

				@Override
				protected void onPostExecute(String text)
				{
					RemoteViews views = new RemoteViews(getPackageName(), getResources().getIdentifier("dsw21_widget_departures", "layout", getPackageName()));
					views.setTextViewText(getResources().getIdentifier("widget_departures_text", "id", getPackageName()), text);
					AppWidgetManager.getInstance(UpdateService.this).updateAppWidget(appWidgetIds, views);
					// The service stops only if startId is still the latest start, so an update
					// started in the meantime keeps the service alive.
					stopSelf(startId);
				}
			}.execute();
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
	}
}
