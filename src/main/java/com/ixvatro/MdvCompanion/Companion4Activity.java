/*
 * Builds the companion's main screen in code: a 200 dp sidebar list on the left and a content
 * frame that takes the rest of the width. onCreate reads the CompanionAppConfig that a subclass
 * must have set before, lets the subclass fill the sidebar, shows the first entry's fragment and
 * asks for missing permissions. Tapping an entry swaps its fragment into the frame, and the list
 * marks that entry only when a fragment was shown. initHTDLib readies the embedded ticketing
 * library through two callbacks, first the organisation list and then the stored kvp.
 * showHTDLibTicketing and shopIntent then start that library's activity.
 */
package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.util.AppConfig;

import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.update.UpdateStepListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppInitializer;
import de.norlalin.htd.android.lib.util.KvpLoader;

import java.util.ArrayList;

/**
 * Base activity of a companion app: a sidebar list beside the screen of the chosen entry. The
 * app's subclass sets its CompanionAppConfig before onCreate and fills the sidebar in
 * initSidebarItems.
 */
public class Companion4Activity extends FragmentActivity implements UpdateStepListener
{
	/**
	 * Request code of the one permission request this activity makes.
	 */
	private static final int REQUEST_ADDITIONAL_PERMISSIONS = 1;

	protected CompanionAppConfig config;

	private SidebarAdapter sidebarAdapter;
	private ListView sidebarList;
	private int contentId;
	/**
	 * The fragment now in the content frame; showItemFragment compares against it so choosing the
	 * shown entry again does not replace it.
	 */
	private Fragment shownFragment;
	/**
	 * Set by initHTDLib and read later in onComplete, after the organisation list has been loaded.
	 */
	private int htdKvp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Throws IllegalStateException when the subclass did not set the config first
		config = CompanionAppConfig.getCompanionInstance();

