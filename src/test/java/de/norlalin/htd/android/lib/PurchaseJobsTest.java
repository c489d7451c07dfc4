/*
 * Walks HTDActivity under Robolectric through ticket purchases: choosing a tariff list by list
 * until ProduktReadyFragment shows a price, the PIN and terms dialogs, stored and displayed
 * tickets, favourites, and starts requested by a calling app through an ExternalConnector start
 * function. Tests begin with ShopStartTest.startShop or with launch(), which rebuilds the activity
 * from ShopStartTest.companionIntent using a connector changed by a Setup lambda. current(),
 * view(), list() and text() all read main_view_group of the activity held in a. idle() runs
 * main-looper work that is already posted; ShopStartTest.waitFor covers answers that arrive later.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.TicketEntry;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.LastSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.TariffSelectionFragment;
import de.norlalin.htd.android.lib.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.AccountProcesses;
import standin.StandInServer;

/** Choose, price, accept, buy; purchased tickets; favourites; quick buy, from HTDActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest
{
	/**
	 * Reassigned whenever launch() builds a new activity, so the helpers always read the latest
	 * one.
	 */
	private HTDActivity a;

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	/** Footer -> tariff -> ticket -> options -> price (no filter menu) -> PIN -> terms -> not paid; paid -> the ticket is stored and shown. */
	@Test
	public void buyFromFooterWithTermsNotPaidThenPaid() throws Exception
	{
		// The user is registered before the shop starts, so the login further down succeeds.
		AccountProcesses.addUser("01701115001", "4711", 12, false);
		a = ShopStartTest.startShop(12);
		a.switchToMenuItem(R.id.btn_login);
		idle();
		type(R.id.inputMob, "01701115001");
		type(R.id.inputPin, "4711");
		view(R.id.btn_login).performClick();
		// Login has finished once LoginFragment has been replaced.
		ShopStartTest.waitFor(() -> !(current() instanceof LoginFragment));

		a.findViewById(R.id.btn_TicketKauf).performClick();
		idle();
		assertTrue(current() instanceof TariffSelectionFragment);
		pick("Westtal-Tarif");
		pick("EinzelTicket");
		pick("sofort");
		pick("Kurzstrecke");
		pick("Kind");
		waitPriced();
		// A hidden filter list means the price answer carried no filter menu.
		assertEquals(View.GONE, view(R.id.select_listview).getVisibility());
		assertTrue(text(R.id.preis), text(R.id.preis).contains("0,95 EUR"));
		assertEquals("2", RegionDatabase.getInstance(a).getValue("agbs")); // registration accepted AGB version 2

		view(R.id.btn_Kaufen).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		((TextView) pin.findViewById(R.id.htd_dialog_edittext_1)).setText("4711");
		((CheckBox) pin.findViewById(R.id.htd_dialog_chk)).setChecked(true);
		pin.findViewById(R.id.dialog_button1).performClick();
		// Compared by identity: the terms dialog is a new Dialog shown after the PIN one.
		ShopStartTest.waitFor(() -> ShadowDialog.getLatestDialog() != pin); // after the number's credentials
		Dialog agb = ShadowDialog.getLatestDialog();
		assertTrue(ShopStartTest.texts(agb.getWindow().getDecorView()).contains("Tarifbestimmungen des Verbunds Westtal"));
		((CheckBox) agb.findViewById(R.id.htd_dialog_chk_accept_agb)).setChecked(true);
		agb.findViewById(R.id.dialog_button1).performClick();
		ShopStartTest.waitFor(() -> dialogTexts().contains("Die Zahlung wurde nicht ausgeführt."));
		// Accepting the terms raised the stored version from 2 to 3 even though the payment
		// failed, and no ticket was stored.
		assertEquals("3", RegionDatabase.getInstance(a).getValue("agbs"));
		assertTrue(RegionDatabase.getInstance(a).getTicketIds().isEmpty());

		StandInServer.setPaid(true);
		view(R.id.btn_Kaufen).performClick(); // PIN saved, terms accepted: no dialog
		ShopStartTest.waitFor(() -> current() instanceof PurchasedTicketsFragment);
		assertEquals(1, RegionDatabase.getInstance(a).getTicketIds().size());
		// Rows of the purchased list are maps keyed by field name, here "title".
		assertEquals("EinzelTicket", ((java.util.Map) list().getItemAtPosition(0)).get("title"));
		shadowOf(list()).performItemClick(0);
		idle();
		assertTrue(current() instanceof TicketDetailFragment);
		assertTrue(text(R.id.screens_header).contains("0,95 EUR"));
	}

	/** Price answers with filter menus (area, then the day for "ab Datum"), then the price with its valid-from date; a multi-ride ticket's rides. */
	@Test
	public void priceAnswerWithFilterMenusAndValidFrom() throws Exception
	{
		a = ShopStartTest.startShop(57);
		a.findViewById(R.id.btn_TicketKauf).performClick();
		idle();
		pick("TagesTicket");
		pick("ab Datum");
		pick("Preisstufe A");
		pick("Erwachsener");
		// The price screen first shows a three-entry filter list and hides its price panel.
		ShopStartTest.waitFor(() -> current() instanceof ProduktReadyFragment && list(R.id.select_listview).getCount() == 3);
		assertEquals(View.GONE, view(R.id.sv_product_ready_screen).getVisibility());
		shadowOf(list(R.id.select_listview)).performItemClick(1); // Kaistadt
		ShopStartTest.waitFor(() -> list(R.id.select_listview).getCount() == 2 && list(R.id.select_listview).isShown());
		shadowOf(list(R.id.select_listview)).performItemClick(1); // morgen
		waitPriced();
		assertTrue(text(R.id.preis).contains("7,00 EUR"));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The expected date is tomorrow by the device clock, formatted dd.MM.yyyy with the German
		// locale.
		assertTrue(text(R.id.gueltigAb), text(R.id.gueltigAb).endsWith(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(tomorrow.getTime())));
		// The chosen area's position, 1, is kept as the selection's first filter value.
		assertEquals(1, FragmentRouter.getTicketSelection().filterValues[0]);
		assertEquals(View.VISIBLE, view(R.id.btn_als_favorit).getVisibility());
	}

	/** Bought tickets handed over by the calling app; a single ticket opens its detail directly, with a multi-ride ticket's sections. */
	@Test
	public void singlePurchasedTicketOpensDetailWithSections() throws Exception
	{
		ShopStartTest.startShop(57);
		String tickets = "<tickets><ticket id=\"T9\" kvp=\"57\" title=\"4erTicket\" price=\"9,00 EUR\"><text>4erTicket</text>"
				+ "<item attributes=\"x#01=4erTicket#02=Preisstufe A\" total=\"4\" used=\"1\"/></ticket></tickets>";
		// Start function 11 hands over the tickets as Base64, without line breaks, of the UTF-8
		// XML.
		launch(11, c -> c.setTicketkaufResponse(Base64.encodeToString(tickets.getBytes("UTF-8"), Base64.NO_WRAP)));
		// The system brightness is set before the detail opens, so the detail can store it.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		a = launch(2, c -> { });
		assertTrue(current() instanceof TicketDetailFragment);
		// 200 of 255 is stored as the float 0.784.
		assertEquals(200 / 255f, PreferenceStore.getPreferences().getFloat("_LOCAL_BRIGHTNESS_", 0), 0.001f); // restored when the ticket closes
		assertEquals(1, list().getCount());
		View row = list().getAdapter().getView(0, null, list());
		// The row shows the item's attribute values after #01= and #02=, joined by a space.
		assertTrue(ShopStartTest.texts(row), ShopStartTest.texts(row).contains("4erTicket Preisstufe A"));
	}

	/** The selection saved as favourite, listed, bought from the list; an outdated favourite is deleted with the hint (start 30); another region's is left alone. */
	@Test
	public void favouriteSavedListedBoughtAndOutdatedDeleted() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// A favourite of region 12 is stored first; it must survive everything that follows.
		RegionDatabase.getInstance(a).addFavorite(new TicketEntry(12, "Westtal", "t=Westtal-Tarif|tags=0,1,2,3|o=0,0,0,0,-1,-1|f=-1,-1,-1,-1,-1", "1.0.0"));
		a.findViewById(R.id.btn_TicketKauf).performClick();
		idle();
		pick("EinzelTicket");
		pick("sofort");
		pick("Preisstufe B");
		pick("Erwachsener");
		waitPriced();
		view(R.id.btn_als_favorit).performClick();
		// The count is one although the region-12 entry already exists.
		assertEquals(1, RegionDatabase.getInstance(a).getFavorites().size());

		a.findViewById(R.id.btn_Favoriten).performClick();
		idle();
		assertTrue(current() instanceof FavoritesFragment);
		// Cleared so that the favourite's own selection, not the one still held, drives the
		// purchase.
		FragmentRouter.setTicketSelection(null);
		shadowOf(list()).performItemClick(0);
		waitPriced();
		assertTrue(text(R.id.preis).contains("3,20 EUR"));

		RegionDatabase.getInstance(a).addFavorite(new TicketEntry(57, "Alt", "t=Stadttarif|tags=0,1,2,3|o=0,0,9,0,-1,-1|f=-1,-1,-1,-1,-1", "0.9.0"));
		// Position 1 is the outdated entry, after the favourite saved above.
		int old = RegionDatabase.getInstance(a).getFavorites().get(1).getId();
		a = launch(30, c -> c.setFavorit(old));
		assertTrue(current() instanceof ProductSelectionFragment);
		Dialog hint = ShopStartTest.errorDialog(a.getString(R.string.err_favorit_alte_tarifversion));
		hint.findViewById(R.id.dialog_button2).performClick(); // Abbrechen closes the hint
		assertFalse(hint.isShowing());
		assertNull(RegionDatabase.getInstance(a).getFavorite(old));
		launch(30, c -> c.setFavorit(1)); // region 12's
		// The region-12 favourite is still in the table after the start asked for it.
		assertEquals(1, DatabaseUtils.longForQuery(RegionDatabase.getInstance(a).getReadableDatabase(), "SELECT COUNT(*) FROM favorites WHERE kvp = 12", null));
	}

	/** Last selection / topsellers (start 1), a topseller by number (71), a preset ticket (63), added (31) and bought (30) by favourite number. */
	@Test
	public void quickBuyByTopsellerPresetAndFavouriteNumber() throws Exception
	{
		ShopStartTest.startShop(57);
		a = launch(1, c -> { });
		assertTrue(current() instanceof LastSelectionFragment);
		// Three rows: the last selection and the topsellers.
		assertEquals(3, list().getCount());
		shadowOf(list()).performItemClick(0); // topseller 1: all options preset
		waitPriced();
		assertTrue(text(R.id.preis).contains("2,50 EUR"));

		a = launch(71, c -> c.setTopseller(2));
		pick("sofort"); // the first kind after the topseller's first is asked again
		ShopStartTest.waitFor(() -> current() instanceof ProduktReadyFragment && list(R.id.select_listview).getCount() == 3);
		assertEquals("TagesTicket", text(R.id.tvTicketHeader));

		a = launch(63, c -> { });
		waitPriced();
		assertEquals("EinzelTicket", text(R.id.tvTicketHeader));
		// Function 31 finishes at once and returns its result in the connector; two calls return 1
		// and then 2.
		assertEquals(1, launchForResult(31, 5));
		assertEquals(2, launchForResult(31, 5));
		// Cleared again so that favourite 5 starts from an empty selection.
		FragmentRouter.setTicketSelection(null);
		a = launch(30, c -> c.setFavorit(5));
		pick("Preisstufe A"); // the preset left the other kinds open
		pick("sofort");
		pick("Erwachsener");
		waitPriced();
		assertEquals("EinzelTicket", text(R.id.tvTicketHeader));
		assertTrue(text(R.id.preis).contains("2,50 EUR"));
	}

	// ------------------------------------------------------------------ helpers

	private interface Setup
	{
		void set(ExternalConnector c) throws Exception;
	}

	/** The shop started again (region stored) by the calling app with a start function. */
	private HTDActivity launch(int p_Function, Setup p_Setup) throws Exception
	{
		Intent intent = ShopStartTest.companionIntent(57);
		// The connector is read from the intent, changed and put back, so the intent carries the
		// changes whether or not the extra handed back was the stored object.
		ExternalConnector c = (ExternalConnector) intent.getSerializableExtra("EXTERNAL_CONNECTOR");
		c.setStartFunction(p_Function);
		p_Setup.set(c);
		intent.putExtra("EXTERNAL_CONNECTOR", c);
		// setup() takes the activity through create, start and resume; idle() then runs the work
		// that was posted.
		HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private int launchForResult(int p_Function, int p_Favorite) throws Exception
	{
		HTDActivity activity = launch(p_Function, c -> c.setFavorit(p_Favorite));
		// A start function that returns a result finishes the activity, and the result is read
		// from the intent it set.
		assertTrue(activity.isFinishing());
		return ((ExternalConnector) shadowOf(activity).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR")).getResult();
	}

	/** Chooses the entry with this title on the current list screen. */
	private void pick(String p_Title) throws Exception
	{
		// Waits for the row to appear, then clicks it by position and runs the posted work.
		ShopStartTest.waitFor(() -> ShopStartTest.row(list(), p_Title) >= 0);
		shadowOf(list()).performItemClick(ShopStartTest.row(list(), p_Title));
		idle();
	}

	private void waitPriced() throws Exception
	{
		// An enabled buy button on ProduktReadyFragment means the price has arrived.
		ShopStartTest.waitFor(() -> current() instanceof ProduktReadyFragment && view(R.id.btn_Kaufen).isEnabled());
	}

	private static void idle() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment current()
	{
		return a.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	private View view(int p_Id)
	{
		return current().getView().findViewById(p_Id);
	}

	private ListView list()
	{
		return list(R.id.screens_list);
	}

	private ListView list(int p_Id)
	{
		// Casts, so a view id that is not a ListView throws ClassCastException.
		return (ListView) view(p_Id);
	}

	private String text(int p_Id)
	{
		return ((TextView) view(p_Id)).getText().toString();
	}

	private void type(int p_Id, String p_Text)
	{
		((TextView) view(p_Id)).setText(p_Text);
	}

	/**
	 * Gathers the texts of every dialog ShadowDialog recorded as shown, not only the latest, so a
	 * message is found even when another dialog lies on top of it.
	 */
	private static String dialogTexts()
	{
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			sb.append(ShopStartTest.texts(d.getWindow().getDecorView()));
		}
		return sb.toString();
	}
}
