/*
 * Shared helpers for starting the shop, and tests of that start. companionIntent builds the start
 * intent, and startShop builds HTDActivity and waits until the region's data and the tariff
 * version are stored. waitFor and drain poll by idling the main looper, because requests run on
 * real AsyncTask pool threads and post their answers back. quiet undoes the per-test state, and
 * the other test classes call these statics, so their waits decide when a step counts as finished.
 * The tests follow a start from the sidebar through the splash to home, a background refresh and
 * location fixes, and the splash's error dialogs.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.DSW21Companion.DSW21Activity;
import com.ixvatro.common.util.AppConfig;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.ShopProcesses;
import standin.StandInServer;

/** The shop started as the companion starts it (kvp 57): splash, home screen, options menu; background refresh. */
@RunWith(RobolectricTestRunner.class)
public class ShopStartTest
{
	/** Intent as the companion's ticketing entry builds it, pointed at the stand-in. */
	public static Intent companionIntent(int p_Kvp) throws Exception
	{
		// The connector travels as a serializable extra; the initial kvp selects the region to
		// start with.
		ExternalConnector connector = new ExternalConnector();
		connector.setInitialKvp(p_Kvp);
		connector.setBackButtonDefault(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
		intent.putExtra("EXTERNAL_CONNECTOR", connector);
		// The url extra points the shop at the server started by StandInServer.
		intent.putExtra("url", StandInServer.start().url("/htd/register.flow"));
		return intent;
	}

	/** Runs the main looper until the condition holds (the requests run on real AsyncTask threads). */
	public static void waitFor(Callable<Boolean> p_Condition) throws Exception
	{
		// A 60-second deadline; the loop idles first and checks the condition, so one already true
		// returns without sleeping.
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			// Idling runs pending main-thread work, including answers posted there by request
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (p_Condition.call())
			{
				return;
			}
			// Fails once the deadline has passed; by then the condition has been checked once more
			// after the last sleep.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause gives the pool threads time to progress between checks.
			Thread.sleep(20);
		}
	}

	/** Starts HTDActivity for the kvp and waits until its tariff, logo and version are stored. */
	static HTDActivity startShop(int p_Kvp) throws Exception
	{
		return startShop(companionIntent(p_Kvp), p_Kvp);
	}

