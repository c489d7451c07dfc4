/*
 * Sends all locally stored favourites to the server and wraps the outcome in a new
 * ExternalConnector for the calling app. The database read, the envelope building and the POST all
 * run in doInBackground, and every failure path returns the same failed connector. The caller's
 * connector only supplies the start function.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Vector;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.RequestTask;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.XmlUtils;

/**
 * Synchronises the favourites for a calling app (start function 60, and 50 through
 * SyncExternalTask): sends the stored favourites as "generic.SyncFavoritenProzess" and returns a
 * connector with the result (1 = ok, 2 = failed) and the favourites of the answer.
 * The request runs inside doInBackground (callers wait with get()).
 */
public class SyncTask extends AsyncTask<Void, Void, ExternalConnector> {

	public static final String PROCESS = "generic.SyncFavoritenProzess";

	private final Context context;
	private final ExternalConnector connector;

	public SyncTask(Context p_Context, ExternalConnector p_Connector) {
		// Keeps the application context, so the task does not hold on to an activity while it
		// runs.
		context = p_Context.getApplicationContext();
		connector = p_Connector;
	}

	@Override
	protected ExternalConnector doInBackground(Void... p_Params) {
		// The result starts as failed and the start function is copied (0 without a connector), so
		// every exit below returns a complete connector.
		ExternalConnector l_Result = new ExternalConnector();
		l_Result.setStartFunction(connector == null ? 0 : connector.getStartFunction());
		l_Result.setResult(ExternalConnector.RESULT_FAILED);
		try {
			StringBuilder l_Content = new StringBuilder("<favoriten>");
			Vector<Favorite> l_Favorites = RegionDatabase.getInstance(context).getFavorites();
			for (Favorite f : l_Favorites) {
				// Only the title is escaped; id and kvp are written as they are.
				l_Content.append("<favorit id=\"").append(f.getId()).append("\" kvp=\"").append(f.getKvp())
						.append("\">").append(StringUtils.escapeXml(f.getTitle())).append("</favorit>");
			}
			l_Content.append("</favoriten>");
			String l_Body = RequestHelper.buildEnvelope(PROCESS, "syncFavoriten", l_Content.toString(),
					RequestTask.storedUid(context), ParamBuilder.getSessionId(context), ActiveKvpHolder.kvpId);
			// Always posts to ApiConfig's base URL; no override is consulted here.
			ErrorStore.Result l_Answer = ErrorStore.parse(PROCESS, null, RequestTask.post(ApiConfig.getBaseUrl(), l_Body));
			// Only an empty error marks success. A missing favoriten element is stored as "".
			if (l_Answer.getError().length() == 0) {
				String l_Favoriten = XmlUtils.findText(l_Answer.getRoot(), "favoriten");
				l_Result.setFavoriten(l_Favoriten == null ? "" : l_Favoriten);
				l_Result.setResult(ExternalConnector.RESULT_OK);
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so the caller still receives the failed
			// connector.
			Logger.error("SyncTask", "sync failed", e);
		}
		return l_Result;
	}
}
