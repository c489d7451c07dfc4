/*
 * Hosts the app's main screen: a navigation drawer, a bottom button bar and one content area whose
 * fragment is swapped by the menu and by start requests. onCreate reads the launch extras
 * (handleExtras), loads configuration and tariff state, and either finishes at once with a result
 * or builds the layout. onStart and onResume then show the fragment chosen so far (nextFragment),
 * check tariff versions, start location updates and a one-minute refresh timer; onPause and onStop
 * undo those. Menu ids from clicks, the drawer and other callers all go through switchToMenuItem,
 * which picks the next fragment and hands it to replaceFragment. Location fixes are filtered by
 * isBetterLocation, which also tunes the request intervals.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.api.SocialLinks;
import de.norlalin.htd.android.lib.api.StoreLinks;
import de.norlalin.htd.android.lib.config.ConfigFlags;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Region;
import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.logpay.settings.RegistrationFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.pauswahl.MobilePaymentPurchaseFragment;
import de.norlalin.htd.android.lib.pauswahl.TariffSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateEvent;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.UpdateTemplateManager;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DataListener;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.KvpLoader;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.LogoLoader;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.NetworkChecker;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.PushRegistrar;
import de.norlalin.htd.android.lib.util.RegionType;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity für die Haupt-Nutzeroberfläche der App
 */
