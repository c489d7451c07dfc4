/*
 * Switches the app to an organisation: it records the organisation as active in ActiveKvpHolder,
 * the preferences and RegionDatabase, and then either activates the stored tariff data at once or
 * starts a TarifUpdateManager download with itself as the callback. When the download completes
 * and when it reports a message, the region is activated with whatever the database then holds,
 * and the listener is told.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;

import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.dbobj.Region;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateStepListener;

/**
 * Makes an organisation (kvp) the active one: stored tariff data are used at once, otherwise
 * the tariff is downloaded first. Then the listener (nullable) gets onUpdateFinished().
 */
public class KvpLoader implements UpdateStepListener {

	private static final String TAG = "KvpLoader";

	private final Activity activity;
	private final Context context;
	private final DialogResultListener listener;
	/**
	 * Kept for the download callbacks, which arrive after load has returned.
	 */
	private int kvp;

	public KvpLoader(Activity p_Activity, Context p_Context, DialogResultListener p_Listener) {
		activity = p_Activity;
		// With no context given, the activity serves as the context.
		context = p_Context != null ? p_Context : p_Activity;
		listener = p_Listener;
	}

	public void load(int p_Kvp) {
		kvp = p_Kvp;
		Logger.debug(TAG, "load(" + p_Kvp + ")");
		// Zero or negative ids change nothing, but the listener is still told.
		if (p_Kvp <= 0) {
			finished();
			return;
		}
		ActiveKvpHolder.kvpId = p_Kvp;
		PreferenceStore.saveActiveRegion(context, p_Kvp);
		RegionDatabase l_Db = RegionDatabase.getInstance(context);
		l_Db.selectKvp(p_Kvp);
		Region l_Region = l_Db.getRegion(p_Kvp);
		// Without an activity no download can be started, so the region is activated even when it
		// has no tariff data.
		if (l_Region.getTariffData() != null || activity == null) {
			activate(l_Region);
			finished();
		} else {
			TarifUpdateManager l_Tm = new TarifUpdateManager(activity,
					activity.getWindowManager().getDefaultDisplay(), this, true, true);
			l_Tm.startDownload(p_Kvp);
		}
	}

	private void activate(Region p_Region) {
		FragmentRouter.setDataManager(MessageCatalog.create(context, true));
		FragmentRouter.setRegionData(p_Region.getRegionData());
	}

	private void finished() {
		if (listener != null) {
			listener.onUpdateFinished();
		}
	}

	@Override
	public void onComplete() {
		activate(RegionDatabase.getInstance(context).getRegion(kvp));
		finished();
	}

	@Override
	public void onMessage(String p_Message) {
		Logger.warn(TAG, "kvp " + kvp + ": " + p_Message);
		// A failed download still activates the region with whatever data it has stored.
		activate(RegionDatabase.getInstance(context).getRegion(kvp));
		finished();
	}
}
