/*
 * Robolectric test of the launcher's start. The sidebar must list seven entries with titles and
 * icons, the start must request extra permissions, and two entries are opened. The base URL
 * override points at a freshly started local server before the test and is cleared afterwards,
 * along with a call to ShopStartTest.quiet().
 */
package com.ixvatro.DSW21Companion;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.fragments.SettingsFragment;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.util.AppConfig;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.ShopStartTest;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.StandInServer;

/** Start, sidebar, additional permissions; the ticketing entry opens the shop for kvp 57. */
@RunWith(RobolectricTestRunner.class)
public class CompanionStartTest
{
	@Before
	public void pointAtStandIn() throws Exception
	{
		AppConfig.BaseUrlOverride = StandInServer.start().url("");
	}

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
		AppConfig.BaseUrlOverride = null;
	}

	@Test
	public void startShowsSidebarAndOpensEntries()
	{
		DSW21Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().get();
		ListView sidebar = activity.findViewById(R.id.companion_sidebar);
		String[] expected = {"Verbindungen", "Abfahrten", "Tickets", "St\u00f6rungen", "Netzpl\u00e4ne", "Einstellungen", "Info"};
		// The count is checked first, so a missing or extra entry fails before the per-row checks.
		assertEquals(expected.length, sidebar.getCount());
		for (int i = 0; i < expected.length; i++)
		{
			// getView with no recycled view builds each row as the adapter would for display. Each
			// row must be a TextView, and each item a SidebarMenuItem with a nonzero icon
			// resource.
			TextView row = (TextView) sidebar.getAdapter().getView(i, null, sidebar);
			assertEquals(expected[i], row.getText().toString());
			assertNotEquals(0, ((SidebarMenuItem) sidebar.getAdapter().getItem(i)).getIconDrawableId());
		}

		ShadowActivity shadow = Shadows.shadowOf(activity);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// Only the last permission request is examined, and containsAll lets it hold other
		// permissions besides these two.
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)));

		// Position 5 replaces the content with SettingsFragment, while position 2 starts
		// HTDActivity, carrying an ExternalConnector whose initial kvp is 57.
		Shadows.shadowOf(sidebar).performItemClick(5);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.companion_content) instanceof SettingsFragment);

		Shadows.shadowOf(sidebar).performItemClick(2);
		Intent started = shadow.getNextStartedActivity();
		assertEquals(HTDActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(57, ((ExternalConnector) started.getSerializableExtra("EXTERNAL_CONNECTOR")).getInitialKvp());
	}
}
