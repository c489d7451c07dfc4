/*
 * Robolectric tests that start DSW21Activity, choose sidebar entries and check what each one
 * opens: the ticket shop, the network plans loaded from remote configuration, the location setting
 * and the info screen. Before each test a local HTTP server starts and AppConfig.BaseUrlOverride
 * points the app at it. The override is static, so it is cleared after every test, along with a
 * call to ShopStartTest.quiet(). open and child are shared navigation helpers, and JourneyJobsTest
 * reuses open.
 */
package com.ixvatro.DSW21Companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.ShopStartTest;
import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInServer;

/** Ticket shop, network plans, settings, info: each from the launcher's sidebar, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionJobsTest
{
	private StandInServer server;

	@Before
	public void pointAtStandIn() throws Exception
	{
		server = StandInServer.start();
		// The override is set before any activity is built, so the screens created in the test use
		// this server's base URL.
		AppConfig.BaseUrlOverride = server.url("");
	}

	@After
	public void useConfiguredHosts() throws Exception
	{
		ShopStartTest.quiet();
		AppConfig.BaseUrlOverride = null;
	}

	/** Chooses the launcher's sidebar entry; returns the content view. */
	static View open(DSW21Activity activity, int position)
	{
		// performItemClick on the list's shadow fires the item click the way a tap would. The
		// fragment in companion_content is looked up afterwards, so the view returned belongs to
		// the chosen entry. For entries that only start another activity, callers ignore the
		// return value.
		shadowOf((ListView) activity.findViewById(R.id.companion_sidebar)).performItemClick(position);
		return activity.getSupportFragmentManager().findFragmentById(R.id.companion_content).getView();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T child(View screen, int index)
	{
		// The unchecked cast is checked only where the caller assigns the result, so a wrong index
		// shows up there as a ClassCastException; screen must be a ViewGroup.
		return (T) ((ViewGroup) screen).getChildAt(index);
	}

	@Test
	public void ticketingEntryOpensShopForKvp57AndBackReturns()
	{
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		open(activity, 2);
		// Entry 2 swaps no fragment; it starts an activity, which the test reads back from the
		// activity's shadow.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.url("/htd/register.flow"), intent.getStringExtra("url"));
		assertTrue(((ExternalConnector) intent.getSerializableExtra("EXTERNAL_CONNECTOR")).isBackButtonDefault());

		// Building HTDActivity from that intent is what sets ApiConfig's base URL and
		// ActiveKvpHolder.kvpId, which the next two asserts check.
		HTDActivity shop = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
		assertEquals(server.url("/htd/register.flow"), ApiConfig.getBaseUrl());
		assertEquals(57, ActiveKvpHolder.kvpId);
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void networkPlansListedFromRemoteConfigAndOneOpens() throws Exception
	{
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		ListView plans = child(open(activity, 4), 2);
		// The plans arrive asynchronously. Each of up to 100 rounds sleeps 50 ms and then idles
		// the main looper, about 5 seconds in all, so results posted to the main thread get
		// delivered. The loop ends as soon as the list has entries.
		for (int i = 0; i < 100 && plans.getCount() == 0; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("Schnellbahnnetz", "Busnetz Innenstadt", "Nachtnetz"),
				Arrays.asList(plans.getItemAtPosition(0), plans.getItemAtPosition(1), plans.getItemAtPosition(2)));
		// Position 1 is the second plan, and its page must open through ACTION_VIEW at the
		// matching server path.
		shadowOf(plans).performItemClick(1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url("/netzplaene/bus-innenstadt.html"), view.getDataString());
	}

	@Test
	public void networkPlansTellWhenRemoteConfigCannotBeHad() throws Exception
	{
		// Replaces the URL set in pointAtStandIn with one where no server answers, before the
		// activity is built.
		AppConfig.BaseUrlOverride = "http://127.0.0.1:1";
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		TextView message = child(open(activity, 4), 1);
		for (int i = 0; i < 100 && message.getText().length() == 0; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Netzpl\u00e4ne konnten nicht geladen werden", message.getText().toString());
		// Choosing the entry a second time still shows an empty plan list.
		assertEquals(0, ((ListView) child(open(activity, 4), 2)).getCount());
	}

	@Test
	public void useMyLocationSettingStartsAtConfigDefaultAndPersists()
	{
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		CheckBox useLocation = child(open(activity, 5), 1);
		assertFalse(useLocation.isChecked());
		// performClick toggles the box and the screen stores the new state, so a second activity
		// built in the same test must show it checked.
		useLocation.performClick();

		DSW21Activity again = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		assertTrue(((CheckBox) child(open(again, 5), 1)).isChecked());
	}

	@Test
	public void infoOpensHelpPageAndMailsBothSupportAddresses()
	{
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		View info = open(activity, 6);
		// Child 1 opens the help page on the server. Child 2 starts an intent that carries a
		// SENDTO mail intent in its EXTRA_INTENT extra, addressed to both support addresses.
		child(info, 1).performClick();
		assertEquals(server.url("/32407.html"), shadowOf(activity).getNextStartedActivity().getDataString());

		child(info, 2).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {"app@transit-info.example", "ticketshop@transit-info.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
