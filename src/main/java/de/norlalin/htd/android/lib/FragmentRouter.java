/*
 * Turns a start-function code into the Fragment to show and carries out the connector requests
 * that need no screen, sharing state through static fields. createFragment takes the code from its
 * argument or from an ExternalConnector. Some codes also start a background RequestTask, preset
 * the shared TicketSelection, or read RegionDatabase before they return a fragment.
 * processConnector handles codes 11, 31, 60, 80 and 99 and writes RESULT_OK or RESULT_FAILED into
 * the connector it is given. Both methods read appContext, so a context must come from
 * AppInitializer or from an earlier processConnector call before code that uses it runs.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.pauswahl.LastSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductOverviewFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.OptionFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketResponseParser;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.pauswahl.obj.TopsellerOption;
import de.norlalin.htd.android.lib.task.SyncTask;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.AppInitializer;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.OptionValue;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestTask;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.htd.android.lib.util.XmlUtils;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * Creates the start fragment for a start function and processes the
 * requests of an ExternalConnector.
 */
public class FragmentRouter {

	// Button identifier
	public static final int BTN_GEKAUFTE_TICKETS = R.id.btn_GekaufteTickets;
	public static final int BTN_REGIONEN = R.id.btn_Regionen;
	public static final int BTN_AUSKUNFT = R.id.btn_Auskunft;
	public static final int BTN_MITTEILUNGEN = R.id.btn_Mitteilungen;
	public static final int BTN_TICKET_KAUF = R.id.btn_TicketKauf;
	public static final int BTN_FAVORITEN = R.id.btn_Favoriten;

	private static final String TAG = FragmentRouter.class.getName();

	/**
	 * Cached context. getContext overwrites it whenever AppInitializer holds one, and
	 * processConnector overwrites it with its own argument.
	 */
	private static Context appContext = null;
	/**
	 * Created on first use by getDataManager; setDataManager replaces it for every later caller.
	 */
	private static MessageCatalog dataManager = null;
	/**
	 * One selection shared by all screens. Cases 63 and 71 replace it, and case 30 applies a
	 * favorite to it.
	 */
	private static TicketSelection ticketSelection = null;
	private static Drawable icon = null;
	private static String regionData = null;

    private static boolean started = false;


    /** the application context that every activity start sets (AppInitializer); else the one processConnector got */
	public static Context getContext() {
		if (AppInitializer.getAppContext() != null) {
            appContext = AppInitializer.getAppContext();
		}
		return appContext;
	}
	/** Ticketauswahl aus Kontext */ 
	public static TicketSelection getTicketSelection() {
		// Created on demand, so callers never get null from here; after setTicketSelection(null)
		// the next call builds a fresh, empty selection.
		if (ticketSelection == null) {
			ticketSelection = new TicketSelection();
		}
		return ticketSelection;
	}
	public static void setTicketSelection(TicketSelection ticketselection) {
		ticketSelection = ticketselection;
	}

	/**
	 * The context is only used on the first call, while dataManager is still null; later calls
	 * return the cached catalog whatever context they pass.
	 */
	public static MessageCatalog getDataManager(Context context) {
		if (dataManager == null) {
			dataManager = MessageCatalog.getInstance(context);
		}
		return dataManager;
	}
	public static void setDataManager(MessageCatalog mc) {
		dataManager = mc;
	}

	public static String getPreference(String key) {
        // A missing key yields the empty string, not null.
        return PreferenceStore.getPreferences().getString(key, "");
	}

	public static Drawable getDrawable() {
		return icon;
	}

	/** The host app's picture: with it, HTDActivity shows the splash screen while it loads. */
	public static void setDrawable(Drawable drawable) {
		icon = drawable;
	}

	/** Data of the active region (RegionDatabase), set when the activity starts. */
	public static void setRegionData(String data) {
		regionData = data;
	}

