/*
 * Robolectric tests of the journey features reached from DSW21Activity's sidebar: trip search and
 * the ticket purchase it leads to, starting at the nearest stop, the departure board, the
 * disruption list with its filters, and the departures widget's update service. Each test first
 * points AppConfig at a freshly started local server. Screens load asynchronously, so the tests
 * wait through ShopStartTest.waitFor before asserting. The helpers views, texts and button search
 * the view tree, and open builds the activity lazily so that all screens of one test share it.
 */
package com.ixvatro.DSW21Companion;

import static org.junit.Assert.*;
import static de.norlalin.htd.android.lib.ShopStartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HsmTicketFragment;
import de.norlalin.htd.android.lib.ShopStartTest;
import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.JourneyPlanner;
import standin.StandInServer;

/** Trips, departures, disruptions, departures widget: from DSW21Activity against the journey-planner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JourneyJobsTest
{
	/**
	 * The first open call of a test builds this activity and later calls reuse it; JUnit creates a
	 * new test object for each test, so every test starts without one.
	 */
	private DSW21Activity activity;

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	@Before
	public void setUp() throws Exception
	{
		// Set before any screen is opened, because open builds the activity on first use.
		AppConfig.BaseUrlOverride = StandInServer.start().url("");
	}

	@Test
	public void tripSearchShowsFirstTicketAndPurchaseOpensShop() throws Exception
	{
		View screen = open(0);
		// The first two EditTexts in tree order are origin and destination, as the trip in the
		// request checked below shows.
		views(screen, EditText.class).get(0).setText("Hauptbahnhof");
		views(screen, EditText.class).get(1).setText("Kaistadt");
		button(screen, "Suchen").performClick();
		// The search answers asynchronously, so the test waits until at least one TicketView is in
		// the tree.
		waitFor(() -> !views(screen, TicketView.class).isEmpty());

		// JourneyPlanner.lastQuery maps a request name to the parameters that request last
		// received, and the trip and stop-finder requests must carry these values.
		assertEquals("true", JourneyPlanner.lastQuery.get("trip").get("trMacroDSW"));
		assertEquals("1006", JourneyPlanner.lastQuery.get("trip").get("destination"));
		assertEquals("true", JourneyPlanner.lastQuery.get("stopfinder").get("sfMacroDSW"));
		List<TicketView> tickets = views(screen, TicketView.class);
		for (TicketView ticket : tickets)
		{
			// first fare of a trip of at most two stops; the other fares only through the hint
			assertEquals("Kurzstrecke", ticket.getTicket().getName());
		}
		// Any view holding the hint text must be laid out with a nonzero height, and the hint must
		// also be among the plain texts.
		for (TextView hint : views(screen, TextView.class))
		{
			if (hint.getText().toString().equals("Weitere Tickets: hier tippen"))
			{
				assertTrue(hint.getHeight() > 0);
			}
		}
		assertTrue(texts(screen).contains("Weitere Tickets: hier tippen"));

		tickets.get(0).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HTDActivity.class.getName(), started.getComponent().getClassName());
		// The shop URL is built from ApiConfig.DEFAULT_BASE_URL through AppConfig.url, not taken
		// from the register URL that the sidebar entry uses.
		assertEquals(AppConfig.url(ApiConfig.DEFAULT_BASE_URL), started.getStringExtra("url"));
		ExternalConnector connector = (ExternalConnector) started.getSerializableExtra("EXTERNAL_CONNECTOR");
		assertEquals(40, connector.getStartFunction());
		assertEquals(57, connector.getInitialKvp());
		// The request text is also the assertion message, so a failure shows what was sent. The
		// pattern checks kvp and pvId, the trip's origin and destination name, and the first
		// ticket with its fare and network.
		assertTrue(connector.getAuskunftRequest(), connector.getAuskunftRequest().matches("<auskunft kvp=\"57\" pvId=\"70\".*<trip origin=\"Hauptbahnhof\" destination=\"Kaistadt Bahnhof\".*<ticket name=\"Kurzstrecke\" fare=\"1.90\" network=\"vrr\"/></auskunft>"));

		// a new install: the companion's start readied kvp 57, so the first tap shows the trip's offer
		ShopStartTest.drain();
		// ShopStartTest.drain runs first, and the shop built from the same intent must then show
		// HsmTicketFragment in its main view group.
		HTDActivity shop = Robolectric.buildActivity(HTDActivity.class, started).setup().get();
		waitFor(() -> shop.getSupportFragmentManager().findFragmentById(de.norlalin.htd.android.lib.R.id.main_view_group) instanceof HsmTicketFragment);
	}

	@Test
	public void useMyLocationStartsTripAtNearestStop() throws Exception
	{
		// Grants fine location and gives the enabled GPS provider a last known position, which the
		// trip screen uses once the setting is on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.509);
		here.setLongitude(7.449);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		View settings = open(5);
		// The setting is the first CheckBox on the settings screen at sidebar position 5, and it
		// is switched on before the trip screen opens.
		views(settings, CheckBox.class).get(0).setChecked(true);

		final View screen = open(0);
		// The origin field fills asynchronously with the name of the nearest stop.
		waitFor(() -> views(screen, EditText.class).get(0).getText().length() > 0);
		assertEquals("M\u00f6wenbr\u00fccke", views(screen, EditText.class).get(0).getText().toString());
	}

	@Test
	public void departureBoardShowsNotesAndNoNegativeTimes() throws Exception
	{
		// rows starts at the Hauptbahnhof header, and more than ten rows must follow from it.
		List<String> rows = departures();
		assertEquals("Hauptbahnhof", rows.get(0));
		assertTrue(rows.size() > 10);
		assertTrue(rows.contains("Aufzug Stadtgarten au\u00dfer Betrieb"));
		// mot 19 is not in Departures_ShowNotesForMots
		assertFalse(rows.contains("B\u00fcrgerbus: Fahrt vorher anmelden"));
		// The text 490 must appear, bounded by spaces, somewhere in the rows.
		assertTrue(rows.toString().contains(" 490 "));
		for (String row : rows)
		{
			// No row may contain "(-", the form a negative time would take.
			assertFalse(row, row.contains("(-"));
		}
	}

	@Test
	public void disruptionsAreSortedAndFiltered() throws Exception
	{
		final View screen = open(3);
		// More than one plain text on screen means the disruption list has arrived.
		waitFor(() -> texts(screen).size() > 1);
		List<CheckBox> filters = views(screen, CheckBox.class);
		assertEquals(Arrays.asList("U-Bahn", "Bus", "S-Bahn", "Zug"), Arrays.asList(filters.get(0).getText().toString(), filters.get(1).getText().toString(),
				filters.get(2).getText().toString(), filters.get(3).getText().toString()));
		// Index 0 of getCompoundDrawables is the left drawable, so the Bus filter must carry an
		// icon on its left.
		assertNotNull(filters.get(1).getCompoundDrawables()[0]);
		// The expected order follows the filter order U-Bahn, Bus, S-Bahn, Zug, ascending within
		// each group.
		assertEquals(Arrays.asList("U42", "U45", "47", "440", "490", "S5", "RE1"), lineNumbers(screen));

		filters.get(1).setChecked(false);
		assertEquals(Arrays.asList("U42", "U45", "S5", "RE1"), lineNumbers(screen));
	}

	@Test
	public void widgetUpdateShowsDeparturesOfRememberedStopWithoutActivity() throws Exception
	{
		// A departure search runs first, so Hauptbahnhof is the remembered stop that the widget
		// shows.
		departures();
		// AppConfig.init(null) runs before the update, so the later instanceof check shows that
		// the update service sets up DSW21AppConfig by itself.
		AppConfig.init(null);

		Context context = RuntimeEnvironment.getApplication();
		int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(DSW21DeparturesWidget.class, R.layout.dsw21_widget_departures);
		// Clearing the started services means the next started service can only come from the
		// broadcast below.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, DSW21DeparturesWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
		// Idling the main looper delivers the broadcast to DSW21DeparturesWidget, which must start
		// DSW21UpdateService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DSW21DeparturesWidget.DSW21UpdateService.class.getName(), service.getComponent().getClassName());

		// Runs the started intent through create and then startCommand, with flags 0 and start id
		// 1.
		Robolectric.buildService(DSW21DeparturesWidget.DSW21UpdateService.class, service).create().startCommand(0, 1);
		assertTrue(AppConfig.getInstance() instanceof DSW21AppConfig);
		final TextView text = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(R.id.widget_departures_text);
		// The text arrives asynchronously, and a newline means a header plus departure lines. Six
		// lines are the header and five departures, each like 08:15, two spaces, a word, two
		// spaces, then the rest.
		waitFor(() -> text.getText().toString().contains("\n"));
		String[] lines = text.getText().toString().split("\n");
		assertEquals("Abfahrten Hauptbahnhof", lines[0]);
		assertEquals(6, lines.length);
		assertTrue(lines[1], lines[1].matches("\\d\\d:\\d\\d  \\w+  .+"));
	}

	/** Departures of Hauptbahnhof from the departures screen, as row texts. */
	private List<String> departures() throws Exception
	{
		final View screen = open(1);
		views(screen, EditText.class).get(0).setText("Hauptbahnhof");
		button(screen, "Suchen").performClick();
		// Waits until the header Hauptbahnhof is on screen; the result is a subList view of rows,
		// starting at that header.
		waitFor(() -> texts(screen).contains("Hauptbahnhof"));
		List<String> rows = texts(screen);
		return rows.subList(rows.indexOf("Hauptbahnhof"), rows.size());
	}

	private View open(int sidebarPosition)
	{
		// The first call of a test builds the activity, and later calls switch the sidebar of that
		// same activity.
		if (activity == null)
		{
			activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		}
		return CompanionJobsTest.open(activity, sidebarPosition);
	}

	private static List<String> lineNumbers(View screen)
	{
		List<String> numbers = new ArrayList<String>();
		for (String text : texts(screen))
		{
			// Texts containing ": " count as disruption rows, and their line is the text before
			// the first space, so a row that begins with S5 and a space gives S5.
			if (text.contains(": "))
			{
				numbers.add(text.substring(0, text.indexOf(' ')));
			}
		}
		return numbers;
	}

	private static Button button(View root, String text)
	{
		for (Button button : views(root, Button.class))
		{
			if (text.equals(button.getText().toString()))
			{
				return button;
			}
		}
		// When no button matches, the test fails with the missing label.
		throw new AssertionError("no button " + text);
	}

	/** Texts of the plain text views (no buttons, fields or boxes), in order. */
	private static List<String> texts(View root)
	{
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class))
		{
			// Button and EditText both extend TextView, and CheckBox extends Button, so this check
			// excludes checkboxes too.
			if (!(view instanceof Button) && !(view instanceof EditText))
			{
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> views(View root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Collects in pre-order, the root before its children and children in index order, so
		// get(0) is the first match in layout order.
		if (type.isInstance(root))
		{
			found.add((T) root);
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
