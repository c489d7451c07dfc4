/*
 * Keeps the tariff data of the active KVP current through a chain of server requests. The answer
 * to checkTarifVersion compares the catalog's tariff version with the stored one; if they differ,
 * it disables the KVP in the region database and calls startDownload. startDownload sends the
 * tariff download, and each later step is sent from onDataAvailable when the previous download
 * answers, counted down in pendingSteps. The KVP and package ids come from the static
 * ActiveKvpHolder, so they must be set before these calls. When the chain ends, the step listener
 * gets onMessage or onComplete and the update listeners get the event.
 */
package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * @brief check for currently available updates and update tarif if
 *        available
 */

public class TarifUpdateManager implements DialogResultListener {
	private String logTag = "TarifUpdateManager"; // Tag fuer Logger
	private UpdateEvent event; // Ereignis, das zum Aktualisieren fuehrt

	/**
	 * Notified only once the download chain ends, with the event set by setEvent.
	 */
	private List listeners = new ArrayList();

	private Context context = null;

	private static TarifUpdateManager instance = null;
	private Display display = null;
	/**
	 * Passed through to every request the manager sends.
	 */
	private boolean showProgress = false;
	/**
	 * Receives the end result through informListener; when null, nothing is reported there.
	 */
	private UpdateStepListener informer = null;
	/**
	 * Countdown of the download chain; see startDownload and onDataAvailable.
	 */
	private int pendingSteps = 0;
	/**
	 * Passed as the last argument of each download step; the version check always passes true.
	 */
	private boolean retryOnError = false;

	/**
	 * @brief supplied Constructor
	 * 
	 *        ueber Display und Update Listener, supplied Constructor
	 * @param ctx
	 * @param d
	 * @param ul
	 * @param showProgress
	 * @param retryOnError
	 */
	public TarifUpdateManager(Context ctx, Display d, UpdateStepListener ul,
			boolean showProgress, boolean retryOnError) {
		this.context = ctx;
		this.display = d;
		this.informer = ul;
		this.showProgress = showProgress;
		this.retryOnError = retryOnError;
	}

	/**
	 * 
	 * 
	 * 
	 * testet ob TarifVersion neue Version verfuegbar ist
	 * 
	 * 
	 * 
	 */
	public void checkTarifVersion() {
		// Content for kvpId 7 is <getVersion kvpId="7"/>; the answer is handled in onDataAvailable
		// under generic.TarifVersionProzess.
		String content = "<getVersion kvpId=\"" + ActiveKvpHolder.kvpId + "\"/>";
		RequestHelper.sendRequest(this, context, "generic.TarifVersionProzess",
				content, null, null, null, showProgress, false, true, true);
	}

	/**
	 * @param l
	 */
	public void addListener(UpdateListener l) {
		// Duplicates are kept, so a listener added twice is told twice.
		listeners.add(l);
	}

	/**
	 * 
	 * 
	 * 
	 * implements DialogResultListener
	 * 
	 * 
	 * 
	 */
	@Override
	public void onDataAvailable(String processName) {

		if (processName.compareTo("generic.TarifVersionProzess") == 0) {
			SharedPreferences pp = PreferenceStore.getPreferences();

			// An unset stored version reads as empty, so any non-empty catalog version triggers a
			// download.
			String currVer = pp.getString("ACTIVE_TM_VERSION", "");
			String neuVer = MessageCatalog.getInstance(context).getTarifVersion();
			Logger.info(logTag, "currVer (Server):" + currVer);
			Logger.info(logTag, "currVer (App):" + MessageCatalog.getInstance(context).getTarifVersion());
			if (neuVer.compareTo(currVer) != 0)
			{
				RegionDatabase db = RegionDatabase.getInstance(context);
				int activeKvpID = pp.getInt("ACTIVE_KVP", -1);
				db.setKvpEnabled(activeKvpID, false);

				startDownload(ActiveKvpHolder.kvpId);
			} else {
				Logger.info(logTag, "dont update...");
				// No download here: the step listener is told at once, but the update listeners
				// are not called on this path.
				informListener();
			}
		} else if (processName.compareTo("generic.DownloadProzess") == 0) {
			// jeder abgeschlossene Download startet den naechsten Schritt
			pendingSteps--;
			// Trace with five steps: the tariff answer leaves 4 and sends style info, then 3 sends
			// the template, 2 the logo and 1 the file list. The last answer leaves 0 and ends the
			// chain. With four steps the style info case is skipped, since the first answer
			// already leaves 3.
			switch (pendingSteps) {
			case 1:
				downloadFileList(ActiveKvpHolder.kvpId, showProgress);
				break;
			case 2:
				downloadLogo(display, ActiveKvpHolder.kvpId, showProgress);
				break;
			case 3:
				downloadTemplate(display, ActiveKvpHolder.kvpId, showProgress);
				break;
			case 4:
				downloadStyleInfo(ActiveKvpHolder.kvpId, showProgress);
				break;
			// Reached at 0, and also for any count outside 1 to 4, such as -1 when a download
			// answer arrives while no chain is running.
			default:
				informListener();
				for (Iterator it = listeners.iterator(); it.hasNext();) {
					UpdateListener l = (UpdateListener) it.next();
					l.onUpdateEvent(event);
				}
			}
		}
	}