	/** Starts HTDActivity with the intent and waits as above. */
	public static HTDActivity startShop(Intent p_Intent, int p_Kvp) throws Exception
	{
		HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, p_Intent).setup().get();
		RegionDatabase db = RegionDatabase.getInstance(activity);
		// The default "" makes a missing version count as not ready; all three conditions must
		// hold in the same round.
		waitFor(() -> db.getRegionCount() > 0 && db.getFile(p_Kvp, "filelist") != null
				&& PreferenceStore.getPreferences().getString("ACTIVE_TM_VERSION", "").length() > 0);
		// Lets the requests that follow the start end before the test goes on.
		drain();
		return activity;
	}

	/**
	 * After each test: pauses the shop screens still open (their one-minute refresh timer stops), waits for the requests
	 * (drain), then clears the stored answers and the paid flag, so that the next test starts like a new process.
	 */
	public static void quiet() throws Exception
	{
		// Only activities the lifecycle monitor sees as resumed are paused, and only HTDActivity
		// ones; onPause is called directly.
		for (Activity open : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
		{
			if (open instanceof HTDActivity)
			{
				((HTDActivity) open).onPause();
			}
		}
		// Draining after the pause ensures no task started by the timer is still running.
		drain();
		ErrorStore.reset();
		LogpayFeatureCache.getInstance().clearCache();
		// Resets the static state that would otherwise carry into the next test.
		StandInServer.setPaid(false);
	}

	/** Position of the row with that text (or title), -1 when there is none. */
	public static int row(ListView p_List, String p_Text)
	{
		// A null list or adapter yields -1 instead of throwing, since the condition is checked
		// before each row.
		for (int i = 0; p_List != null && p_List.getAdapter() != null && i < p_List.getCount(); i++)
		{
			Object item = p_List.getItemAtPosition(i);
			// Rows that are maps match on their "title" value, others on String.valueOf, so a null
			// item compares as "null".
			if (p_Text.equals(String.valueOf(item instanceof java.util.Map ? ((java.util.Map) item).get("title") : item)))
			{
				return i;
			}
		}
		return -1;
	}

	/** Waits until no request task runs or waits, their answers handled on the main thread. */
	public static void drain() throws Exception
	{
		// The AsyncTask pool is cast to read its active count and queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		// calm counts consecutive checks with no active task and an empty queue; five in a row are
		// needed because an answer handled on the main thread can start the next request, and any
		// busy check resets it, e.g. idle, idle, busy gives 1, 2, 0.
		for (int calm = 0; calm < 5; calm = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? calm + 1 : 0)
		{
			assertTrue("requests never end", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void tearDown() throws Exception
	{
		quiet();
		// Restores the statics that tests here change, so other classes see the defaults.
		AppConfig.BaseUrlOverride = null;
		FragmentRouter.setDrawable(null);
		ApiConfig.setBaseUrl(ApiConfig.DEFAULT_BASE_URL);
	}

	@Test
	public void sidebarStartRunsSplashThenShowsHome() throws Exception
	{
		// The companion reads its base url from this override, so its own requests reach the same
		// server.
		AppConfig.BaseUrlOverride = StandInServer.start().url("");
		DSW21Activity companion = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		drain(); // the companion readies kvp 57 at its start
		ListView sidebar = companion.findViewById(com.ixvatro.DSW21Companion.R.id.companion_sidebar);
		// Row 2 of the sidebar starts the shop; the started intent is taken from the shadow, and
		// the next line builds the activity from it.
		shadowOf(sidebar).performItemClick(2);
		Intent shopIntent = shadowOf(companion).getNextStartedActivity();

		HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, shopIntent).setup().get();
		Intent splashIntent = shadowOf(activity).getNextStartedActivity();
		// Intents without a component, such as the location permission request, are skipped.
		while (splashIntent.getComponent() == null)
		{
			splashIntent = shadowOf(activity).getNextStartedActivity(); // the location permission request
		}
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		// The minimum splash time extra is set to 3.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.putExtra("minSplashTime", 3)).setup().get();
		ProgressBar progress = splash.findViewById(R.id.progressLoading);
		// The progress reaches 4 of its maximum of 4 when all updates are done.
		waitFor(() -> progress.getProgress() == 4);
		assertFalse(splash.isFinishing()); // the updates are done; the splash waits out its minimum time without blocking the screen
		waitFor(() -> {
			// Each round moves the clock on by 100 ms, so the splash's minimum time runs out.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return splash.isFinishing();
		});
		assertEquals(4, progress.getMax());
		assertEquals(1, shadowOf(splash).getResultCode());
		RegionDatabase db = RegionDatabase.getInstance(activity);
		// The splash has stored the four region list items and kvp 57's "style" file before home
		// shows.
		assertEquals(4, db.getRegionItems().size());
		assertNotNull(db.getFile(57, "style"));

		waitFor(() -> db.getRegionCount() > 0 && db.getFile(57, "filelist") != null);
		drain();
		assertEquals("1.0.0", MessageCatalog.getInstance(activity).getTarifVersion());
		assertEquals(57, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof HomeFragment);
		assertEquals(activity.getString(R.string.title_HT), ((TextView) activity.findViewById(R.id.txt_Title)).getText().toString());
		assertTrue(((ImageView) activity.findViewById(R.id.png_Logo)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount() > 5);
		assertTrue(activity.findViewById(R.id.btn_TicketKauf).isShown());

		shadowOf(activity).clickMenuItem(R.id.menu_item_VerInfo);
		// texts gathers every text of the dialog, one per line, for the contains checks.
		String info = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(info, info.contains("App-Version: 1.0(1)") && info.contains("Strukturversion: 1") && info.contains("Tarifdatenversion: 1.0.0"));
		shadowOf(activity).clickMenuItem(R.id.menu_item_AppBeenden);
		assertTrue(activity.isFinishing());
	}

	/** The one-minute refresh reloads a changed tariff (back from the purchase to the start page) and stores synced tickets with a notification; location fixes. */
	@Test
	public void backgroundRefreshReloadsTariffAndLocationUpdatesArrive() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		HTDActivity activity = startShop(57);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix accurate to 20 is sent first; the network fix accurate to 900 must not replace
		// it.
		Location fix = location(LocationManager.GPS_PROVIDER, 51.51, 20);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 51.0, 900)); // less accurate: not taken
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.51, activity.getLastLocation().getLatitude(), 1e-9);

		activity.findViewById(R.id.btn_TicketKauf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof HomeFragment);
		// An older tariff version and a registered mobile number make the refresh reload the
		// tariff and sync tickets for that user.
		PreferenceStore.getPreferences().edit().putString("ACTIVE_TM_VERSION", "0.9.0").putString("REG_MOB", "01701112233").commit();
		RegionDatabase db = RegionDatabase.getInstance(activity);
		db.setValue("uid", "01701112233");
		// The server now holds ticket S1 for that number.
		ShopProcesses.addTicket("01701112233", "<ticket id=\"S1\" kvp=\"57\" title=\"EinzelTicket\" price=\"2,50\"><text>A</text></ticket>");
		// run() is called directly instead of waiting for the one-minute timer.
		new RefreshTimerTask(activity).run();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof HomeFragment
				&& db.getTicketIds().contains("S1"));
		assertEquals("1.0.0", PreferenceStore.getPreferences().getString("ACTIVE_TM_VERSION", ""));
		// The reload replaces the region's data, so exactly one region stays stored.
		assertEquals(1, db.getRegionCount());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		new RefreshTimerTask(activity).run(); // nothing new: no second notification
		drain();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	/** The request path calls back after a network error too, and the server's error answer arrives as well: the splash shows the error and closing it ends the splash. */
	@Test
	public void splashShowsErrorOfUnreachableServerAndOfUnknownRegion() throws Exception
	{
		// An address where no server answers, so the request fails with a network error.
		ApiConfig.setBaseUrl("http://127.0.0.1:1/htd/register.flow");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("setInitialKvp", 57);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		waitFor(() -> errorDialog("Keine Verbindung zum Server") != null);
		errorDialog("Keine Verbindung zum Server").findViewById(R.id.dialog_button1).performClick();
		assertTrue(splash.isFinishing());
		// A failed start stores no region.
		assertEquals(0, RegionDatabase.getInstance(splash).getRegionCount());

		quiet(); // the stored answers of the first start
		ApiConfig.setBaseUrl(StandInServer.start().url("/htd/register.flow"));
		// The same intent is reused with kvp 98, which the server does not know; its error dialog
		// names the organisation.
		SplashActivity unknown = Robolectric.buildActivity(SplashActivity.class, intent.putExtra("setInitialKvp", 98)).setup().get();
		waitFor(() -> errorDialog("Organisation 98") != null);
		errorDialog("Organisation 98").findViewById(R.id.dialog_button1).performClick();
		assertTrue(unknown.isFinishing());
	}

	static Dialog errorDialog(String p_Text)
	{
		// The shown dialogs include dismissed ones, hence the isShowing filter.
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(p_Text))
			{
				return d;
			}
		}
		return null;
	}

	private static Location location(String p_Provider, double p_Lat, float p_Accuracy)
	{
		Location l = new Location(p_Provider);
		l.setLatitude(p_Lat);
		// The longitude is fixed; only latitude and accuracy vary between fixes.
		l.setLongitude(7.46);
		l.setAccuracy(p_Accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The texts of the view and its children, one a line. */
	static String texts(View p_View)
	{
		// A TextView, including a Button or EditText, gives its text and a newline; other views
		// that are not groups give "".
		if (p_View instanceof TextView)
		{
			return ((TextView) p_View).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; p_View instanceof ViewGroup && i < ((ViewGroup) p_View).getChildCount(); i++)
		{
			sb.append(texts(((ViewGroup) p_View).getChildAt(i)));
		}
		return sb.toString();
	}
}