	public static Fragment createFragment(Activity activity, ExternalConnector connector) {
		// The 0 is replaced by the connector's own start function inside the private overload.
		return createFragment(activity, 0, connector);
	}
	public static Fragment createFragment(Activity activity, int startFunction) {
		// With no connector, every branch that needs one falls back to its connector-less result.
		return createFragment(activity, startFunction, null);
	}
	private static Fragment createFragment(Activity activity, int startFunction, ExternalConnector connector) {
		Fragment f = null;
		getContext(); // the cases below read appContext
        // Set to true before the switch; only the codes handled by processConnector switch it back
        // to false.
        HTDActivity.useDefaultMode = true;


        if (connector != null) {
            // The connector's start function always overrides the startFunction argument.
            startFunction = connector.getStartFunction();
        }

		switch (startFunction) {
			case 3: {
				f = new InfoFragment();
				break;
			}
			case 7: {
				f = new FavoritesFragment();
				break;
			}
			case 1:
			// Without a connector this shows product selection. A connector with a request string
			// starts "ext.AuskunftsAnfrageProzess"; one with only a request ID starts
			// "generic.AuskunftProzess". Otherwise the last saved selection is shown if there is
			// one, else product selection.
			case 40:
				if (connector == null) {
					f = new ProductSelectionFragment();
				} else if (!TextUtils.isEmpty(connector.getAuskunftRequest())) {
                    f = new ExternalAuskunftFragment(connector);
					try {
						// Discards any error already stored, so the fragment, as the task's
						// listener, sees only errors raised by this request.
						ErrorStore.popError();
						RequestTask task = new RequestTask((DialogResultListener) f, null,
								"ext.AuskunftsAnfrageProzess");
						// The request text is an empty requestVbaResponse tag followed by the
						// connector's raw request. Exceptions are only logged, so the fragment is
						// returned even if the task never started.
						task.execute(new String[] { "<requestVbaResponse />"+connector.getAuskunftRequest(), null, null });

					} catch (Exception ex) {
						Logger.error(TAG, "Unexpected error: ", ex);
					}
				} else if (!TextUtils.isEmpty(connector.getAuskunftRequestID())) {
                    ErrorStore.popError();

                    f = new ExternalAuskunftFragment(connector);
					// Unlike the request-string branch, this one gives the task a working dialog
					// to show while it runs.
					Dialog dlg = AppDialog.showWorkingDialog(activity);

					RequestTask task = new RequestTask((DialogResultListener) f, dlg,
							"generic.AuskunftProzess");
					// The request is an "rqp" tag holding "ext" followed by a "ref" tag holding
					// the connector's request ID, sent with "inf" as the second element.
					String request = "" + PreferenceStore.buildTag("rqp", "ext", null, null);
					task.execute(new String[] { request + PreferenceStore.buildTag("ref", connector.getAuskunftRequestID(), null, null),
							"inf", null });
				} else {
					if (getDataManager(appContext).getLastSelection() != null) {
						f = new LastSelectionFragment();
					} else {
						f = new ProductSelectionFragment();
					}
				}
				break;
			case 2:
				f = new PurchasedTicketsFragment();
				break;
			case 4:
				f = new RegionSelectionFragment();
				break;
			case 5:
				f = SettingsFragment.newInstance(0);
				break;
			case 6:
				f = new NewsFragment();
				break;
			case 12:
                f = new ProductOverviewFragment();
				break;
			case 20:
                HsmManager.init();
				f = new HsmTicketFragment();
				break;
			case 21:
                HsmManager.init();
				f = HsmManager.createFragment(10);
				break;
			case 23:
                HsmManager.init();
				f = HsmManager.createFragment(20);
				break;
			case 25:
				f = new InfoFragment();
				break;
			case 11:
			case 31:
			case 60:
			case 80:
			// f stays null for these codes, so createFragment returns null for them.
			case 99:
				// these start functions are handled by processConnector
                HTDActivity.useDefaultMode = false;
				break;
			case 63: {
                MessageCatalog mc = MessageCatalog.getInstance(appContext);
				// Without a ready catalog nothing can be preset, so HomeFragment is shown instead.
				if (mc != null && mc.isReady()) {
					// preset the option memory
					int[] optionTags = new int[] { 2, 1, 3 };
                    TicketSelection memory = new TicketSelection();
					memory.setOptionTags(optionTags);


					memory.setOption(0,
							((OptionValue) mc.getOptions(0).get(0)).getValue());
					if (mc.getOptions(2)
							.size() > 11) {
						OptionValue zone10 = (OptionValue) mc.getOptions(2)
								.get(11);
						memory.setOption(2, zone10.getValue());
					}

					if (mc.getOptions(1).size() > 16) {
						OptionValue zb = (OptionValue) mc.getOptions(1).get(16);
						memory.setOption(1, zb.getValue());
					}

					if (mc.getOptions(3).size() > 8) {
						OptionValue nk = (OptionValue) mc.getOptions(3).get(8);
						memory.setOption(3, nk.getValue());
					}

                    // The preset selection replaces the shared one that getTicketSelection
                    // returns.
                    memory.setPreset(true);
					setTicketSelection(memory);
                    f = new ProduktReadyFragment();
				} else
					f = new HomeFragment();
				break;
			}
			case 26:
				// A web view needs both a title and a URL; if either is empty, HomeFragment is
				// shown.
				if (connector != null && !TextUtils.isEmpty(connector.getWebViewTitle()) && !TextUtils.isEmpty(connector.getWebViewUrl())) {
					f = new WebViewFragment();
					((WebViewFragment) f).setPageTitle(connector.getWebViewTitle());
					((WebViewFragment) f).setUrl(connector.getWebViewUrl());
				} else {
					f = new HomeFragment();
				}
				break;
			case 30:
				// With no connector, or no stored favorite for the number, f stays null.
				if (connector == null)
					break;
				int favorit = connector.getFavorit();
                Favorite favoriteRegion = de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).getFavorite(favorit);
				if (favoriteRegion !=  null) {
					 // A result of 0 opens the next option screen from the selection's nextParams
					 // and current ticket. Any other result shows a notice, deletes the favorite
					 // and falls back to product selection.
					 if (getTicketSelection().applyFavorite(favoriteRegion.getSelection()) == 0) {
						 Bundle params = new Bundle();
						 // ticket options
						 params.putIntArray("nextParams", getTicketSelection().getNextParams());
						 params.putString("currTicket", getTicketSelection().getCurrentTicket());
						 f = OptionFragmentFactory.create(params, null);
					 } else {
						// error message
						AppDialog.showInfoDialog(activity, R.string.title_Hinweis,
								R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, null, true);
						// delete favorite (old tariff version)
                         de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).deleteFavorite(favoriteRegion);

						 f = new ProductSelectionFragment();
					 }
				 }
                break;
            case 64: // "ABO"
                // processConnector case 99 stores the MSISDN under "uid". With a non-empty value
                // the AboFragment opens with check_abo_feature set; otherwise LoginFragment is
                // shown with "abo" as its third argument.
                String uid = de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).getValue("uid");
                if (uid.length() > 0) {
                    f = new AboFragment();

                    Bundle params = new Bundle();
                    params.putBoolean("check_abo_feature", true);
                    f.setArguments(params);

                } else {
                    f = LoginFragment.newInstance(appContext.getString(R.string.msg_login_with_pin), null, "abo");
                }

                break;

			case 71:
				// The connector's topseller number is 1-based and 0 means none: a value of 1
				// matches the entry with index 0.
				if (connector != null && connector.getTopseller() != 0) {
                    Collection<TopsellerOption> listLastSelection = getDataManager(
							appContext).getTopsellers();

					TopsellerOption topoption = null;
					for (TopsellerOption topseller : listLastSelection) {
						if (topseller.getIndex() == connector.getTopseller() - 1) {
							topoption = topseller;
							break;
						}
					}
					// If no topseller matches, f stays null.
					if (topoption != null) {
						int[] params = topoption.getParams();

						// init ticketSelection
						setTicketSelection(new TicketSelection());
						TicketSelection ticketSelect = getTicketSelection();
						ticketSelect.setOptionTags(params);

						// init auswahl aus lastSelection
						for (int i = 0; i <= 5; i++) {
							ticketSelect.setOption(i, topoption.getOptions()[i]);
						}

						// extract merker
                        int[] nextParams = new int[params.length - 1];
                        if (ticketSelect.isOptionSet(params[0])) {
                            for (int i = 0; i < params.length - 1; i++) {
                                nextParams[i] = params[i + 1];
                            }
                        } else {
							nextParams = params;
						}
						Bundle param = new Bundle();
						param.putIntArray("nextParams", nextParams);
						param.putString("currTicket",  getTicketSelection().getCurrentTicket());
						f = OptionFragmentFactory.create(param, null);
					}

				}
				break;
			default:
				// Also covers code 0, for example createFragment(activity, 0).
				f = new HomeFragment();
				break;
		}

		return f;
	}

	/**
     * This method is for working with predefined keys from the
	 * ExternalConnector.
	 */
	@SuppressWarnings("unchecked")
	public static ExternalConnector processConnector(Context context, ExternalConnector connector) {
		// The same object as connector, so every setResult call below is visible in what is
		// returned.
		ExternalConnector response = connector;
		// Overwrites the cached context; a later getContext may replace it again with
		// AppInitializer's.
		appContext = context;

		switch (connector.getStartFunction()) {
			case 11: // ticket kaufen
				// anhand dieses Strings werden die Tickets gebucht
				String r = connector.getTicketkaufResponse();
				// Starts as failed and only becomes OK after every ticket is stored, so an empty
				// string, non-XML content or a parse error all leave RESULT_FAILED.
				connector.setResult(ExternalConnector.RESULT_FAILED);
				if (StringUtils.isNotEmpty(r)) {
					byte[] content = null;
					try {
						// The string is Base64 over UTF-8 bytes; the decoded content is treated as
						// XML only when it begins with '<'.
						content = Base64Codec.decode(r.getBytes("UTF-8"), 0, r.getBytes("UTF-8").length);
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
					if (content[0] == '<') {
						try {
							Node n = XmlUtils.parse(new String(content));
                            TicketResponseParser bm = new TicketResponseParser(n);

                            Collection<Ticket> ticketList = (Collection<Ticket>) bm.getTickets();
                            // Each ticket is stored in RegionDatabase. When confirmation is
                            // requested, a "confirmTicket" request is started for each ticket ID
                            // and is not waited for.
                            for (Ticket t : ticketList) {
                                de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).addTicket(t);
								// send confirm request if specified
								if (connector.isConfirmTicket()) {
									RequestTask task = new RequestTask(null, null,
											"generic.TicketBestaetigungProzess");
									task.execute(new String[] { t.getTicketId(), "confirmTicket", null });
								}
							}
							// One notification is shown after all tickets are stored, not one per
							// ticket.
							NotificationHelper.getInstance(appContext.getApplicationContext()).showNotification(
									appContext.getString(R.string.notify_new_ticket));
							connector.setResult(ExternalConnector.RESULT_OK);
						} catch (Exception ex) {
							System.out.println(ex);
						}
					}
				}
				break;
			case 31: // Favorit add
				int fid = connector.getFavorit();
                // addFavorite's boolean maps directly to OK or FAILED.
                if (de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).addFavorite(fid)) {
					connector.setResult(ExternalConnector.RESULT_OK);
				} else {
					connector.setResult(ExternalConnector.RESULT_FAILED);
				}
				break;
			case 60: // sync
				try {
					// get() blocks the calling thread until the sync finishes, then copies its
					// favorites and result. On an exception the connector's result is left as it
					// was.
					ExternalConnector synced = new SyncTask(context,
							connector).execute().get();
					connector.setFavoriten(synced.getFavoriten());
					connector.setResult(synced.getResult());
					Logger.info(TAG, "response: " + connector.getResult());
				} catch (Exception ex) {
					Logger.error(TAG, "Unexpected error: ", ex);
				}
				break;
			case 80: // reset
			    try {
                    SharedPreferences prefs = PreferenceStore.getPreferences();
				    // These two values are read before clear() wipes every preference, and written
				    // back afterwards.
				    int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
				    String tarifStrukturVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
					SharedPreferences.Editor edit = prefs.edit();
					edit.clear();
					edit.commit();
					// Runs after the clear has been committed, so the clear cannot remove what it
					// writes.
					new VersionInfo(appContext).saveVersion();
					de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).clear();
                    // restore tariff version and active KVP
                    edit = prefs.edit();
                    edit.putString("TARIF_STRUKTUR_VERSION", tarifStrukturVersion);
                    edit.putInt("ACTIVE_KVP", activeKvp);
                    edit.commit();
					connector.setResult(ExternalConnector.RESULT_OK);
				} catch (Exception ex) {
					connector.setResult(ExternalConnector.RESULT_FAILED);
				}
			    break;
			case 99: // freischalten
				try {
					// Both MSISDN and PIN are required; if either is empty, nothing is stored or
					// sent.
					if (TextUtils.isEmpty(connector.getMsisdn()) || TextUtils.isEmpty(connector.getPin())) {
						Logger.warn(TAG, "Msisdn or Pin may not be NULL");
						connector.setResult(ExternalConnector.RESULT_FAILED);
					} else {
						// The MSISDN is stored as "uid" before the request is sent, so it stays
						// stored even if the request then throws.
						de.norlalin.htd.android.lib.database.RegionDatabase.getInstance(appContext).setValue("uid", connector.getMsisdn());
						RequestTask task = new RequestTask(null, null,
								"generic.FreischaltenProzess");
						task.execute(new String[] { null, "nutzerFreischalten", connector.getPin() });
						// Waits for the unlock request to finish. Its response is not inspected
						// here; only an exception turns the result into FAILED.
						task.get();
						connector.setResult(ExternalConnector.RESULT_OK);
					}
				} catch (Exception ex) {
					Logger.error(TAG, "Unexpected error: ", ex);
					connector.setResult(ExternalConnector.RESULT_FAILED);
				}
				break;
			default:
				// Any other code fails, including those that only createFragment handles.
				connector.setResult(ExternalConnector.RESULT_FAILED);
				break;
		}

		return response;
	}
    public static boolean isStarted() {
        return started;
    }

}
