/*
 * Robolectric tests that drive HTDActivity through choosing a region and check the outcome in the
 * ACTIVE_KVP preference, MessageCatalog, the logo pixel and RegionDatabase. A start with no region
 * stored opens the region list. From there the tests choose by text search, by a simulated GPS
 * fix, through a group screen and through the long-press context menu. Every step that depends on
 * a request waits through ShopStartTest.waitFor or waitHome, because the answers come from real
 * AsyncTask threads while the main looper is idled by hand. The helpers look the views up again on
 * each call, since fragments are replaced during a test.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Regions: the "no region yet" hint, search by text and by location, stored and not stored regions, a group. */
@RunWith(RobolectricTestRunner.class)
public class RegionJobsTest
{
	/**
	 * Set by startWithoutRegion or ShopStartTest.startShop; every helper below reads it, so a test
	 * must assign it before using them.
	 */
	private HTDActivity activity;

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	/** As in a new process: no active region held. */
	@Before
	public void newProcess()
	{
		// The static survives between tests in one class loader; -1 means no active region, which
		// makes the shop open the region selection.
		ActiveKvpHolder.kvpId = -1;
	}

	/** The shop started by itself, no region stored yet: it opens the region selection, which loads the list. */
	private void startWithoutRegion() throws Exception
	{
		// Granted before the activity is built, so the later search by location can read the
		// simulated fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
		// Unlike ShopStartTest.companionIntent, this intent carries no EXTERNAL_CONNECTOR and so
		// sets no initial kvp.
		intent.putExtra("url", StandInServer.start().url("/htd/register.flow"));
		activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
		// The region list loads asynchronously; the adapter may be null at first, so both checks
		// are needed.
		ShopStartTest.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0);
	}

	private Fragment screen()
	{
		// The fragment in main_view_group is the current screen; tests compare its class to see
		// which screen is shown.
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	private ListView list()
	{
		// Looked up on each call because the list belongs to whichever fragment is showing at that
		// moment.
		return (ListView) activity.findViewById(R.id.main_listview);
	}

	private void waitHome(int p_Kvp) throws Exception
	{
		// The region's "filelist" file is stored only once its download has finished, so the home
		// screen alone is not enough.
		ShopStartTest.waitFor(() -> screen() instanceof HomeFragment && RegionDatabase.getInstance(activity).getFile(p_Kvp, "filelist") != null);
		// Draining here keeps these requests from overlapping the next step's waits.
		ShopStartTest.drain(); // the trailing requests (tariff version, template, news)
	}

	@Test
	public void hintThenRegionByTextThenByLocation() throws Exception
	{
		startWithoutRegion();
		// With no active region, the ticket button shows a hint dialog instead of the shop; its
		// first button leads to the region selection.
		activity.findViewById(R.id.btn_TicketKauf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog hint = ShadowDialog.getLatestDialog();
		hint.findViewById(R.id.dialog_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen() instanceof RegionSelectionFragment);

		EditText search = activity.findViewById(R.id.frag_list_edittext);
		search.setText("westtal");
		// The search fires after a delay; advancing the clock by 600 ms triggers it, and its
		// answer then arrives from a request thread.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShopStartTest.waitFor(() -> "[Verbund Westtal]".equals(items()));
		// Row 0 is Verbund Westtal, which waitHome then expects as kvp 12.
		shadowOf(list()).performItemClick(0);
		waitHome(12);
		assertEquals(12, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		assertTrue(MessageCatalog.getInstance(activity).isReady());
		// logoColour reads the top-left pixel, so a different colour later shows that the new
		// region's logo was loaded.
		assertEquals(0xFF005CA9, logoColour());

		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(7.4);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		// The fix at 51.5/7.4 is delivered and the looper idled so the activity holds it before
		// btnLocalizeOrt asks which region lies there.
		shadowOf(lm).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnLocalizeOrt).performClick();
		waitHome(57);
		assertEquals(57, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		// Both the preference and the static holder must be switched.
		assertEquals(57, ActiveKvpHolder.kvpId);
		assertEquals(0xFFE2001A, logoColour());
		// Two regions are stored: kvp 12 from the text search and kvp 57 from the location.
		assertEquals(2, RegionDatabase.getInstance(activity).getRegionCount());
	}

	/** Regions sharing a subregion name form a group; typing searches online; the group's screen chooses one. */
	@Test
	public void groupListsItsRegionsAndChoosesOne() throws Exception
	{
		startWithoutRegion();
		assertEquals("[Bahnbus Altland, Binnenland, Stadtwerke Nordhafen]", items());
		// A fresh row (null convertView) for position 1, the group Binnenland, whose arrow marks
		// it as a group.
		View groupRow = list().getAdapter().getView(1, null, list());
		assertEquals(View.VISIBLE, groupRow.findViewById(R.id.arrow).getVisibility());

		EditText search = activity.findViewById(R.id.frag_list_edittext);
		search.setText("binnen");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The online search returns the member regions, not the group row.
		ShopStartTest.waitFor(() -> "[Verbund Westtal, Kreisverkehr Ostheide]".equals(items()));
		// Clearing the text restores the local list with no request to wait for, so a plain assert
		// after the delay suffices.
		search.setText("");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("[Bahnbus Altland, Binnenland, Stadtwerke Nordhafen]", items());

		shadowOf(list()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen() instanceof RegionGroupFragment);
		ListView members = activity.findViewById(R.id.screens_list);
		// The group screen lists its two member regions under the group's name as title.
		assertEquals(2, members.getAdapter().getCount());
		assertEquals("Binnenland", ((TextView) activity.findViewById(R.id.txt_Title)).getText().toString());
		assertEquals("Kreisverkehr Ostheide", members.getAdapter().getItem(0).toString());
		// Member 0, Kreisverkehr Ostheide, is expected as kvp 33.
		shadowOf(members).performItemClick(0);
		waitHome(33);
		assertEquals(33, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		// 1.1.0 comes from kvp 33's tariff data, unlike the 1.0.0 of kvp 57.
		assertEquals("1.1.0", MessageCatalog.getInstance(activity).getTarifVersion());

		// a long press on an online search result acts on that region
		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.frag_list_edittext)).setText("binnen");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShopStartTest.waitFor(() -> "[Verbund Westtal, Kreisverkehr Ostheide]".equals(items()));
		// For a region that is not stored, the menu offers only choosing it and refreshing the
		// list; entry 0 chooses Verbund Westtal, kvp 12.
		assertEquals("[Auswählen, Regionsliste aktualisieren]", contextMenu(0));
		shadowOf(menuList()).performItemClick(0);
		waitHome(12);
		assertEquals(12, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
	}

	/**
	 * A region not stored yet is downloaded before the switch; a stored one switches at once (list, context menu, group);
	 * deleting clears only its stored flag. Also the refresh menu and the info button.
	 */
	@Test
	public void storedRegionSwitchesAtOnceNotStoredIsDownloadedFirst() throws Exception
	{
		// Starts with kvp 57 stored and active.
		activity = ShopStartTest.startShop(57);
		RegionDatabase db = RegionDatabase.getInstance(activity);
		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu item reloads the region list from the server; the wait ends when its three rows
		// are there.
		shadowOf(activity).clickMenuItem(R.id.menu_item_UpdateList);
		ShopStartTest.waitFor(() -> list().getAdapter().getCount() == 3);
		assertEquals("[Stadtwerke Nordhafen, Bahnbus Altland, Binnenland]", items());
		View active = list().getAdapter().getView(0, null, list());
		// The active region's title has its own colour.
		assertEquals(0xFF0D47A1, ((TextView) active.findViewById(R.id.txt_title)).getCurrentTextColor());
		// Passing the active row as convertView checks that a recycled row does not keep the
		// active colour.
		View group = list().getAdapter().getView(2, active, list()); // the group bound onto the active region's recycled row
		assertEquals(0xFF212121, ((TextView) group.findViewById(R.id.txt_title)).getCurrentTextColor());
		// The info button shows the region's description in an alert dialog.
		list().getAdapter().getView(0, null, list()).findViewById(R.id.info_btn).performClick();
		assertEquals("Bus und Bahn in Nordhafen und Umgebung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(list()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Member 1 of the group is not stored yet, so the click starts a download; until it ends,
		// kvp 57 stays active and the group screen stays shown.
		shadowOf((ListView) activity.findViewById(R.id.screens_list)).performItemClick(1);
		assertEquals(57, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		assertTrue(screen() instanceof RegionGroupFragment);
		waitHome(12);
		assertEquals(12, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		// Two stored regions: 57 and the newly downloaded 12.
		assertEquals(2, db.getRegionCount());

		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Verbund Westtal, Bahnbus Altland, Binnenland, Stadtwerke Nordhafen]", items());
		// Row 3 is a stored region, so its menu adds updating and deleting.
		assertEquals("[Auswählen, Aktualisieren, Löschen, Regionsliste aktualisieren]", contextMenu(3));
		// Lowering the stored tariff version of kvp 57 makes it visible whether the switch uses
		// the stored data first and updates it afterwards.
		db.storeTariffData(57, db.getRegion(57).getTariffData().replace("version=\"1.0.0\"", "version=\"0.9.0\"")); // an older tariff
		shadowOf(menuList()).performItemClick(0);
		assertEquals(57, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		// Checked before idling the looper: choosing a stored region switches at once, with the
		// stored 0.9.0 data.
		assertEquals("0.9.0", PreferenceStore.getPreferences().getString("ACTIVE_TM_VERSION", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen() instanceof HomeFragment);
		assertEquals("Stadttarif", MessageCatalog.getInstance(activity).getTariffList(0).get(0).getName());
		// A background update then replaces the tariff with 1.0.0; the count stays 2, so it
		// overwrites rather than adds.
		ShopStartTest.waitFor(() -> "1.0.0".equals(PreferenceStore.getPreferences().getString("ACTIVE_TM_VERSION", "")) && db.getRegionCount() == 2);
		ShopStartTest.drain();
		assertTrue(screen() instanceof HomeFragment);

		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((ListView) activity.findViewById(R.id.screens_list)).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The now stored kvp 12 from the group switches after one idle, with no waiting for a
		// download.
		assertTrue(screen() instanceof HomeFragment);
		assertEquals(12, PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1));
		assertEquals("2.3.0", PreferenceStore.getPreferences().getString("ACTIVE_TM_VERSION", ""));
		ShopStartTest.drain();

		activity.findViewById(R.id.btn_Regionen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		contextMenu(3);
		// Entry 2 of row 3's four-entry menu is Löschen; the stored region count drops to 1 while
		// the region list keeps all four items, and the row's menu shrinks back to two entries.
		shadowOf(menuList()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.getRegionCount());
		assertEquals(4, db.getRegionItems().size());
		assertEquals("[Auswählen, Regionsliste aktualisieren]", contextMenu(3));
	}

	private int logoColour()
	{
		// The ARGB value of the top-left pixel; it assumes the logo is a BitmapDrawable, otherwise
		// the cast throws.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.png_Logo)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private String items()
	{
		// Builds the form of List.toString from the adapter's items, e.g. "[A, B]", and "[]" when
		// empty, so whole lists can be compared.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
		{
			sb.append(i == 0 ? "" : ", ").append(list().getAdapter().getItem(i));
		}
		return "[" + sb + "]";
	}

	/** Long-clicks the row and returns the entries of its context menu. */
	private String contextMenu(int p_Row)
	{
		// The listener is called directly with a null view and id 0, so only the position carries
		// meaning; it opens the menu as a dialog.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, p_Row, 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menuList().getAdapter().getCount(); i++)
		{
			// Menu entries are maps whose "title" value is the shown text.
			sb.append(i == 0 ? "" : ", ").append(((Map<?, ?>) menuList().getAdapter().getItem(i)).get("title"));
		}
		return "[" + sb + "]";
	}

	private ListView menuList()
	{
		// Reads the latest dialog, so it is valid only right after contextMenu opened the menu.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
	}
}