		// Converts dp to pixels; at density 2 the 200 dp sidebar is 400 px wide.
		float density = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.HORIZONTAL);

		sidebarList = new ListView(this);
		sidebarList.setId(getResources().getIdentifier("companion_sidebar", "id", getPackageName()));
		sidebarList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		root.addView(sidebarList, new LinearLayout.LayoutParams((int) (200 * density), ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout content = new FrameLayout(this);
		contentId = getResources().getIdentifier("companion_content", "id", getPackageName());
		content.setId(contentId);
		// Width 0 with weight 1 gives the frame all the width the sidebar leaves.
		root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		setContentView(root);

		sidebarAdapter = new SidebarAdapter(this);
		// The entries are added before the adapter is attached, so the list starts complete and
		// position 0 below is the first entry added.
		initSidebarItems(sidebarAdapter);
		sidebarList.setAdapter(sidebarAdapter);
		sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// An entry without a fragment returns false and the previously checked entry stays
				// marked.
				if (onSidebarItemSelected(sidebarAdapter, position))
				{
					sidebarList.setItemChecked(position, true);
				}
			}
		});

		// The first entry's screen is shown at start
		if (savedInstanceState == null && sidebarAdapter.getCount() > 0 && showItemFragment(0))
		{
			// Position 0 is marked only when it really has a fragment. On recreation (saved state
			// present) nothing is shown or checked here.
			sidebarList.setItemChecked(0, true);
		}

		// Runs on every onCreate, recreation included; only permissions not yet granted are asked
		// for.
		requestAdditionalPermissions();
	}

	/**
	 * Adds the sidebar entries; their order gives the positions passed to onSidebarItemSelected.
	 */
	protected void initSidebarItems(SidebarAdapter sidebarAdapter)
	{
	}

	/**
	 * Hook for entries beyond the app's own; the base has none.
	 */
	protected void initAdditionalSidebarItems()
	{
	}

	/**
	 * Shows the fragment of the chosen entry.
	 *
	 * @return true when the entry has a fragment (handled), false otherwise
	 */
	protected boolean onSidebarItemSelected(SidebarAdapter sidebarAdapter, int position)
	{
		// Subclasses can override this to handle entries that have no fragment, and call super for
		// the rest.
		return showItemFragment(position);
	}

	private boolean showItemFragment(int position)
	{
		SidebarItem item = sidebarAdapter.getItem(position);
		// Headers or other SidebarItem kinds, and menu items without a fragment, are not shown and
		// leave the content as it was.
		if (!(item instanceof SidebarMenuItem) || ((SidebarMenuItem) item).getFragment() == null)
		{
			return false;
		}

		Fragment fragment = ((SidebarMenuItem) item).getFragment();
		// Reference comparison: the same instance already in the frame is not committed again.
		if (fragment != shownFragment)
		{
			// commitNow runs synchronously, so shownFragment matches what the frame holds as soon
			// as this returns; replace removes the previous fragment from the frame.
			getSupportFragmentManager().beginTransaction().replace(contentId, fragment).commitNow();
			shownFragment = fragment;
		}
		return true;
	}

	/**
	 * Asks for the config's additional permissions that are not granted yet; where the system
	 * advises it, their rationale texts are shown first.
	 */
	private void requestAdditionalPermissions()
	{
		// Names of the ungranted permissions, and their rationale texts joined by newlines, so the
		// user sees a single toast for all of them.
		ArrayList<String> missing = new ArrayList<String>();
		StringBuilder rationale = new StringBuilder();
		for (MdvPermission permission : config.Additional_Permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission.getPermission());
				// True when the system advises explaining, usually after the user declined once; a
				// first request shows no text.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getPermission()))
				{
					if (rationale.length() > 0)
					{
						rationale.append('\n');
					}
					rationale.append(getString(permission.getRationaleStringRes()));
				}
			}
		}

		if (rationale.length() > 0)
		{
			// Shown before the system dialog opens.
			Toast.makeText(this, rationale.toString(), Toast.LENGTH_LONG).show();
		}
		if (!missing.isEmpty())
		{
			// With everything granted, no request is made.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_ADDITIONAL_PERMISSIONS);
		}
	}

	/**
	 * Prepares the embedded ticketing library for the organisation kvp: the organisation list
	 * first, then the kvp's tariff, stored and active (KvpLoader). showHTDLibTicketing opens it
	 * with that organisation.
	 */
	protected void initHTDLib(int kvp, int second)
	{
		AppInitializer.init(getApplication());
		ApiConfig.setBaseUrl(AppConfig.url(ApiConfig.DEFAULT_BASE_URL));
		// Must be stored before listOrganisations, whose callbacks read it.
		htdKvp = kvp;
		new UpdateManager(this, this).listOrganisations(false);
	}

	/** The organisation list is stored (initHTDLib). */
	@Override
	public void onComplete()
	{
		// Loads the kvp saved in initHTDLib with this activity passed as context and listener.
		new KvpLoader(this, this, null).load(htdKvp);
	}

	/** The organisation list could not be had; the kvp is readied all the same. */
	@Override
	public void onMessage(String message)
	{
		// A failure message leads to the same kvp load as success.
		onComplete();
	}

	/**
	 * Opens the ticketing library's main activity for the organisation kvp; its back button ends
	 * it and returns here.
	 */
	protected void showHTDLibTicketing(int kvp)
	{
		ExternalConnector connector = new ExternalConnector();
		connector.setInitialKvp(kvp);
		connector.setBackButtonDefault(true);

		// Set statically on FragmentRouter before the activity starts, so the library shows this
		// app's icon.
		FragmentRouter.setDrawable(getResources().getDrawable(com.ixvatro.common.open.R.drawable.icon));
		startActivity(shopIntent(this, connector));
	}

	/**
	 * Intent of the ticketing library's main activity with the connector. When
	 * AppConfig.BaseUrlOverride points the configured hosts elsewhere, the shop's server address
	 * (extra "url") is pointed there too.
	 */
	public static Intent shopIntent(Context context, ExternalConnector connector)
	{
		Intent intent = new Intent(context, HTDActivity.class);
		intent.putExtra("EXTERNAL_CONNECTOR", connector);
		// Without an override no "url" extra is added.
		if (AppConfig.BaseUrlOverride != null)
		{
			intent.putExtra("url", AppConfig.url(ApiConfig.DEFAULT_BASE_URL));
		}
		return intent;
	}
}
