/*
 * Runs one server call as an AsyncTask. onPreExecute picks the target URL on the main thread.
 * doInBackground fills in a missing user id and credential, builds the envelope, posts it once or
 * twice and parses the answer into m_Result. onPostExecute applies that result to ErrorStore and
 * HsmManager, closes the dialog and then calls the listener. Because the result is carried in a
 * field between the two threads, each instance serves exactly one execute call, as AsyncTask
 * demands anyway.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.hsm.HsmManager;

/**
 * Sends one process to the server (envelope: RequestHelper.buildEnvelope) and hands the answer to
 * ErrorStore; then calls the listener with the process name on the main thread, also after an error.
 * execute(content, mode, credential[, user id]).
 */
public class RequestTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "RequestTask";
	/**
	 * Timeouts are in milliseconds: one try can take up to 30 s to connect plus 45 s to read, so
	 * 75 s, and two tries up to 150 s.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 45000;

	private final DialogResultListener m_Listener;
	private final Dialog m_Dialog;
	private final String m_ProcessName;
	private String m_UserId;
	/**
	 * RequestHelper turns this off for processes that need no login.
	 */
	private boolean m_SendStoredCredential = true;
	private boolean m_RetryOnError;
	/** the answer, parsed in the background; handed to ErrorStore on the main thread */
	private ErrorStore.Result m_Result;
	/** the region's server (MessageCatalog.getTargetUrlOverride), else ApiConfig's base URL */
	private String m_Url;
	/** the answer goes to ErrorStore.getFoundOrganisations (organisation search) */
	protected boolean m_SearchResult;

	public RequestTask(DialogResultListener p_Listener, Dialog p_Dialog, String p_ProcessName) {
		m_Listener = p_Listener;
		m_Dialog = p_Dialog;
		m_ProcessName = p_ProcessName;
	}

	public void setUserId(String p_UserId) {
		m_UserId = p_UserId;
	}

	public void setSendStoredCredential(boolean p_Send) {
		m_SendStoredCredential = p_Send;
	}

	public void setRetryOnError(boolean p_Retry) {
		m_RetryOnError = p_Retry;
	}

	/**
	 * @return the request body for the content the caller passed
	 */
	protected String getContent(String p_Content) {
		return p_Content;
	}

	@Override
	protected void onPreExecute() {
		MessageCatalog l_Catalog = MessageCatalog.getInstance();
		String l_Override = l_Catalog == null ? null : l_Catalog.getTargetUrlOverride();
		// An empty override counts as none, so the base URL is used.
		m_Url = l_Override != null && l_Override.length() > 0 ? l_Override : ApiConfig.getBaseUrl();
	}

	@Override
	protected String doInBackground(String... p_Params) {
		// Subclasses can override getContent to reshape the body before it goes into the envelope.
		String l_Content = getContent(p_Params.length > 0 ? p_Params[0] : null);
		String l_Mode = p_Params.length > 1 ? p_Params[1] : null;
		String l_Pin = p_Params.length > 2 ? p_Params[2] : null;
		// A fourth execute parameter takes precedence over setUserId's value, and storedUid is the
		// last fallback.
		String l_Uid = p_Params.length > 3 && p_Params[3] != null ? p_Params[3] : m_UserId;
		Context l_Ctx = AppInitializer.getAppContext();
		if (l_Uid == null) {
			l_Uid = storedUid(l_Ctx);
		}
		// Only a null credential is replaced; an empty string from the caller is sent as it is.
		if (l_Pin == null && m_SendStoredCredential && l_Ctx != null) {
			l_Pin = ParamBuilder.getSessionId(l_Ctx);
		}
		String l_Body = RequestHelper.buildEnvelope(m_ProcessName, l_Mode, l_Content, l_Uid, l_Pin,
				ActiveKvpHolder.kvpId);
		String l_Answer = null;
		String l_Error = null;
		// With retry there are two tries; the loop stops at the first answer, and after repeated
		// failures the last error message is kept.
		int l_Tries = m_RetryOnError ? 2 : 1;
		for (int i = 0; i < l_Tries && l_Answer == null; i++) {
			try {
				l_Answer = post(m_Url == null ? ApiConfig.getBaseUrl() : m_Url, l_Body);
			} catch (Exception e) {
				Logger.warn(TAG, m_ProcessName + ": " + e);
				// Falls back to toString, so an exception without a message still yields failure
				// text.
				l_Error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
		}
		if (l_Answer == null) {
			// A failed call still produces a result, so ErrorStore learns of network errors and
			// the listener is still called.
			m_Result = ErrorStore.Result.failed(m_ProcessName, l_Error);
		} else {
			m_Result = ErrorStore.parse(m_ProcessName, l_Mode, l_Answer);
		}
		return l_Answer;
	}

	/**
	 * Takes the "uid" value from RegionDatabase, falls back to the registered phone number
	 * REG_MOB, and returns "" when both fail; it never returns null.
	 */
	public static String storedUid(Context p_Ctx) {
		String l_Uid = null;
		try {
			if (p_Ctx != null) {
				l_Uid = RegionDatabase.getInstance(p_Ctx).getValue("uid");
			}
		} catch (RuntimeException e) {
			Logger.warn(TAG, "uid: " + e);
		}
		if (l_Uid == null || l_Uid.length() == 0) {
			try {
				l_Uid = PreferenceStore.getPreferences().getString("REG_MOB", "");
			} catch (RuntimeException e) {
				l_Uid = "";
			}
		}
		return l_Uid;
	}

	/**
	 * POSTs the body and returns the answer text.
	 */
	public static String post(String p_Url, String p_Body) throws IOException {
		HttpURLConnection l_Con = (HttpURLConnection) new URL(p_Url).openConnection();
		try {
			l_Con.setConnectTimeout(CONNECT_TIMEOUT);
			l_Con.setReadTimeout(READ_TIMEOUT);
			l_Con.setDoOutput(true);
			l_Con.setRequestMethod("POST");
			l_Con.setRequestProperty("Content-Type", RequestHelper.CONTENT_TYPE);
			byte[] l_Bytes = p_Body.getBytes("UTF-8");
			// A fixed-length mode sends a Content-Length header and streams the body without
			// buffering it in the connection.
			l_Con.setFixedLengthStreamingMode(l_Bytes.length);
			OutputStream l_Out = l_Con.getOutputStream();
			l_Out.write(l_Bytes);
			l_Out.close();
			int l_Status = l_Con.getResponseCode();
			// Any status of 300 or above, redirects included, is thrown like a network error, so
			// it can trigger the retry.
			if (l_Status >= 300) {
				throw new IOException("HTTP " + l_Status);
			}
			InputStream l_In = l_Con.getInputStream();
			ByteArrayOutputStream l_Buf = new ByteArrayOutputStream();
			byte[] l_Chunk = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which stops the loop.
			while ((n = l_In.read(l_Chunk)) > 0) {
				l_Buf.write(l_Chunk, 0, n);
			}
			l_In.close();
			// The answer is decoded as UTF-8 whatever charset the server declares.
			return new String(l_Buf.toByteArray(), "UTF-8");
		} finally {
			// disconnect runs on success and after exceptions alike.
			l_Con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String p_Answer) {
		// The result is applied before the listener runs, so the listener reads fresh ErrorStore
		// data.
		if (m_Result != null) {
			if (m_SearchResult) {
				ErrorStore.applySearch(m_Result);
			} else {
				ErrorStore.apply(m_Result);
			}
			// HsmManager sees every result, search results and failed calls included.
			HsmManager.apply(m_Result);
		}
		try {
			// A failing dismiss is only logged, so the listener is still called.
			if (m_Dialog != null && m_Dialog.isShowing()) {
				m_Dialog.dismiss();
			}
		} catch (RuntimeException e) {
			Logger.warn(TAG, "dismiss: " + e);
		}
		if (m_Listener != null) {
			m_Listener.onDataAvailable(m_ProcessName);
		}
	}
}
