/*
 * Checks, under Robolectric, how the configured ticketing customizer fills a trip's ticket panel
 * and how the configured disruption line comparator orders lines. Before each test, setUp hands a
 * new app config to CompanionAppConfig.init and keeps AppConfig.getInstance() in config. The
 * ticket tests go through fill, which builds a one-trip panel from the given tickets and wires two
 * listeners that append "info" or "purchase" to the shared clicked list. Tests write config fields
 * directly between fill calls, so a field set before one fill also holds for every later fill in
 * the same test.
 */
package com.ixvatro.DSW21Companion;

import static com.ixvatro.DSW21Companion.JourneyJobsTest.views;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the trips and disruptions screens rest on: DSW21TicketingCustomizer (fare 0, purchasable whitelist, hint) and DSWDisruptionLineComparator's ranks. */
@RunWith(RobolectricTestRunner.class)
public class JourneyRulesTest
{
	/**
	 * Robolectric's application context, used to build each panel and passed on to the customizer.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Records which listener a tapped view ran, in tap order; assertions compare the whole list,
	 * and JUnit 4 builds a new test instance per test method, so each test starts with it empty.
	 */
	private final List<String> clicked = new ArrayList<String>();
	private final View.OnClickListener ticketClick = v -> clicked.add("info");
	private final View.OnClickListener purchaseClick = v -> clicked.add("purchase");
	private AppConfig config;

	@Before
	public void setUp()
	{
		// Runs before every test, so each test reads the config installed here; the comparator
		// test casts config to CompanionAppConfig and relies on getInstance returning that kind.
		CompanionAppConfig.init(new DSW21AppConfig());
		config = AppConfig.getInstance();
	}

	@Test
	public void zeroFareTicketIsNotShownButTheHintIs()
	{
		LinearLayout panel = new LinearLayout(context);
		// With a zero-fare first ticket and a paid second one, fill still returns true, yet no
		// TicketView is added and the first TextView in the panel is the hint.
		assertTrue(fill(panel, new Ticket("Frei", 0, "vrr"), new Ticket("Einzelfahrt", 3.0, "vrr")));
		assertTrue(views(panel, TicketView.class).isEmpty());
		List<TextView> texts = views(panel, TextView.class);
		assertEquals("Weitere Tickets: hier tippen", texts.get(0).getText().toString());
		// Tapping the hint runs the purchase listener rather than the info one, so clicked becomes
		// exactly [purchase].
		texts.get(0).performClick();
		assertEquals(Arrays.asList("purchase"), clicked);

		// With no tickets, fill returns false and the hint left by the previous call is gone, so
		// fill replaces what the panel held before.
		assertFalse(fill(panel));
		assertTrue(views(panel, TextView.class).isEmpty());
	}

	@Test
	public void whitelistDecidesBetweenPurchaseAndInfo()
	{
		LinearLayout panel = new LinearLayout(context);
		// Before the whitelist is set, tapping the vrr ticket records purchase, the first entry of
		// the expected list.
		fill(panel, new Ticket("Einzelfahrt", 3.0, "vrr"));
		views(panel, TicketView.class).get(0).performClick();

		// Once only vrr is purchasable, the land ticket's tap records info and the vrr ticket's
		// tap records purchase, which gives purchase, info, purchase.
		config.Ticketing_PurchasableNetworks = new ArrayList<String>(Arrays.asList("vrr"));
		fill(panel, new Ticket("Tageskarte Land", 31.0, "land"));
		views(panel, TicketView.class).get(0).performClick();
		fill(panel, new Ticket("Einzelfahrt", 3.0, "vrr"));
		views(panel, TicketView.class).get(0).performClick();
		assertEquals(Arrays.asList("purchase", "info", "purchase"), clicked);
	}

	@Test
	public void onlyTheFirstTicketIsShownAndTheHintOnlyWhenMoreExistAndConfigured()
	{
		LinearLayout panel = new LinearLayout(context);
		fill(panel, new Ticket("Kurzstrecke", 1.9, "vrr"), new Ticket("Einzelfahrt", 3.0, "vrr"));
		// Of two tickets only the first, Kurzstrecke, gets a TicketView; the hint appears because
		// a second ticket exists.
		assertEquals(1, views(panel, TicketView.class).size());
		assertEquals("Kurzstrecke", views(panel, TicketView.class).get(0).getTicket().getName());
		assertTrue(texts(panel).contains("Weitere Tickets: hier tippen"));

		// A single ticket leaves nothing more to list, so no hint appears.
		fill(panel, new Ticket("Kurzstrecke", 1.9, "vrr"));
		assertFalse(texts(panel).contains("Weitere Tickets: hier tippen"));

		// With the hint flag off, two tickets no longer bring the hint; the flag stays off only
		// for the rest of this test, since setUp installs a new config.
		config.TripView_ShowTicketListHint = false;
		fill(panel, new Ticket("Kurzstrecke", 1.9, "vrr"), new Ticket("Einzelfahrt", 3.0, "vrr"));
		assertFalse(texts(panel).contains("Weitere Tickets: hier tippen"));
	}

	@Test
	public void comparatorOrdersByRankThenNaturalLineNumber()
	{
		List<DisruptionLine> lines = new ArrayList<DisruptionLine>();
		// Each entry is an int and a line number split at the colon; the int becomes
		// DisruptionLine's first argument and the rest becomes the Line's number.
		for (String motAndNumber : new String[]{"99:X1", "10:T1", "13:RE1", "1:S5", "19:490", "5:440", "5:47", "4:U45", "2:U42", "-1:FW"})
		{
			String[] parts = motAndNumber.split(":");
			lines.add(new DisruptionLine(Integer.parseInt(parts[0]), new Line(parts[1]), "", ""));
		}
		// Shuffling first makes the asserted order come from the comparator alone, not from
		// insertion order.
		Collections.shuffle(lines);
		Collections.sort(lines, ((CompanionAppConfig) config).Custom_Disruption_Line_Comparator);
		List<String> numbers = new ArrayList<String>();
		for (DisruptionLine line : lines)
		{
			numbers.add(line.getLine().getNumber());
		}
		// The order does not follow the int field (S5 with 1 comes after 490 with 19), so the
		// comparator maps each value to its own rank. Within value 5, 47 comes before 440 as
		// numbers, although as strings "440" sorts before "47".
		assertEquals(Arrays.asList("FW", "U42", "U45", "47", "440", "490", "S5", "RE1", "T1", "X1"), numbers);
	}

	private boolean fill(LinearLayout panel, Ticket... tickets)
	{
		// Every fill uses a new trip with the same endpoints, times and line, so only the ticket
		// list changes between calls.
		Trip trip = new Trip("A", "B", "2026-01-01 08:00", "2026-01-01 08:10", "U42");
		trip.getTickets().addAll(Arrays.asList(tickets));
		// Returns the customizer's result; in these tests it is true whenever tickets were given
		// and false for none.
		return config.Ticketing_Customizer.fillTicketSummaryViewForTrip(context, trip, panel, ticketClick, purchaseClick);
	}

	/**
	 * Collects the text of every TextView found by JourneyJobsTest.views, so a test can look for
	 * the hint without knowing where it sits in the panel.
	 */
	private static List<String> texts(View root)
	{
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class))
		{
			texts.add(view.getText().toString());
		}
		return texts;
	}
}
