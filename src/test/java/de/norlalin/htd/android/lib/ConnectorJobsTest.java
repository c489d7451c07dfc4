/*
 * Exercises ExternalConnector start functions the way another app would. open starts HTDActivity
 * with a connector in the intent, and the test checks the screen shown. call runs a function to
 * completion and reads the connector handed back as the activity result. Most tests first start
 * the shop through ShopStartTest so the region is stored. State builds up within a test, so a
 * favourite, ticket or selection set by one call is seen by later ones.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.SocialLinks;
import de.norlalin.htd.android.lib.api.StoreLinks;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserKMFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;

import com.ixvatro.DSW21Companion.DSW21Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ConnectorProcesses;
import standin.StandInServer;

/** Messages/help/web page, journey information from outside, connector functions without screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorJobsTest
{
	/**
	 * Trip request with one trip and one ticket; its origin, destination, departure and line
	 * reappear in the offer text that tripFromPlannerShowsOfferAndPresetsPurchase expects.
	 */
	private static final String TRIP = "<auskunft kvp=\"57\" pvId=\"70\" client=\"Companion (Android)\" efa=\"efa-vrr\"><trip origin=\"Hauptbahnhof\""
			+ " destination=\"Kaistadt Bahnhof\" departure=\"2026-12-16 05:00\" arrival=\"2026-12-16 05:04\" lines=\"U42\"/>"
			+ "<ticket name=\"Kurzstrecke\" fare=\"1.90\" network=\"vrr\"/></auskunft>";

	/** A connector as another app builds it (kvp 57). */
	private static ExternalConnector connector(int p_Function)
	{
		// Each function gets a new connector with kvp 57 and the back button default on; tests add
		// the fields their function needs.
		ExternalConnector c = new ExternalConnector();
		c.setStartFunction(p_Function);
		c.setInitialKvp(57);
		c.setBackButtonDefault(true);
		return c;
	}

	/** HTDActivity as another app starts it with the connector. */
	private static HTDActivity open(ExternalConnector p_Connector) throws Exception
	{
		Intent intent = ShopStartTest.companionIntent(57);
		intent.putExtra("EXTERNAL_CONNECTOR", p_Connector);
		return Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
	}

	/** Runs a connector function without screen as the calling app would, and returns the connector handed back. */
	private static ExternalConnector call(ExternalConnector p_Connector, boolean p_Hidden) throws Exception
	{
		// The companion's start intent for 57, pointed at either the hidden or the normal
		// activity.
		Intent intent = ShopStartTest.companionIntent(57).setClass(RuntimeEnvironment.getApplication(),
				p_Hidden ? HTDHiddenActivity.class : HTDActivity.class);
		intent.putExtra("EXTERNAL_CONNECTOR", p_Connector);
		// HTDActivity finishes in onCreate (the system then starts no further step); HTDHiddenActivity works in onStart,
		// and starts again when another screen has come over it meanwhile
		Activity a = p_Hidden ? Robolectric.buildActivity(HTDHiddenActivity.class, intent).setup().pause().stop().restart().start().resume().get()
				: Robolectric.buildActivity(HTDActivity.class, intent).create().get();
		// Finishing marks the function as done. The activity result is always RESULT_OK, and
		// success or failure sits in the returned connector's own result field.
		ShopStartTest.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The connector comes back as a serializable extra under the same key it was sent with.
		return (ExternalConnector) shadowOf(a).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
	}

	private static Fragment screen(HTDActivity p_Activity)
	{
		return p_Activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	private static String text(HTDActivity p_Activity)
	{
		// The page text shown by the current fragment, used for the help and trip offer screens.
		return ((TextView) screen(p_Activity).getView().findViewById(R.id.htd_page_text)).getText().toString();
	}

	private static String title(HTDActivity p_Activity)
	{
		return ((TextView) p_Activity.findViewById(R.id.txt_Title)).getText().toString();
	}

	/** Taps the drawer entry of that selection id. */
	private static void drawer(HTDActivity p_Activity, int p_Id)
	{
		// Callers pass both R.id and R.string values here, so the drawer rows carry item ids of
		// both kinds; every matching row is tapped.
		ListView drawer = p_Activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
		{
			if (MenuBuilder.getItemId(drawer.getItemAtPosition(i)) == p_Id)
			{
				shadowOf(drawer).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The address of the next page the activity opened outside (browser, store). */
	private static String viewed(HTDActivity p_Activity)
	{
		Intent next;
		// Takes started activities in order until a VIEW intent appears and throws if the list
		// runs out first.
		do
		{
			next = shadowOf(p_Activity).getNextStartedActivity();
		}
		while (!Intent.ACTION_VIEW.equals(next.getAction())); // skips the location permission request
		return next.getDataString();
	}

	/** Sets the user's ticket choice (EinzelTicket, now, Preisstufe B, adult) as the selection screens do. */
	private static void choose()
	{
		TicketSelection s = new TicketSelection();
		// The tags and the four option values make up the choice the selection screens would
		// leave; FragmentRouter keeps it for the connector calls that follow.
		s.setOptionTags(new int[] { 2, 1, 3 });
		int[] options = { 0, 0, 1, 0 };
		for (int i = 0; i < options.length; i++)
		{
			s.setOption(i, options[i]);
		}
		FragmentRouter.setTicketSelection(s);
	}

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	@Test
	public void messagesHelpAndWebPage() throws Exception
	{
		HTDActivity activity = ShopStartTest.startShop(57);
		// Writes the number to REG_MOB and the database uid, the same two places a login fills.
		PreferenceStore.getPreferences().edit().putString("REG_MOB", "01701234567").commit();
		RegionDatabase.getInstance(activity).setValue("uid", "01701234567");
		activity.findViewById(R.id.btn_Mitteilungen).performClick();
		ShopStartTest.waitFor(() -> screen(activity) instanceof NewsFragment
				&& ((ListView) activity.findViewById(R.id.main_listview)).getAdapter() != null);
		ListView list = activity.findViewById(R.id.main_listview);
		// The adapter has two entries, and the second is the maintenance notice.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(1).toString().contains("Wartungsarbeiten am Sonntag"));
		assertEquals(activity.getString(R.string.title_news), title(activity));

		drawer(activity, R.id.btn_Hilfe);
		assertTrue(text(activity).startsWith("Im Ticketshop kaufen Sie Fahrkarten"));
		drawer(activity, R.string.menu_Facebook);
		assertEquals(activity.getString(R.string.menu_Facebook), title(activity));
		// The Facebook entry opens the app's own WebView at SocialLinks' address.
		assertEquals(SocialLinks.getFacebookUrl(), shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());

		// Function 26 opens a WebViewFragment, titled and loaded from the connector's two fields.
		ExternalConnector page = connector(26);
		page.setWebViewTitle("Tarifänderung");
		page.setWebViewUrl(StandInServer.start().url("/htd/agb.html"));
		HTDActivity web = open(page);
		assertTrue(screen(web) instanceof WebViewFragment);
		assertEquals("Tarifänderung", title(web));
		assertEquals(page.getWebViewUrl(), shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void tripFromPlannerShowsOfferAndPresetsPurchase() throws Exception
	{
		ShopStartTest.startShop(57); // the companion's region is stored (without it, HTDActivity opens its start page)
		ExternalConnector trip = connector(40);
		trip.setAuskunftRequest(TRIP);
		HTDActivity activity = open(trip);
		ShopStartTest.waitFor(() -> screen(activity) instanceof HsmTicketFragment);
		// The offer text joins the trip's origin, destination, departure and line from TRIP with
		// the ticket that fits it.
		assertEquals("Hauptbahnhof → Kaistadt Bahnhof\nAbfahrt 2026-12-16 05:00 (U42)\n\nZu Ihrer Verbindung passt: EinzelTicket, Preisstufe B",
				text(activity));
		screen(activity).getView().findViewById(R.id.htd_page_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof ProduktReadyFragment);
		TicketSelection chosen = FragmentRouter.getTicketSelection();
		// The purchase button presets the selection; the part from filter on is cut off, so only
		// the tariff, ticket id and option values are compared.
		assertTrue(chosen.isPreset());
		assertEquals("0", chosen.getCurrentTicket());
		assertEquals("<tarifName></tarifName><ticketId>0</ticketId><option tag=\"0\">0</option><option tag=\"1\">0</option>"
				+ "<option tag=\"2\">1</option><option tag=\"3\">0</option>", chosen.toXml().replaceAll("<filter.*", ""));

		// an information app's result, by reference; the footer's information screen
		Intent ref = new Intent(RuntimeEnvironment.getApplication(), HTDExtAuskActivity.class)
				.putExtra("url", StandInServer.start().url("/htd/register.flow")).putExtra("REF_EXT_VBA_RESULT", "A-1001");
		ActivityController<HTDExtAuskActivity> extScreen = Robolectric.buildActivity(HTDExtAuskActivity.class, ref).setup();
		HTDActivity ext = extScreen.get();
		ShopStartTest.waitFor(() -> screen(ext) instanceof HsmTicketFragment);
		assertTrue(text(ext), text(ext).startsWith("Hauptbahnhof → Altmarsch Markt") && text(ext).endsWith("TagesTicket, Preisstufe C"));
		ext.findViewById(R.id.btn_Auskunft).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(ext) instanceof InfoFragment);
		assertEquals(ext.getString(R.string.title_info_page), title(ext));
		extScreen.pause().stop().restart().start().resume(); // back from another screen: the result is not asked for again
		ShopStartTest.drain();
		assertTrue(screen(ext) instanceof InfoFragment);
	}

	@Test
	public void connectorFunctionsReturnOk() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ShopStartTest.startShop(57);
		ExternalConnector buy = connector(11);
		// Function 11 gets the purchase response as Base64 without line breaks, built from the
		// ticket XML.
		buy.setTicketkaufResponse(Base64.encodeToString(("<tickets><ticket id=\"T-77\" kvp=\"57\" title=\"EinzelTicket\" validFrom=\"2026-12-16T05:00:00\""
				+ " validTo=\"2026-12-16T06:30:00\" price=\"2,90\"><text>Preisstufe B</text></ticket></tickets>").getBytes("UTF-8"), Base64.NO_WRAP));
		buy.setConfirmTicket(true);
		assertEquals(ExternalConnector.RESULT_OK, call(buy, false).getResult());
		assertEquals("T-77", RegionDatabase.getInstance(app).getTicketIds().get(0));
		assertEquals(app.getString(R.string.notify_new_ticket), shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).extras.getString("android.text"));
		// The confirmation reaches the server asynchronously, hence the wait after the ticket is
		// stored and the notification posted.
		ShopStartTest.waitFor(() -> ConnectorProcesses.confirmed.contains("T-77"));

		choose();
		ExternalConnector favourite = connector(31);
		// Saves the choice made above as favourite 5 under region 57.
		favourite.setFavorit(5);
		assertEquals(ExternalConnector.RESULT_OK, call(favourite, false).getResult());
		assertEquals(57, RegionDatabase.getInstance(app).getFavorite(5).getKvp());

		ExternalConnector unlock = connector(99);
		// Function 99 takes a number and a PIN and leaves the number as uid.
		unlock.setMsisdn("01709876543");
		unlock.setPin("4711");
		assertEquals(ExternalConnector.RESULT_OK, call(unlock, false).getResult());
		assertEquals("01709876543", RegionDatabase.getInstance(app).getValue("uid"));

		ExternalConnector sync = call(connector(60), false);
		assertEquals(ExternalConnector.RESULT_OK, sync.getResult());
		// Function 60 returns the favourites as a string beginning with the kvp and a semicolon;
		// function 50, run hidden, must return the same string.
		assertTrue(sync.getFavoriten(), sync.getFavoriten().startsWith("57;"));
		ExternalConnector syncHidden = call(connector(50), true);
		assertEquals(ExternalConnector.RESULT_OK, syncHidden.getResult());
		assertEquals(sync.getFavoriten(), syncHidden.getFavoriten());
		ExternalConnector ride = connector(70);
		ride.setAuskunftRequest(TRIP);
		// Reads the server's ride count before and after, so exactly one request must be sent.
		int rides = ConnectorProcesses.rides;
		assertEquals(ExternalConnector.RESULT_OK, call(ride, true).getResult());
		assertEquals(rides + 1, ConnectorProcesses.rides);

		// Function 80 removes the favourite and the tickets but keeps the active kvp at 57.
		assertEquals(ExternalConnector.RESULT_OK, call(connector(80), false).getResult());
		assertNull(RegionDatabase.getInstance(app).getFavorite(5));
		assertEquals(0, RegionDatabase.getInstance(app).getTicketIds().size());
		assertEquals(57, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
	}

	@Test
	public void menuOpensIndividualLinkRegionsAppStoreTokenAndFinish() throws Exception
	{
		ShopStartTest.startShop(33);
		// A new HTDActivity for region 33, after the shop was started for it.
		HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, ShopStartTest.companionIntent(33)).setup().get();
		drawer(activity, R.id.btn_Indiv); // offered by the region's catalogue
		assertEquals(StandInServer.start().url("/htd/fahrplan-33.html"), viewed(activity));
		drawer(activity, R.id.btn_ExtRegionen); // the regions app is not installed: its store page
		assertEquals(StoreLinks.getRegionsAppUrl(), viewed(activity));
		drawer(activity, R.string.title_assign_token);
		assertTrue(screen(activity) instanceof ChangeUserKMFragment);
		drawer(activity, R.id.btn_Finish); // back to the calling app
		// Finish starts the calling app's activity and ends this one.
		assertEquals(DSW21Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** The start functions that open a screen, as another app starts them. */
	@Test
	public void startFunctionsOpenTheirScreens() throws Exception
	{
		ShopStartTest.startShop(57);
		// Parallel arrays: functions[i] must open screens[i], and the message names the function
		// that failed.
		int[] functions = { 3, 6, 20, 21, 23, 25 };
		Class<?>[] screens = { InfoFragment.class, NewsFragment.class, HsmTicketFragment.class, HsmTicketFragment.class,
				HsmTicketFragment.class, InfoFragment.class };
		for (int i = 0; i < functions.length; i++)
		{
			assertEquals("start function " + functions[i], screens[i], screen(open(connector(functions[i]))).getClass());
		}
	}

	/** A trip by request id: known, unknown; a known favourite against an unknown one. */
	@Test
	public void requestIdAndFavouriteBranches() throws Exception
	{
		ShopStartTest.startShop(57);
		ExternalConnector known = connector(40);
		known.setAuskunftRequestID("A-1001");
		HTDActivity activity = open(known);
		ShopStartTest.waitFor(() -> screen(activity) instanceof HsmTicketFragment);
		assertTrue(text(activity).endsWith("TagesTicket, Preisstufe C"));

		ExternalConnector unknown = connector(40);
		unknown.setAuskunftRequestID("A-9999");
		HTDActivity other = open(unknown);
		// An unknown reference leaves the external result screen with a dialog naming that
		// reference.
		ShopStartTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShopStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Zur Referenz A-9999 liegt keine Auskunft vor"));
		assertTrue(screen(other) instanceof ExternalAuskunftFragment);

		choose();
		ExternalConnector add = connector(31);
		add.setFavorit(8);
		assertEquals(ExternalConnector.RESULT_OK, call(add, false).getResult());
		// Function 30 opens the saved favourite 8 ready for purchase, while the unknown favourite
		// 9 fails.
		ExternalConnector buyKnown = connector(30);
		buyKnown.setFavorit(8);
		HTDActivity shop = open(buyKnown);
		assertTrue(screen(shop) instanceof ProduktReadyFragment);
		assertEquals("0", FragmentRouter.getTicketSelection().getCurrentTicket());
		ExternalConnector buyUnknown = connector(30);
		buyUnknown.setFavorit(9);
		assertEquals(ExternalConnector.RESULT_FAILED, call(buyUnknown, false).getResult());

		// the same start functions as "startWithFragment", without a connector: the start page
		for (int function : new int[] { 26, 30 })
		{
			// startWithFragment without a connector ignores the function and shows the start page.
			Intent plain = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class).putExtra("startWithFragment", function);
			assertTrue(screen(Robolectric.buildActivity(HTDActivity.class, plain).setup().get()) instanceof HomeFragment);
		}
	}

	/** The failures each function reports with result code 2. */
	@Test
	public void connectorFunctionsReportFailure() throws Exception
	{
		ShopStartTest.startShop(57);
		ExternalConnector notXml = connector(11);
		notXml.setTicketkaufResponse(Base64.encodeToString("kein Ticket".getBytes("UTF-8"), Base64.NO_WRAP));
		// Purchase data that is not ticket XML fails.
		assertEquals(ExternalConnector.RESULT_FAILED, call(notXml, false).getResult());

		choose();
		ExternalConnector favourite = connector(31);
		favourite.setFavorit(3);
		assertEquals(ExternalConnector.RESULT_OK, call(favourite, false).getResult());
		assertEquals(ExternalConnector.RESULT_FAILED, call(favourite, false).getResult()); // the id is taken

		ExternalConnector noPin = connector(99);
		noPin.setMsisdn("01709876543");
		// Unlocking with a number but no PIN fails.
		assertEquals(ExternalConnector.RESULT_FAILED, call(noPin, false).getResult());
		assertEquals(ExternalConnector.RESULT_FAILED, call(connector(60), false).getResult()); // nobody signed in
		assertEquals(ExternalConnector.RESULT_FAILED, call(connector(70), true).getResult()); // no trip to ask for
	}
}