public class HTDActivity extends BaseActivity implements LocationListener, DrawerLayout.DrawerListener, View.OnClickListener, UpdateListener, DataListener
 {

	/**
	 * Static, so one value is shared by every instance; handleExtras sets it to false once an
	 * external connector arrives, and nothing shown here sets it back to true.
	 */
	public static boolean standaloneMode = true;
	// false while a start function without screen is processed (no progress dialogs)
	public static boolean useDefaultMode = true;
	/**
	 * Static flag read through isLocating(); startLocationUpdates sets it, and its final value
	 * depends on whether a provider is enabled, not on whether registration succeeded.
	 */
	private static boolean locating = false;
	// Nach einem Laden der Tarife wieder zur Startseite wechseln
	public static boolean ticketPurchaseSelected = false;

	/**
	 * Holds the dialog that showRegionDialog last opened, so it can be reached after it is shown.
	 */
	Dialog regionDialog;

	/**
	 * Set in setupDrawer when the layout has a header title; tapping it goes to TitleClickListener
	 * together with the drawer.
	 */
	private View headerTitle = null;
	private Location lastLocation = null;
	private String locationDebugLog = "";
	/**
	 * These two values are passed as the minimum time between updates for the GPS and network
	 * providers. increaseInterval and decreaseInterval double and halve them from the start value
	 * of 20.
	 */
	private int gpsInterval = 20;
	private int networkInterval = 20;
	/**
	 * When true, the next showRegionDialog call shows nothing and resets the flag, so exactly one
	 * prompt is skipped.
	 */
	private boolean skipRegionDialog = false;
	private RegionDatabase regionDatabase = null;

	private MessageCatalog messageCatalog = null;

	private KvpLoader kvpLoader = null;
	private Fragment nextFragment = null;
	private boolean finishOnBack = false;
	/**
	 * The region id from the external connector; 0 means none was given, and a nonzero value makes
	 * onStart and switchToMenuItem load that region instead of asking for one.
	 */
	private int initialKvp = 0;
	/**
	 * Taken from the launch extras. A value of 1 keeps replaceFragment off the back stack; in
	 * onCreate, 0 marks the first HomeFragment transaction as not allowed on the back stack.
	 */
	private int hideMainFragment = 0;
	private int hideHeader = 0;

	/**
	 * Set by onNewIntent and consumed by onResume, so a fragment requested by a new intent is
	 * shown only once the activity is resumed.
	 */
	private boolean pendingNewIntent = false;
	private boolean permissionRequested = false; // Permission request pending flag

	/**
	 * When a fragment registers itself here, onBackPressed hands back presses to it unless the
	 * finish-on-back rule applies first.
	 */
	private BaseFragment backPressHandler = null;
	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;

	// Timer fuer TarifRefresh
	private Timer refreshTimer = null;
	/**
	 * Both timer fields are null while no refresh runs; startRefreshTimer and stopRefreshTimer
	 * keep them paired.
	 */
	private TimerTask refreshTask = null;

	// updateManager for Data from Server
	private UpdateManager updateManager = null;

	/**
	 * Start-up order matters here: configuration and the tariff version check come first, then
	 * handleExtras, which may finish the activity; the layout is built only if it does not.
	 */
	@Override
	public void onCreate(Bundle p_SavedInstanceState)
	 {
		super.onCreate(p_SavedInstanceState);
		Logger.debug("HTDActivity", "onCreate(...)");

		ErrorStore.setContext(this);
		regionDatabase = RegionDatabase.getInstance(this);

		// Grundkonfiguration
		ConfigLoader.load(this);

		updateManager = new UpdateManager(this, null);
		// Asked once and kept in a local, because saveTariffStructureVersion below records the new
		// version, and asking again would then give a different answer.
		boolean l_NeedsTariffUpdate = updateManager.needsTariffUpdate(this);
		if (l_NeedsTariffUpdate)
		{
			updateManager.saveTariffStructureVersion(this);
		}

		// Intent wird benötigt fuer Typ des Start-Auftrags
		Intent l_Intent = this.getIntent();
		// handleExtras returns true only after it has already called finish(), so no layout or
		// fragment is set up for a run that only returns a result.
		if (!handleExtras(l_Intent.getExtras()))
		{
			if (l_NeedsTariffUpdate)
			 {
				Logger.debug("HTDActivity", "alle Tarife neu laden...");
				// This activity is passed as the listener, so onUpdateFinished and onUpdateEvent
				// are called back when the reload ends.
				updateManager.clearInactiveTariffs(this, this);
			}
			else
			{
				Logger.debug("HTDActivity", "tarife NICHT neu laden....");

				// MessageCatalog nur laden wenn eine Region existiert (also > 0)
				if (RegionDatabase.getInstance(this).getRegionCount() > 0)
				 {
					messageCatalog = MessageCatalog.getInstance(this);
				}
			}

			// Uses the static active region id as it stands at this point; onStart later reloads
			// that id from preferences.
			UpdateTemplateManager l_UTM = new UpdateTemplateManager(this, ActiveKvpHolder.kvpId, this.getWindowManager().getDefaultDisplay());
			l_UTM.downloadTemplate();

			setContentView(R.layout.main_drawer);

			// The header bar can only be hidden when the launch extras asked for it;
			// showHeaderBottom later respects the same flag.
			if (hideHeader > 0)
			 {
				findViewById(R.id.header_bottom).setVisibility(View.GONE);
			}

			setupDrawer();

			// Nur beim ersten Start den Rahmen laden
			if (p_SavedInstanceState == null)
			 {
				// A saved state means the fragment manager restores the old fragments itself, so
				// adding HomeFragment again would stack a second copy on top.
				FragmentTransaction l_Trans = this.getSupportFragmentManager().beginTransaction();

				HomeFragment l_Frag = new HomeFragment();
				l_Trans.add(R.id.main_view_group, l_Frag);

				// With hideMainFragment at 0 the home fragment is marked as not allowed on the
				// back stack, so a back press cannot return to an empty content area.
				if (hideMainFragment == 0)
				 {
					l_Trans.disallowAddToBackStack();
				}

				l_Trans.commit();

				// Wenn ein individuelles Bild gesetzt wurde, Wartebildschirm anzeigen
				if (FragmentRouter.getDrawable() != null)
				 {
					// The splash screen receives the same extras as this activity and is started
					// for a result with request code 1.
					Intent l_Splach = new Intent(this, SplashActivity.class);
					l_Splach.putExtras(this.getIntent());
					this.startActivityForResult(l_Splach, 1);
				}
			}
		}

	}

	/**
	 * Erstellt eine Navbar fuer das Hauptfenster der Oberflaeche
	 */
	private void setupDrawer()
	 {
		// Layouts without a drawer skip all of this, leaving drawerLayout and drawerList null.
		// Each call rebuilds the menu items and adapter, which is how refreshDrawer picks up
		// changes.
		if (findViewById(R.id.drawer_layout) != null)
		 {
			drawerLayout = findViewById(R.id.drawer_layout);
			drawerLayout.addDrawerListener(this);
			drawerList = findViewById(R.id.left_drawer);
			ConfigLoader.applyTo(this, drawerList);

			ArrayList l_List = MenuBuilder.buildMenuItems(this);

			SimpleAdapter l_Adapter = new SimpleAdapter(this, l_List, 
					R.layout.menu_row, 
					 new String[]
						{ "title", "icon" }, 
					 new int[]
				{ R.id.txt_title, R.id.img_user });
			drawerList.setAdapter(l_Adapter);
			// The click listener gets the same item list that backs the adapter, so positions in
			// the list view map straight onto menu entries.
			drawerList.setOnItemClickListener(new DrawerItemClickListener(this, l_List, drawerLayout, drawerList));

			headerTitle = findViewById(R.id.header_title);
			if (headerTitle != null)
			 headerTitle.setOnClickListener(new TitleClickListener(drawerLayout, drawerList));
		}
	
	}

	/**
	 * Prüft die mitgegebenen Parameter in diesem Intent.
	 * Wurde von außen eine bestimmte Funktion aufgerufen,
	 * so wird true geliefert und die Activity beendet sich!
	 * 
	 * @param p_Extras
	 * @return true für's Beenden
	 */
	private boolean handleExtras(Bundle p_Extras)
	 {
		// With no extras at all nextFragment is cleared, so onStart alone decides what to show.
		if (p_Extras != null)
		 {
			Logger.debug("HTDActivity", "withExtras");

			// URL umschalten wenn Wunsch dieser Form besteht 
			String l_Url = p_Extras.getString("url");
			// Any non-empty url extra switches the API base address for the whole process before
			// anything else is loaded.
			if (l_Url != null && l_Url.length() > 0)
			{
				ApiConfig.setBaseUrl(p_Extras.getString("url"));
			}

			// Both display flags default to 0 when missing, which means the main fragment and the
			// header are shown.
			hideMainFragment = p_Extras.getInt("hideMainFragment", 0);
			hideHeader = p_Extras.getInt("hideHeader", 0);

			// The connector is an external start request. It switches to its region, chooses the
			// first screen and the main color, and tells whether back should close the activity.
			ExternalConnector l_Connector = (ExternalConnector) p_Extras.getSerializable("EXTERNAL_CONNECTOR");
			if (l_Connector != null)
			 {
				Logger.debug("HTDActivity", "ExternalConnector wurde übergeben");
				standaloneMode = false;

				Logger.debug("HTDActivity", "Switch to Org: " + l_Connector.getInitialKvp());

				// Loading starts before the fragment is chosen; this activity serves as context
				// and as both callbacks of the loader.
				kvpLoader = new KvpLoader(this, this, this);
				kvpLoader.load(l_Connector.getInitialKvp());

				// Zeiger auf die Seite die als
				// nächstes angezeigt werden soll!
				nextFragment = FragmentRouter.createFragment(this, l_Connector);
				initialKvp = l_Connector.getInitialKvp();
				finishOnBack = l_Connector.isBackButtonDefault();

				// Hauptfarbe schon setzen
				ConfigLoader.setMainColor(l_Connector.getColor());

				// A connector that maps to no screen is treated as a task without a user
				// interface: it is processed right away, the updated connector is returned as the
				// result with RESULT_OK, and the activity finishes.
				if (nextFragment == null)
				{
					// Kein Fragment gesetzt: Auftrag abarbeiten und Ergebnis zurückgeben
					l_Connector = FragmentRouter.processConnector(this, l_Connector);

					Logger.debug("HTDActivity", "finishForResult!");

					Intent l_ReturnData = new Intent();
					l_ReturnData.putExtra("EXTERNAL_CONNECTOR", l_Connector);
					setResult(Activity.RESULT_OK, l_ReturnData);

					finish();
					return true;
				}
			}

			// Nur wenn nicht oben schon über einen KVP ein
			// Fragment erzeugt wurde
			if (nextFragment == null)
			 {
				// Without a connector fragment, the startWithFragment extra (0 when missing) is
				// mapped by FragmentRouter, which may give null.
				nextFragment = FragmentRouter.createFragment(this, p_Extras.getInt("startWithFragment", 0));
			}

		}
		else
		 {
			Logger.debug("HTDActivity", "no Extras");
			nextFragment = null;
		}

		// Reached for every path that keeps the activity open, including a connector that did
		// produce a fragment.
		return false;
	}

	@Override
	protected void onStart()
	 {
		super.onStart();

		// Configuration is loaded again on every start because onStop releases it.
		ConfigLoader.load(this);
		Logger.info("HTDActivity", "onStart");

		AnalyticsTracker.getInstance(this).onActivityStart(this);

		// If at least one region exists, the stored active region is made current. Otherwise a
		// start screen is chosen and location is started so a region can be suggested.
		int l_EnabledCount = RegionDatabase.getInstance(this).getRegionCount();
		if (l_EnabledCount > 0)
		 {
			// Sets the shared active id and the local index in one step from the ACTIVE_KVP
			// preference, with -1 as the default.
			int l_RegionIdx = ActiveKvpHolder.kvpId = PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);
			Region l_Region = RegionDatabase.getInstance(this).getRegion(l_RegionIdx);

			FragmentRouter.setDataManager(MessageCatalog.create(this, false));
			FragmentRouter.setRegionData(l_Region.getRegionData());
			// A region without tariff data starts a tariff download for that region at once.
			if (l_Region.getTariffData() == null)
			 {
				TarifUpdateManager l_UpdateManager = new TarifUpdateManager(this, this.getWindowManager().getDefaultDisplay(), null, false, true);
				l_UpdateManager.startDownload(l_RegionIdx);
			}

		}
		else
		 {
			// An initial region from a connector wins over the region picker; with the
			// dontShowRegionswahl flag and no initial region, nextFragment is left unchanged.
			if (initialKvp != 0)
			 nextFragment = new HomeFragment();
			else if (!(new ConfigFlags(this)).isEnabled("dontShowRegionswahl"))
			 nextFragment = new RegionSelectionFragment();
			
			startLocationUpdates();
		}

		// Runs on every start, so a fragment chosen in onCreate via handleExtras is shown here and
		// then cleared.
		showPendingFragment();
	}

	@Override
	protected void onStop()
	 {
		super.onStop();
		// Pairs with ConfigLoader.load in onStart, so configuration is held only while the
		// activity is visible.
		ConfigLoader.release();
		AnalyticsTracker.getInstance(this).onActivityStop(this);
	}

	/**
	 * Anzeigen des nachfolgenden Fragments (wenn gesetzt)
	 */
	private void showPendingFragment()
	 {
		Logger.verbose("HTDActivity", "Next Fragment: " + nextFragment);

		// A purchased-tickets request with exactly one stored ticket opens that ticket's detail,
		// passing its id as "ticketID"; zero or several tickets show the list fragment.
		if (nextFragment != null)
		 {
			// Bei nur einem Ticket direkt das Detail zeigen, sonst die Liste
			if ((nextFragment instanceof PurchasedTicketsFragment))
			 {
				highlightButton(R.id.btn_GekaufteTickets);

				Vector<String> l_TicketIdVec = RegionDatabase.getInstance(this).getTicketIds();
				Logger.verbose("HTDActivity", "v.size() = " + l_TicketIdVec.size());

				if (l_TicketIdVec.size() == 1)
				 {
					TicketDetailFragment l_Frag = new TicketDetailFragment();

					Bundle l_Arguments = new Bundle();
					l_Arguments.putString("ticketID", l_TicketIdVec.get(0));

					l_Frag.setArguments(l_Arguments);
					replaceFragment(l_Frag);
				}
				else
				 {
					replaceFragment(nextFragment);
				}
			}
			else
			 replaceFragment(nextFragment);
		}
		// Always cleared, so the same fragment is never shown twice by later calls; the logo is
		// refreshed whether or not a fragment was shown.
		nextFragment = null;
		updateLogo();
	}
	
	@Override
	public void onResume()
	 {
		super.onResume();	
	
		Logger.info("HTDActivity", "onResume()");

		// Null gives the default title, and the call also reapplies downloaded header styling when
		// that is enabled.
		updateTitle(null);
		refreshDrawer();
		startLocationUpdates();

		// Crash Report von Hockeyapp, falls die Bibliothek vorhanden ist
		try
		{
			// The crash-reporting class is looked up by name so the app runs without that library;
			// any failure, including a missing class, is only logged and resume goes on.
			Class<?> l_CrashManagerClass = Class.forName("net.hockeyapp.android.CrashManager");
			Method l_RegisterMethod = Class.forName("net.hockeyapp.android.CrashManager").getDeclaredMethod("register", Context.class);
			l_RegisterMethod.invoke(l_CrashManagerClass, this);
			Logger.info("HTDActivity", "CRASH MANAGER ADDED");
		}
		catch (Exception l_Ex)
		 {
			Logger.info("HTDActivity", "CRASH MANAGER NOT ADDED !!!");
			Logger.info("HTDActivity", l_Ex.toString());
			if (l_Ex.getCause() != null)
			 Logger.info("HTDActivity", l_Ex.getCause().toString());
		}

		// Handles the fragment that onNewIntent prepared, once per new intent.
		if (pendingNewIntent)
		 {
			pendingNewIntent = false;
			showPendingFragment();
		}

		PushRegistrar.getInstance(this).register("");

		// A version check flagged as coming from the background, with this activity as listener;
		// onUpdateEvent uses that flag to return to home after a purchase flow.
		TarifUpdateManager l_UpdateManager = new TarifUpdateManager(this, this.getWindowManager().getDefaultDisplay(), null, true, false);
		l_UpdateManager.setEvent(UpdateEvent.FROM_BACKGROUND);

		l_UpdateManager.addListener(this);
		l_UpdateManager.checkTarifVersion();

		// Starts ticket store and news syncing, then the timer below repeats work every minute
		// while resumed.
		checkForUpdates();

		// Aktivieren das regelmäßige Updaten der App
		startRefreshTimer();
	}

	@Override
	 protected void onNewIntent(Intent intent)
	 {
		super.onNewIntent(intent);
		Logger.info("HTDActivity", "onNewIntent()");

		Bundle l_Extras = intent.getExtras();
		// Unlike handleExtras, only the url, the start fragment and the display flags are read; an
		// external connector in a new intent is not processed here.
		if (l_Extras != null)
		 {
			Logger.debug("HTDActivity", "withExtras");

			String l_Url = l_Extras.getString("url");
			if (l_Url != null && l_Url.length() > 0)
			 ApiConfig.setBaseUrl(l_Extras.getString("url"));

			nextFragment = FragmentRouter.createFragment(this, l_Extras.getInt("startWithFragment", 0));
			hideMainFragment = l_Extras.getInt("hideMainFragment", 0);
			hideHeader = l_Extras.getInt("hideHeader", 0);
		}

		// Die Fragment Abarbeitung kommt in der "onResume()" an!
		pendingNewIntent = true;
	}

	// Hinweis, dass noch keine Region gewählt wurde
	private void showRegionDialog()
	 {
		// Shows an informational dialog that cannot be cancelled; its button goes to
		// RegionInfoClickListener.
		if (skipRegionDialog)
		 skipRegionDialog = false;
		else
		 {
			regionDialog = AppDialog.showInfoDialog(this, R.string.title_HT, R.string.app_info_no_region, android.R.string.ok, new RegionInfoClickListener(this), false);
		}
	}

	public void startLocationUpdates()
	 {
		// Updates are requested only when the permission is held and no rationale is due; in every
		// other case a permission request is made, at most once per instance.
		if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
		 {
			LocationManager l_LocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try
			 {
				// Each provider is registered on its own so a missing one does not stop the other.
				// Afterwards locating is recomputed from whether the network or GPS provider is
				// enabled, overriding what the two try blocks set.
				l_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkInterval, 50, this);
			}
			catch (IllegalArgumentException il)
			 {
				locating = false;
			}

			try
			 {
				l_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 10, this);
				locating = true;
			}
			catch (IllegalArgumentException il)
			 {
				locating = false;
			}

			// Mindestens ein Provider muss aktiv sein!
			locating = l_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!locating)
			 locating = l_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		else
		 {
			// Muss angefordert werden
			requestLocationPermission();
			// The permission result callback calls startLocationUpdates again once access is
			// granted.
			locating = false;
		}
	}

	public boolean isLocating()
	 {
		return locating;
	}

	// Remove the listeners you registered
	@Override
	public void onPause()
	 {
		super.onPause();
		LocationManager l_LocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Updates are removed only when the permission is held, because they can only have been
		// registered then.
		if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
		 l_LocationManager.removeUpdates(this);
		
		// Stopping here pairs with startRefreshTimer in onResume, so the refresh never runs while
		// paused.
		stopRefreshTimer();
	}
	
	public void switchToMenuItem(int p_SelectedId)
	  {
		BaseFragment l_MenuItemFrag = null;
		
		// wenn das PIN merken deaktiviert wird, sollte immer zurückgesetzt werden
		if (p_SelectedId != R.string.title_Daten_aendern)
		  {
			// A temporarily remembered PIN lasts only until the user picks anything other than the
			// change-data screen; then the stored PIN is blanked and the marker removed.
			SharedPreferences l_Pref = PreferenceStore.getPreferences();
			if (l_Pref.getBoolean("TMP_ACCESS", false))
			  {
				SharedPreferences.Editor l_Edit = l_Pref.edit();
				l_Edit.putString("STORED_PIN", "");
	
				// Flag fuer temporäre PIN Speicherung deaktivieren
				l_Edit.remove("TMP_ACCESS");
	
				l_Edit.commit();
			}
		}

		// Wenn die Region gefehlt hat, wird sie über den KvpLoader gesetzt
		if (RegionDatabase.getInstance(this).getRegionCount() == 0)
		 {
			// With no region yet, a region from the connector is loaded and the request goes on;
			// without one, only the region button passes, and every other item shows the no-region
			// dialog and stops.
			if (initialKvp != 0)
			 { 
				kvpLoader = new KvpLoader(this, this, this);
				kvpLoader.load(initialKvp);
			}
			else if (p_SelectedId != R.id.btn_Regionen)
			 {
				showRegionDialog();
				return;
			}
		}

		// Cleared for items such as login, PIN, settings and payment screens, which are not
		// bottom-bar buttons.
		boolean bolHighlight = true;
		
		// Flag so setzen, dass nach einem Laden der Tarife wieder zur Startseite gewechselt wird!
		if (p_SelectedId == R.id.btn_TicketKauf)
		 ticketPurchaseSelected = true;
		else
		 ticketPurchaseSelected = false;
		
		// Das Menü auswerten
		if (p_SelectedId == R.id.btn_Home)
		 l_MenuItemFrag = new HomeFragment();
		else if (p_SelectedId == R.id.btn_Mehr)
		 l_MenuItemFrag = new HomeFragment();
		else if (p_SelectedId == R.id.btn_Auskunft)
		 {
			HsmManager.reset();
			l_MenuItemFrag = new InfoFragment();
		}
		else if (p_SelectedId == R.id.btn_Konto)
		 {
			// Without network only an error dialog is shown. With network, an unknown region type
			// starts an asynchronous feature fetch whose callback decides later, so no fragment is
			// set now.
			if (NetworkChecker.isNetworkAvailable(this))
			 {
				if (ErrorStore.getRegionType() == RegionType.UNKNOWN)
				 {
					LogpayFeatureCache.getInstance().fetchFeatures(this, new LogpayCallback(this));
				}
				else if (ErrorStore.getRegionType() == RegionType.LOGPAY)
				 {
					// The LOGPAY and other region types both lead to the same settings screen with
					// argument 0.
					l_MenuItemFrag = SettingsFragment.newInstance(0);
				}
				else
				 {
					l_MenuItemFrag = SettingsFragment.newInstance(0);
				}
			}
			else
			 {
				AppDialog.showTextDialogWithButton(this, R.string.title_Fehler, getString(R.string.msg_Timeout), R.drawable.ic_fehler, R.string.polish_command_ok, null, false);
			}
		}
		else if (p_SelectedId == R.id.btn_login)
		 {
			l_MenuItemFrag = new LoginFragment();
			((LoginFragment) l_MenuItemFrag).enableRegistration();
			// Login is opened with registration allowed and no button highlight.
			bolHighlight = false;
		}
		else if (p_SelectedId == R.id.btn_TicketKauf)
		 {
			// Handles a connector in the launch intent whose start function is 12.
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTERNAL_CONNECTOR"))
			 {
				ExternalConnector l_Connector = (ExternalConnector) getIntent().getExtras().getSerializable("EXTERNAL_CONNECTOR");
				if (l_Connector != null && l_Connector.getStartFunction() == 12)
				 {
					// Auftrag von außen nicht erneut abarbeiten
					getIntent().removeExtra("EXTERNAL_CONNECTOR");
				}
			}

			HsmManager.reset();
			// Created lazily because onCreate loads the catalog only when regions existed at
			// start-up. A catalog with a tariff selection gets the tariff picker; otherwise the
			// product picker is shown.
			if (messageCatalog == null)
			 messageCatalog = MessageCatalog.getInstance(this);

			if (messageCatalog.getTariffSelection() != null)
			 l_MenuItemFrag = new TariffSelectionFragment();
			else
			 l_MenuItemFrag = new ProductSelectionFragment();
		}
		else if (p_SelectedId == R.id.btn_GekaufteTickets)
		 {		          
		 l_MenuItemFrag = new PurchasedTicketsFragment();
		} 
		else if (p_SelectedId == R.id.btn_Favoriten)
		 {
		 l_MenuItemFrag = new FavoritesFragment();
		}
		else if (p_SelectedId == R.id.btn_Hilfe)
		 {
		 l_MenuItemFrag = new HelpFragment();
		}
		else if (p_SelectedId == R.id.btn_Mitteilungen)
		 {
		 l_MenuItemFrag = new NewsFragment();
		}
		else if (p_SelectedId == R.id.btn_Regionen)
		 {
		 l_MenuItemFrag = new RegionSelectionFragment();
		}
		else if (p_SelectedId == R.string.title_Daten_aendern)
		 {
		 // The change-data screen gets the stored PIN, or an empty string when none is stored.
		 l_MenuItemFrag = de.norlalin.htd.android.lib.logpay.settings.ChangePersonalDataFragment.newInstance(PreferenceStore.getPreferences().getString("STORED_PIN", ""));
		}
		else if (p_SelectedId == 660)
		 {
			// Abo
			l_MenuItemFrag = new AboFragment();
		}
		else if (p_SelectedId == 880)
		 {
			// Fuer Logpay: Prüfen, ob direkt zur Web-Seite gewechselt werden muss
			if (ErrorStore.getRegionType() == RegionType.UNKNOWN)
			 {
				LogpayFeatureCache.getInstance().fetchFeatures(this, new ShopLogpayCallback(this));
			}
			else if (ErrorStore.getRegionType() == RegionType.LOGPAY)
			 {
				// For LOGPAY regions the top back-stack entry is popped before the registration
				// screen replaces the content.
				getSupportFragmentManager().popBackStack();
				l_MenuItemFrag = new RegistrationFragment();
			}
			else
			 {
				// Other region types open the shop address in an external viewer and return
				// without changing the fragment; with no app to handle it, a short toast is shown.
				Intent l_CShopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.getShopUrl()));
				try
				  {
					startActivity(l_CShopIntent);
				}
				catch (ActivityNotFoundException l_Ex)
				  {
					Toast.makeText(this, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
		else if (p_SelectedId == R.string.title_PIN_vergessen)
		 {
			l_MenuItemFrag = new PinForgotFragment();
			bolHighlight = false;
		}
		else if (p_SelectedId == R.string.title_app_cfg)
		 {
			// Applikations Einstellungen
			l_MenuItemFrag = new AppConfigFragment();
			bolHighlight = false;
		}
		else if (p_SelectedId == R.id.btn_Indiv)
		 {
			Intent l_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MessageCatalog.getInstance(this).getIndividualMenu().getUrl()));
			startActivity(l_Intent);
			return;
		}
		else if (p_SelectedId == R.string.menu_Facebook)
		 {
			// Both social entries reuse one web view fragment, titled with the menu string itself
			// and given the matching page address.
			l_MenuItemFrag = new WebViewFragment();
			((WebViewFragment) l_MenuItemFrag).setPageTitle(getString(p_SelectedId));
			((WebViewFragment) l_MenuItemFrag).setUrl(SocialLinks.getFacebookUrl());
		}
		else if (p_SelectedId == R.string.menu_Twitter)
		 {
			l_MenuItemFrag = new WebViewFragment();
			((WebViewFragment) l_MenuItemFrag).setPageTitle(getString(p_SelectedId));
			((WebViewFragment) l_MenuItemFrag).setUrl(SocialLinks.getTwitterUrl());
		}
		else if (p_SelectedId == R.string.btn_direktkauf)
		 {
		 // Direktkauf: the payment choice of a buyer without registration; an empty Bundle gives its
		 // defaults (all options) and those of the credit card screen it hands the arguments to
		 l_MenuItemFrag = new de.norlalin.htd.android.lib.logpay.payment.PaymentSelectionFragment();
		 l_MenuItemFrag.setArguments(new Bundle());
		 bolHighlight = false;
		}
		else if (p_SelectedId == R.string.pay_credicard_3d)
		 {
		 // Credit card payment with its 3-D Secure checkout page; without a ticket the screen's own
		 // argument defaults apply
		 l_MenuItemFrag = new de.norlalin.htd.android.lib.logpay.payment.CreditCardDirectPaymentFragment();
		 l_MenuItemFrag.setArguments(new Bundle());
		 bolHighlight = false;
		}
		else if (p_SelectedId == R.id.btn_Finish)
		 {
			// Activity beenden und Sprung zurück auslösen
			ConfigFlags l_ConFlags = new ConfigFlags(this);
			String l_FinishPackage = l_ConFlags.getValue("finishButtonIntentPackage");
			String l_FinishIntentClass = l_ConFlags.getValue("finishButtonIntentClass");
			// Without a configured target class, no intent is sent and the activity just finishes.
			// Without a package, the package is cut from the class name before its last dot, so
			// "a.b.Main" gives "a.b".
			if (StringUtils.isNotEmpty(l_FinishIntentClass))
			  {
				Logger.info("HTDActivity", "finishIntentClass: " + l_FinishIntentClass);

				// Ohne Paketangabe das Paket aus dem Klassennamen ableiten
				if (!StringUtils.isNotEmpty(l_FinishPackage))
					l_FinishPackage = l_FinishIntentClass.substring(0, l_FinishIntentClass.lastIndexOf('.'));

				Logger.info("HTDActivity", "finishPackage: " + l_FinishPackage);
				Intent l_Intent = new Intent(l_FinishIntentClass);
				l_Intent.setClassName(l_FinishPackage, l_FinishIntentClass);
				// The connector with start function 1000 tells the target activity how it was
				// reached; the intent is sent only if some activity can resolve it.
				l_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

				ExternalConnector l_Connector = new ExternalConnector();
				l_Connector.setStartFunction(1000);
				l_Intent.putExtra("EXTERNAL_CONNECTOR", l_Connector);

				if (this.canResolveIntent(l_Intent))
				 startActivity(l_Intent);
				else
				 	Logger.error("HTDActivity", "keine passende Activity gefunden: " + l_FinishIntentClass + " / " + l_FinishPackage);
			}

			// Reached whether or not the target could be started.
			finish();
			return;
		}
		else if (p_SelectedId == R.id.btn_ExtRegionen)
		  {

			// Targets a fixed external activity with start function 4; when it cannot be resolved,
			// the store page is opened instead.
			Intent l_Intent = new Intent("de.norlalin.htd.android.MainActivity");
			l_Intent.setClassName("de.norlalin.htd.android", "de.norlalin.htd.android.MainActivity");
			ExternalConnector l_Connector = new ExternalConnector();
			l_Connector.setStartFunction(4);
			l_Intent.putExtra("EXTERNAL_CONNECTOR", l_Connector);
			if (canResolveIntent(l_Intent))
			  {
				startActivity(l_Intent);
			}
			else
			  {
				// App nicht installiert: Link zum Store öffnen
				Intent l_IntentViewer = new Intent(Intent.ACTION_VIEW);
				l_IntentViewer.setData(Uri.parse(StoreLinks.getRegionsAppUrl()));
				startActivity(l_IntentViewer);
			}
			return;
		}
		else if (p_SelectedId == R.string.title_assign_token)
		  {
			// Token = Kontrollmedium; null: the request uses the stored credential
			l_MenuItemFrag = de.norlalin.htd.android.lib.logpay.settings.ChangeUserKMFragment.newInstance(null);
			bolHighlight = false;
		}
		else if (p_SelectedId == R.id.htd_frag_mobilepayment_purchase_btn)
		  {
			// Mobilepayment
			l_MenuItemFrag = new MobilePaymentPurchaseFragment();
			bolHighlight = false;
		}

		// Items that started another activity or were handled asynchronously have returned already
		// or left this null, so nothing is replaced for them.
		if (l_MenuItemFrag != null)
		  {
			replaceFragment(l_MenuItemFrag);

			if (bolHighlight)
				highlightButton(p_SelectedId);
		}
	}

	public boolean canResolveIntent(Intent p_Intent)
	 {
		// Only activities that match the default category are counted, which is what startActivity
		// can launch without a chooser.
		return getPackageManager().queryIntentActivities(p_Intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	/**
	 * Setzt den Titel neu; ohne Titel wird der Standardtitel angezeigt.
	 * @param p_Title Ggf. der neue Titel
	 */
	public void updateTitle(String p_Title)
	 {
		TextView l_Txt = findViewById(R.id.txt_Title);
		if (l_Txt != null)
		 {
			// Both null and the empty string give the default title, which onUpdateFinished relies
			// on when it passes "".
			if (TextUtils.isEmpty(p_Title))
			 {
				l_Txt.setText(R.string.title_HT);
			}
			else
			 {
				l_Txt.setText(p_Title);
			}
		}

		// Styling durchführen
		final ConfigFlags l_ConfigFlags = new ConfigFlags(this);
		// The styling is applied on every title update but only when the downloadStyling flag is
		// set, so the header and content keep their layout colors otherwise.
		if (l_ConfigFlags.isEnabled("downloadStyling"))
		  {
			View l_HeaderTitle = findViewById(R.id.header_title);
			ConfigLoader.applyHeaderBackground(this, l_HeaderTitle);
			ConfigLoader.applyHeaderTextColor(this, l_Txt);
			
			View l_HeaderBottom = findViewById(R.id.header_bottom);
			ConfigLoader.styleBackground(this, l_HeaderBottom);

			View l_MainViewGroup = findViewById(R.id.main_view_group);
			ConfigLoader.styleBackground(this, l_MainViewGroup);
		}
	}

	public void updateLogo()
	 {
		// Logo setzen
		ImageView l_Png = findViewById(R.id.png_Logo);
		// A new loader is made for each call, bound to the logo view found now.
		LogoLoader l_LogoLoader = new LogoLoader(this, l_Png);
		l_LogoLoader.load();
	}
	
	/**
	 * Festlegen wann was bei den Buttons passiert
	 */
	@Override
	public void onClick(View p_View)
	 {
		// Every button wired to this listener is routed by its view id, so an id with no matching
		// branch does nothing.
		switchToMenuItem(p_View.getId());
	}

	public void onRadioButtonClicked(View p_View)
	 {
	}
	
	public void highlightButton(int p_BtnId)
	 {
		// Sets the selected background only; no other button is reset here.
		View l_ButtonToHighlight = findViewById(p_BtnId);
		if (l_ButtonToHighlight != null)
		 l_ButtonToHighlight.setBackgroundResource(R.drawable.footer_button_selected);
	}

	/**
	 * Fussleiste wieder einblenden
	 */
	public void showHeaderBottom()
	 {
		View s_HeaderBottom = this.findViewById(R.id.header_bottom);
		// A header hidden by the hideHeader launch flag stays hidden even when a fragment asks to
		// show it again.
		if (s_HeaderBottom != null && hideHeader == 0)
		 s_HeaderBottom.setVisibility(View.VISIBLE);
	}

	/**
	 * Fussleiste ausblenden
	 */
	public void hideHeaderBottom()
	 {
		View s_HeaderBottom = this.findViewById(R.id.header_bottom);
		if (s_HeaderBottom != null)
		 s_HeaderBottom.setVisibility(View.GONE);
	}

	@Override
	public void onLocationChanged(Location newLocation)
	 {
		Logger.info("HTDActivity", "onLocationChanged");
		
		// The check also adjusts the provider intervals, so it runs for every fix, even ones that
		// are not kept.
		boolean isBetterLocation = this.isBetterLocation(newLocation);

		if (isBetterLocation)
		 {
			lastLocation = newLocation;
		}

		Calendar l_Calendar = Calendar.getInstance();
		l_Calendar.setTimeInMillis(newLocation.getTime());

		// The first letter of the provider name marks the source in the debug line, for example
		// 'g' for "gps" or 'n' for "network".
		char locationSource = newLocation.getProvider().charAt(0);
		
		String l_DebugText = "";
		if (isBetterLocation)
		 l_DebugText += "*";
		else
		l_DebugText += "-";

		// Keeps characters 11 to 18 of the formatted date, then accuracy, source and that source's
		// current interval; a leading '*' marks a fix that was kept and '-' one that was dropped.
		l_DebugText += DateFormatter.formatDateTime(l_Calendar).substring(11, 19) + ": ";
		l_DebugText += newLocation.getAccuracy() + " " + locationSource;

		if (locationSource == 'n')
		 l_DebugText += "( " + networkInterval + ")";
		else
		 l_DebugText += "( " + gpsInterval + ")";

		locationDebugLog += l_DebugText + "\n";

		// Only the oldest line is dropped each time, so the log can stay above 50 characters. For
		// example, with about 23 characters per line, the third line pushes it past 50 and the
		// first line is removed.
		if (locationDebugLog.length() > 50)
		 {
			int newLine = locationDebugLog.indexOf("\n");
			locationDebugLog = locationDebugLog.substring(newLine + 1, locationDebugLog.length());
		}

		// lastLocation is never null here, because the first fix is always accepted.
		Logger.info("HTDActivity", lastLocation.toString());
	}

	@Override
	public void onProviderDisabled(String provider)
	 {
		Logger.info("HTDActivity", "onProviderDisabled (" + provider + ")");	
	}

	@Override
	public void onProviderEnabled(String provider)
	 {
		Logger.info("HTDActivity", "onProviderEnabled (" + provider + ")");	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	 {
		Logger.info("HTDActivity", "onStatusChanged (" + provider + ")");	
	}

	/**
	 * Time window in milliseconds: fixes more than two minutes newer are always taken, and those
	 * more than two minutes older are dropped.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Interval doubling happens only while the value is below this. From 20 the steps are 40, 80
	 * and so on, and the last doubling starts from a value still below 120000.
	 */
	private static final int MAX_INTERVAL = 120000;

	/**
	 * Called for each incoming fix, with lastLocation still holding the previous best.
	 */
	protected boolean isBetterLocation(Location p_NewLocation)
	 {
		// Ohne bisherige Position ist jede neue besser
		boolean bolRet = true;

		if (lastLocation != null)
		 {
			// A positive delta means the new fix is later than the stored one.
			long l_TimeDelta = p_NewLocation.getTime() - lastLocation.getTime();
			boolean bolTooNew = l_TimeDelta > TWO_MINUTES;
			boolean bolTooOld = l_TimeDelta < -TWO_MINUTES;
			boolean bolMoreRecent = l_TimeDelta > 0;

			// Deutlich neuere Positionen werden immer übernommen
			if (!bolTooNew)
			 {
				if (bolTooOld)
				 {
					bolRet = false;
				}
				else
				 {
					// The accuracy difference is cast to int, so a gain of less than one meter
					// counts as zero and the fix is treated as less accurate.
					int l_AccuracyDelta = (int) (p_NewLocation.getAccuracy() - lastLocation.getAccuracy());
					boolean bolLessAccurate = l_AccuracyDelta >= 0;
					boolean bolMoreAccurate = l_AccuracyDelta < 0;
					// Accuracy values grow as precision drops, so a delta above 200 means a much
					// worse fix. For example, 30 stored and 250 new gives 220.
					boolean bolSignificantlyLessAccurate = l_AccuracyDelta > 200;

					boolean bolFromSameProvider = providersEqual(p_NewLocation.getProvider(), lastLocation.getProvider());

					// Deutlich ungenauer vom gleichen Provider: Intervall verkürzen
					if (bolSignificantlyLessAccurate && bolFromSameProvider)
						decreaseInterval();

					// A fix that is not more accurate is dropped. For example, a gps fix 30 s
					// later with accuracy 40 against a stored 30 gives a delta of 10: it is
					// dropped and the gps interval doubles. The same fix at accuracy 20 gives -10
					// and is kept.
					if (!bolMoreAccurate && (!bolMoreRecent || bolLessAccurate))
					  {
						// Neuer, aber nicht deutlich ungenauer vom gleichen Provider: Intervall verlängern
						if (bolMoreRecent && !bolSignificantlyLessAccurate && bolFromSameProvider)
							increaseInterval();

						bolRet = false;
					}
				}
			}
		}

		// True also when the fix is more than two minutes newer, whatever its accuracy.
		return bolRet;
	}

	private void increaseInterval()
	  {
		// Uses the stored fix's provider letter; providers starting with other letters keep their
		// interval.
		switch(lastLocation.getProvider().charAt(0))
		  {
		case 'g': // gps
			if (gpsInterval < MAX_INTERVAL)
			  gpsInterval = gpsInterval * 2;

			break;
		case 'n': // network
			if (networkInterval < MAX_INTERVAL)
			  networkInterval = networkInterval * 2;

			break;
		default:
			break;
		}
	}

	private void decreaseInterval()
	  {
		// Halves only while the interval is above 2, so it cannot fall below 1.
		switch(lastLocation.getProvider().charAt(0))
		  {
		case 'g': // gps
			if (gpsInterval > 2)
			  gpsInterval = gpsInterval / 2;

			break;
		case 'n': // network
			if (networkInterval > 2)
			  networkInterval = networkInterval / 2;

			break;
		default:
			break;
		}
	}

	/** Checks whether two providers are the same */
	private boolean providersEqual(String p_ProvA, String p_ProvB)
	  {
		// Null-aware comparison: two null providers count as equal, while one null provider does
		// not.
		return p_ProvA == null ? p_ProvB == null : p_ProvA.equals(p_ProvB);
	}
	
	/**
	 * Rebuilds the drawer menu and adapter from scratch through setupDrawer.
	 */
	public void refreshDrawer()
	 {
		// drawer neu populieren
		setupDrawer();
	}

	/**
	 * Liefert das neuste bekannte Location Objekt
	 * @return
	 */
	public Location getLastLocation()
	 {
		return lastLocation;
	}

	public void replaceFragment(Fragment p_Fragment)
	 {
		// Null is ignored, so callers may pass a fragment that FragmentRouter could not create.
		if (p_Fragment != null)
		 {
			Logger.info("HTDActivity", "switch2Next " + p_Fragment.toString());
			FragmentTransaction l_Transaction = this.getSupportFragmentManager().beginTransaction();
			l_Transaction.replace(R.id.main_view_group, p_Fragment);
			l_Transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			// When the launch asked for hideMainFragment 1, no replacement is recorded on the back
			// stack; otherwise each one is added under its class name.
			if (hideMainFragment == 1)
			  {
				l_Transaction.disallowAddToBackStack();
			}
			else
			  {
				l_Transaction.addToBackStack(p_Fragment.getClass().getName());
			}
			// Opening the home fragment queues a pop of the whole back stack, so back from home
			// does not return to earlier screens.
			l_Transaction.commit();

			// Auf der Startseite den Backstack leeren
			if (p_Fragment instanceof HomeFragment)
			cleanupBackstack(HomeFragment.class.getSimpleName(), false);
		}
	}
	
	/**
	 * The first argument serves only as the log tag. Popping with a null name and the inclusive
	 * flag removes every entry; the animation flag picks the immediate pop over the queued one.
	 */
	public void cleanupBackstack(String p_CallingActivitySimpleName, boolean exitWithAnimation)
	  {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Logger.verbose(p_CallingActivitySimpleName, "cleanupBackstack" );
		Logger.debug(p_CallingActivitySimpleName, "backstack = " + fragmentManager.getBackStackEntryCount());

		// Backstack leeren ohne über alle Fragmente zu iterieren
		if (fragmentManager.getBackStackEntryCount() > 0)
		  {
			if (exitWithAnimation)
			  {
				fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else
			  {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		Logger.debug(p_CallingActivitySimpleName, "backstack = " + fragmentManager.getBackStackEntryCount());
	}

	/**
	 * Bei expliziter Änderung die Systemhelligkeit speichern und die Anzeige auf maximale Helligkeit setzen,
	 * sonst die gespeicherte Helligkeit wiederherstellen.
	 */
	public void applyBrightness(boolean p_ExplicitChange)
	 {
		// 0.5 stays in use if the explicit path fails to read the system setting.
		float l_Brightness = 0.5f;
		if (p_ExplicitChange)
		 {
			try
			 {
				float l_SystemBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

				Logger.info("HTDActivity", "brightness: " + l_SystemBrightness);

				// The system value runs from 0 to 255 and is stored as a fraction before the
				// window goes to full brightness; for example, 128 is saved as about 0.502, which
				// a later call with false restores.
				l_Brightness = l_SystemBrightness / 255.0f;
				SharedPreferences.Editor l_Editor = PreferenceStore.getPreferences().edit();
				l_Editor.putFloat("_LOCAL_BRIGHTNESS_", l_Brightness);
				l_Editor.commit();

				// Maximale Helligkeit
				l_Brightness = 1.0f;
			}
			catch (Exception l_Ex)
			 {
				Logger.error("HTDActivity", "Error while loading brightness. " + l_Ex.getStackTrace());
			}
		}
		else
		 l_Brightness = PreferenceStore.getPreferences().getFloat("_LOCAL_BRIGHTNESS_", 0.5f);

		// Only this window's brightness changes; the system setting is read but never written.
		WindowManager.LayoutParams l_LayoutParams = getWindow().getAttributes();
		l_LayoutParams.screenBrightness = l_Brightness;
		getWindow().setAttributes(l_LayoutParams);
	}
	
	public void setBackPressHandler(BaseFragment p_BackPressHandler)
	  {
		// Only one handler is kept; a later fragment replaces the earlier one until
		// clearBackPressHandler is called.
		backPressHandler = p_BackPressHandler;
	}

	public void clearBackPressHandler()
	  {
		backPressHandler = null;
	}

	@Override
	public void onBackPressed()
	 {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// An externally started activity that should close on back finishes once at most one
		// back-stack entry is left; this check comes before any fragment handler.
		if (fragmentManager.getBackStackEntryCount() <= 1 && finishOnBack)
		  {
			// Extern gestartet und soll sich schließen
			finish();
		}
		else if (backPressHandler != null)
		  {
			// Das Fragment übernimmt das Zurückspringen
			backPressHandler.handleBackPressed();
		}
		else
		  {
			super.onBackPressed();
		}
	}
	
	public void replaceFragmentAndHighlight(Fragment p_Fragment, int p_BtnId)
	  {
		// Replacing first means the button is highlighted even when the fragment is kept off the
		// back stack.
		replaceFragment(p_Fragment);
		highlightButton(p_BtnId);
	}

	/**
	 * Fordert die notwendige Berechtigung an
	 */
	private void requestLocationPermission()
	 {
		// Nur einmal pro Activity-Instanz anfragen
		if (!permissionRequested)
		 {
			// Request code 1 is the code onRequestPermissionsResult checks for.
			ActivityCompat.requestPermissions(this, new String[]
				  { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			permissionRequested = true;
		}
	}

	/**
	 * Auswertung der Rückmeldung auf Berechtigung
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	 {
		// Denial does nothing; because permissionRequested stays true, startLocationUpdates will
		// not ask again in this instance.
		if (requestCode == 1)
		 {
			// Nur wenn tatsächlich eine Berechtigung erteilt wurde
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			 {
				startLocationUpdates();
			}
		}
	}
	
	public void hideKeyboard()
	 {
		// Without a focused view there is no window token, so nothing is hidden.
		InputMethodManager l_Keyboard = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		View l_Focus = getCurrentFocus();
		if (l_Focus != null)
		 l_Keyboard.hideSoftInputFromWindow(l_Focus.getWindowToken(), 0);
	}
	
	 @Override
	    public void onDrawerSlide(View p_DrawerView, float p_SlideOffset)
	    {
		// The keyboard is closed as soon as the drawer starts moving, so it does not cover the
		// menu.
		hideKeyboard();
	}

	@Override
	 public void onDrawerOpened(View p_DrawerView)
	 {
		// nothing
	}

	@Override
	 public void onDrawerClosed(View p_DrawerView)
	 {
		// nothing
	}

	@Override
	 public void onDrawerStateChanged(int p_NewState)
	 {
		// nothing
	}

	/**
	 * Wenn die Daten geladen wurden, Styling, Titel und Logo neu darstellen.
	 */
	@Override
	public void onUpdateFinished()
	 {
		// Styling is reloaded before title and logo so both are drawn with the new configuration.
		ConfigLoader.refresh(this);
		// An empty title falls back to the default title in updateTitle.
		updateTitle("");
		updateLogo();
	}

	@Override
	public void onUpdateEvent(UpdateEvent p_State)
	 {
		// After a background tariff check, the user returns to home only if the last menu choice
		// was ticket purchase.
		if (p_State.compareTo(UpdateEvent.FROM_BACKGROUND) == 0 && ticketPurchaseSelected)
		 switchToMenuItem(R.id.btn_Home);
	}

	final void checkForUpdates() 
	{
		// Reuses the manager from onCreate when present, otherwise creates one.
		if (updateManager == null)
		   updateManager = new UpdateManager(this, null);		
		// Both requests are made with false on every resume.
		updateManager.syncTicketStore(false);
		updateManager.requestNews(false);
	}

	/**
	 * Start des Auto-Refresh Timers
	 */
	private void startRefreshTimer() 
	{
		// Any running timer is stopped first, so at most one refresh timer exists.
		stopRefreshTimer();
		refreshTimer = new Timer();
		refreshTask = new RefreshTimerTask(this);
		 
		// First run after one minute, then every minute, on the timer's own background thread
		// rather than the UI thread.
		refreshTimer.scheduleAtFixedRate(refreshTask, 1000 * 60, 1000 * 60);
	}

	/**
	 * Anhalten des Timers
	 */
	private void stopRefreshTimer() 
	{
		// A cancelled Timer cannot be reused, so it is dropped and startRefreshTimer builds a new
		// one.
		if (refreshTimer != null) 
		{
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		if (refreshTask != null) 
		{
			// The task is cancelled on its own as well, so a run already scheduled on it does not
			// fire later.
			refreshTask.cancel();
			refreshTask = null;
		}
	}
}
