/*
 * Entry point for the app-start update and for several server requests tied to the registered
 * user. start records the active KVP and package ids in ActiveKvpHolder. It then runs a full
 * tariff download through TarifUpdateManager when the configured tariff structure version differs
 * from the saved one, and otherwise only a tariff version check. requestNews, syncTicketStore and
 * listOrganisations send their requests with this object as listener, and onDataAvailable reports
 * each result to the step callback. informListener turns ErrorStore's last message into onMessage
 * or, when there is none, onComplete.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ConfigFlags;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.KvpLoader;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.NetworkChecker;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegionItem;
import de.norlalin.htd.android.lib.util.RequestHelper;

import java.util.Vector;

/**
 * @brief hier gelangt man, wenn App startet bzw. Daten fuer Tarife aus dem Netz
 *        geholt werden sollen
 */
public class UpdateManager implements DialogResultListener {

	private Context context = null;
	private UpdateStepListener callback = null;
	private Display display = null;
	/**
	 * Holds the progress flag given to start; it is passed on as TarifUpdateManager's
	 * showProgress.
	 */
	private boolean forceUpdate = false;
	private int unusedCounter = 0;

	/**
	 * 
	 * 
	 * 
	 * supplied Constructor
	 * 
	 * 
	 * 
	 */
	public UpdateManager(Context ctx, UpdateStepListener cb) {
		this.context = ctx;
		this.callback = cb;
	}

	/**
	 * 
	 * 
	 * 
	 * Service Message-History zur Mobilnummer anfordern
	 * 
	 * 
	 * 
	 */
	public void requestNews(boolean showProgress)
	{
		SharedPreferences pp = PreferenceStore.getPreferences();

		String mobilnummer = pp.getString("REG_MOB", "");
		String uid = RegionDatabase.getInstance(context).getValue("uid");
		// Both a stored mobile number and a uid in the region database are required; otherwise no
		// request is sent and the callback is told right away.
		if (mobilnummer.length() > 0 && uid.length() > 0)
		{
			// The mobile number itself is the request content.
			RequestHelper.sendRequest(this, context, "web.ManageNewsProcess", mobilnummer, "alias", null, null, showProgress, false, true, true);
		} else {
			informListener();
		}
	}

	/**
	 * 
	 * 
	 * 
	 * Registrierte Tickets zur Mobilnummer anfordern
	 * 
	 * 
	 * 
	 */
	public void syncTicketStore(boolean showProgress)
	{
		SharedPreferences pp = PreferenceStore.getPreferences();

		String mobilnummer = pp.getString("REG_MOB", "");
		String uid = RegionDatabase.getInstance(context).getValue("uid");
		if (mobilnummer.length() > 0 && uid.length() > 0)
		{
			// Sends no content of its own; the result comes back to onDataAvailable and ends in
			// informListener.
			RequestHelper.sendRequest(this, context, "generic.SyncTicketStoreProzess", null, "syncStore", null, null, showProgress, false, true, true);
		} else
		{
			informListener();
		}
	}

	/**
	 * 
	 * 
	 * 
	 * Hauptmethode
	 * 
	 * 
	 * 
	 */
	public void start(Activity activity, Display d, int organisationKey, int packageKey, boolean showProgess)
	{
		this.display = d;
		this.forceUpdate = showProgess;

		// TarifUpdateManager reads these static ids for every request, so they must be set before
		// it starts.
		ActiveKvpHolder.kvpId = organisationKey;
		ActiveKvpHolder.pvId = packageKey;

		// Start Monitor fuer TarifUpdate -------------------------------------
		TarifUpdateManager tm = new TarifUpdateManager(activity, display,
				this.callback, this.forceUpdate, true);
		// This manager's step callback becomes tm's informer, so both the no-update path and the
		// end of a download report to it.
		tm.setEvent(UpdateEvent.APP_START);

		// A key of -1 falls back to the stored active KVP; only when neither is set, nothing is
		// downloaded and completion is reported.
		if (organisationKey == -1) {
			SharedPreferences pp = PreferenceStore.getPreferences();
			ActiveKvpHolder.kvpId = pp.getInt("ACTIVE_KVP", -1);
		}
		
		if (ActiveKvpHolder.kvpId != -1) {
			// A helper instance without a callback is used only for the structure check and the
			// cleanup.
			UpdateManager um = new UpdateManager(this.context, null);

			/**
			 * fuehrt zum kompletten Download, wenn Strukturversion neuer ist
			 * als in App gesaved
			 */
			if (um.needsTariffUpdate(this.context)) {
				// Order: the new structure version is stored, inactive regions are disabled and
				// the active KVP is reloaded, then the full download starts and tm reports its
				// end.
				um.saveTariffStructureVersion(this.context);
				um.clearInactiveTariffs(activity, this.context);
				tm.startDownload(ActiveKvpHolder.kvpId);
			} else {
				tm.checkTarifVersion(); // fuehrt in onDataAvailable zum kleinen
										// Update von Tarif + Styling
			}

		} else {
			Logger.info("UpdateManager", "dont update / kein Tarif aktiv");
			informListener();
		}
	}