	/**
	 * 
	 * 
	 * 
	 * Tarifdaten / Styleinfos downloaden
	 * 
	 * 
	 * 
	 */
	public void startDownload(int organizationId) {

		Logger.info(logTag, "download new...");

		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Five steps only when the manifest meta-data "downloadStyling" is true; a missing
			// package or meta-data falls back to four.
			if (applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("downloadStyling")) {
				pendingSteps = 5;
			} else {
				pendingSteps = 4;
			}
		} catch (PackageManager.NameNotFoundException e) {
			pendingSteps = 4;

		}

		// Only the first request is sent here; the others follow from onDataAvailable.
		downloadTarif(organizationId, ActiveKvpHolder.pvId, showProgress);

		Vector tariffs = new Vector();
		RegionDatabase db = RegionDatabase.getInstance(context);
		db.loadTariffs(organizationId, tariffs);

	}

	/**
	 * 
	 * 
	 * 
	 * downloadTarif
	 * 
	 * 
	 * 
	 */
	private void downloadTarif(int organizationId, int packOrgId,
			boolean showProgress) {

		String content = "<downloadTarife kvpId=\""
				+ organizationId
				+ "\" ipsConnectionId=\"\" ";
		// pvId is added only for a non-zero package id. Example: kvp 7 with package 0 gives
		// <downloadTarife kvpId="7" ipsConnectionId="" />; package 3 gives the same element ending
		// in pvId="3"/>.
		if (packOrgId != 0)
			content += "pvId=\"" + packOrgId + "\"";
		content += "/>";

		RequestHelper.sendRequest(this, context, "generic.DownloadProzess",
				content, null, null, null, showProgress, false, true,
				retryOnError);
	}

	/**
	 * 
	 * 
	 * 
	 * Template downloaden
	 * 
	 * 
	 * 
	 */
	private void downloadTemplate(Display d, int orgID, boolean showProgress) {

		// The display must be non-null here; its current pixel size goes into the request with a
		// fixed color value of 32.
		String content = "<downloadTemplate width=\"" + d.getWidth()
				+ "\" height=\"" + d.getHeight() + "\" color=\"32\" kvpId=\""
				+ orgID + "\"/>";
		RequestHelper.sendRequest(this, context, "generic.DownloadProzess",
				content, null, null, null, showProgress, false, true,
				retryOnError);
	}

	/**
	 * 
	 * 
	 * 
	 * Style Info downloaden
	 * 
	 * 
	 * 
	 */
	public void downloadStyleInfo(int organizationId, boolean showProgress) {

		// With no active KVP (-1) nothing is sent, so no further download answer arrives and the
		// chain stops at this step after reporting to the step listener.
		if (organizationId != -1) {
			String content = "<downloadStyleInfo kvpId=\"" + organizationId
					+ "\" orgId=\"" + organizationId + "\"/>";
			RequestHelper.sendRequest(this, context, "generic.DownloadProzess",
					content, null, null, null, showProgress, false, true,
					retryOnError);
		} else {
			Logger.info(logTag, "dont update / kein Tarif aktiv");
			informListener();
		}
	}

	/**
	 * 
	 * 
	 * 
	 * downloadTariffFileList Request
	 * 
	 * 
	 * 
	 */
	private void downloadFileList(int organizationId, boolean showProgress) {

		String content = "<downloadFileList kvpId=\"" + organizationId
				+ "\" fileType=\"*\"/>";
		RequestHelper.sendRequest(this, context, "generic.DownloadProzess",
				content, null, null, null, showProgress, false, true,
				retryOnError);
	}

	private void downloadLogo(Display d, int orgID, boolean showProgress) {

		int width = 0;
		int height = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		// Logo size follows screen density at a fixed 15:4 ratio: low 90x24, medium 120x32, high
		// 180x48, and extra-high or any other density 240x64.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			width = 120;
			height = 32;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			width = 180;
			height = 48;
			break;
		case DisplayMetrics.DENSITY_LOW:
			width = 90;
			height = 24;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			width = 240;
			height = 64;
			break;
		default:
			width = 240;
			height = 64;
			break;
		}
		
		String content = "<downloadLogo width=\"" + width + "\" height=\""
				+ height + "\" color=\"32\" kvpId=\"" + orgID + "\"/>";
		RequestHelper.sendRequest(this, context, "generic.DownloadProzess",
				content, null, null, null, showProgress, false, true,
				retryOnError);
	}

	/**
	 * 
	 * 
	 * 
	 * informListener
	 * 
	 * 
	 * 
	 */
	private void informListener() {
		Logger.info(logTag, "informListener()");
		// A non-empty last message from ErrorStore is reported instead of completion; with no
		// informer, nothing happens.
		if (this.informer != null) {
			String lastMessage = ErrorStore.getLastMessage();
			if (lastMessage != null && lastMessage.length() != 0) {
				this.informer.onMessage(lastMessage);
			} else {
				this.informer.onComplete();
			}
		}
	}

	public void setEvent(UpdateEvent ue) {
		// Must be set before the chain ends, since the final step hands this event to every update
		// listener; if it is unset, they get null.
		this.event = ue;
	}
}