	/**
	 * 
	 * 
	 * 
	 * listOrganisations
	 * 
	 * 
	 * 
	 */
	public void listOrganisations(boolean showProgress)
	{
		int lastActiveKvp = ActiveKvpHolder.kvpId;
		// Zero or negative counts as unset here, and the preference fallback defaults to 0 rather
		// than -1; the chosen KVP is selected in the database before the list is requested.
		if (lastActiveKvp <= 0)
		{
			SharedPreferences pp = PreferenceStore.getPreferences();
			lastActiveKvp = pp.getInt("ACTIVE_KVP", 0);
		}

		RegionDatabase db = RegionDatabase.getInstance(context);
		db.selectKvp(lastActiveKvp);

		RequestHelper.sendRequest(this, context, "generic.ListOrganisationProzess", null, "listOrganisations", null, null, showProgress, false, true, true);
	}

	/**
	 * 
	 * 
	 * 
	 * onDataAvailable
	 * 
	 * 
	 * 
	 */
	@Override
	public void onDataAvailable(String processName) {

		// Results of "generic.RegisterNotificationIdProzess" produce no callback. Every other
		// process, including news and ticket sync, ends in informListener.
		if (processName.compareTo("generic.ListOrganisationProzess") == 0) {
			// Eine Liste der Regionen wurde erfolgreich abgerufen

			if (ErrorStore.getOrganisations().size() == 0) {

				// The no-region dialog appears only while a network is available; the callback is
				// told in both cases.
				if (NetworkChecker.isNetworkAvailable(context))
				{
					AppDialog.showInfoDialog(context, R.string.noRegionFoundTitle, R.string.noRegionFound, 0,
							new NoRegionDialogListener(this), true);
				}
				informListener();

			} else {

				RegionDatabase db = RegionDatabase.getInstance(context);

				// Regions are stored before the callback runs, so its handler can already read
				// them from the database.
				db.storeRegions(ErrorStore.getOrganisations());

				informListener();
			}
		} else if (processName.equals("generic.RegisterNotificationIdProzess")) {

		} else {
			// Fehlermeldung
			// an den Anwender ausgeben
			informListener();
		}
	}

	private void informListener() {
		Logger.info("UpdateManager", "informListener()");
		if (callback != null) {
			String lastMessage = ErrorStore.getLastMessage();
			// A non-empty last message means onMessage, otherwise onComplete; without a callback,
			// nothing is reported.
			if (lastMessage != null && lastMessage.length() != 0) {
				this.callback.onMessage(lastMessage);
			} else {
				this.callback.onComplete();
			}
		}
	}

	public boolean needsTariffUpdate(Context context) {

		SharedPreferences pp = PreferenceStore.getPreferences();

		String currDownloadVersion = pp.getString("TARIF_STRUKTUR_VERSION", "");

		ConfigFlags configFlags = new ConfigFlags(context);
		// The result is true when nothing is stored yet or the stored value differs from the
		// config flag tmsv. Stored empty gives true; stored 3 with tmsv 3 gives false; stored 3
		// with tmsv 4 gives true.
		String currStructureVersion = configFlags.getValue("tmsv");

		// stored strukturversion ist zum ersten mal abgespeichert
		// oder grosser update sollte passieren
		if (currDownloadVersion.length() == 0
				|| currStructureVersion.compareTo(currDownloadVersion) != 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 
	 * 
	 * 
	 * saveTariffStructureVersion
	 * 
	 * 
	 * 
	 */
	public void saveTariffStructureVersion(Context context) {

		SharedPreferences pp = PreferenceStore.getPreferences();

		ConfigFlags configFlags = new ConfigFlags(context);
		String currStructureVersion = configFlags.getValue("tmsv");

		SharedPreferences.Editor ed = pp.edit();
		ed.putString("TARIF_STRUKTUR_VERSION", currStructureVersion);
		// commit writes synchronously, so a needsTariffUpdate call right afterwards already sees
		// the new value.
		ed.commit();
	}

	/**
	 * 
	 * 
	 * 
	 * clearInactiveTariffs in DB
	 * 
	 * 
	 * 
	 */
	public void clearInactiveTariffs(Activity activity, Context context)
	{
		SharedPreferences pp = PreferenceStore.getPreferences();
		// Without an active KVP, nothing is cleared or reloaded.
		int activeKvp =  pp.getInt("ACTIVE_KVP", -1);
		
		// pruefen, welcher Tarif aktuell/zuletzt aktiviert wurde
		if (activeKvp != -1)
		{
			// alle KVP durchwandern...
			Vector regs = RegionDatabase.getInstance(context).getRegionItems();
			
			Vector<RegionItem> reg_list_to_be_cleared = new Vector<RegionItem>();
			
			for (int j = 0; j < regs.size(); j++)
			{
				RegionItem currRegItem = (RegionItem)regs.get(j);
				// ... nicht aktive Regionen vormerken
				if (currRegItem.isInactive()) {
					reg_list_to_be_cleared.add(currRegItem);
				}
			}
			for (int j = 0; j < reg_list_to_be_cleared.size(); j++)
			{
				RegionItem currRegItem = reg_list_to_be_cleared.elementAt(j);
				RegionDatabase.getInstance(context).setKvpEnabled(currRegItem.getId(), false);
			}
			
			// After the cleanup, the active KVP is handed to KvpLoader.load.
			KvpLoader rl = new KvpLoader(activity, context, null);
			rl.load(activeKvp);
		}
	}
}
