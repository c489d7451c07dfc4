/*
 * Entry point for server calls. sendRequest optionally shows a working dialog and starts a
 * RequestTask set up with the user id, the credential rule and the retry flag, passing content,
 * mode and credential as execute parameters. The task later builds the body with buildEnvelope,
 * posts it, stores the answer and calls the listener.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Starts the server processes of the library and defines the request envelope, the one the
 * server (and its stand-in) reads:
 * <pre>
 * POST {region override URL (MessageCatalog.getTargetUrlOverride) or ApiConfig.getBaseUrl()}   Content-Type: text/xml; charset=UTF-8
 * &lt;htdRequest process="P" mode="M" uid="U" pin="C" kvp="K" lang="de"&gt;CONTENT&lt;/htdRequest&gt;
 * </pre>
 * CONTENT goes in as the caller wrote it (an XML fragment or plain text). The answer is
 * {@code <htdResponse process="P" resultCode="..." error="..." message="...">PAYLOAD</htdResponse>}
 * (see ErrorStore for the payload elements).
 */
public final class RequestHelper {

	/**
	 * RequestTask.post sends this as the Content-Type header and encodes the body as UTF-8 to
	 * match it.
	 */
	public static final String CONTENT_TYPE = "text/xml; charset=UTF-8";

	private RequestHelper() {
	}

	/**
	 * Sends a process. The answer is put into ErrorStore and the listener (nullable) is called with
	 * the process name, also after a network error.
	 *
	 * @param p_Pin credential for this call; null = the stored one (unless p_NoLogin)
	 * @param p_UserId user id for this call; null = the stored one
	 * @param p_ShowProgress show the working dialog (only when p_Context is an Activity)
	 * @param p_NoLogin a process that needs no login: the stored credential is not sent
	 * @param p_Async unused, requests always run in the background
	 * @param p_RetryOnError send once more after a network error
	 */
	public static void sendRequest(DialogResultListener p_Listener, Context p_Context, String p_Process,
			String p_Content, String p_Mode, String p_Pin, String p_UserId, boolean p_ShowProgress,
			boolean p_NoLogin, boolean p_Async, boolean p_RetryOnError) {
		Dialog l_Dialog = null;
		// The dialog is shown only for an Activity that is not finishing; otherwise the request
		// runs without one and the task skips the dismiss.
		if (p_ShowProgress && p_Context instanceof Activity && !((Activity) p_Context).isFinishing()) {
			l_Dialog = AppDialog.showWorkingDialog(p_Context);
		}
		// The process name travels with the task into the envelope, the parsed result and the
		// listener call.
		RequestTask l_Task = new RequestTask(p_Listener, l_Dialog, p_Process);
		l_Task.setUserId(p_UserId);
		// p_NoLogin only turns off the fallback to the stored credential; a credential passed
		// explicitly is still sent.
		l_Task.setSendStoredCredential(!p_NoLogin);
		l_Task.setRetryOnError(p_RetryOnError);
		// RequestTask.doInBackground reads content, mode and credential by index in this order;
		// the user id goes in through setUserId instead.
		l_Task.execute(new String[] { p_Content, p_Mode, p_Pin });
	}

	/**
	 * Builds the request envelope (see the class comment).
	 */
	public static String buildEnvelope(String p_Process, String p_Mode, String p_Content, String p_Uid,
			String p_Pin, int p_Kvp) {
		StringBuilder l_Sb = new StringBuilder(256);
		// Attribute values pass through escapeXml, while the content further down is inserted as
		// given.
		l_Sb.append("<htdRequest process=\"").append(StringUtils.escapeXml(p_Process)).append('"');
		l_Sb.append(" mode=\"").append(StringUtils.escapeXml(p_Mode)).append('"');
		l_Sb.append(" uid=\"").append(StringUtils.escapeXml(p_Uid)).append('"');
		l_Sb.append(" pin=\"").append(StringUtils.escapeXml(p_Pin)).append('"');
		// kvp is an int and needs no escaping.
		l_Sb.append(" kvp=\"").append(p_Kvp).append('"');
		l_Sb.append(" lang=\"de\">");
		// The caller must escape its own content, for example with PreferenceStore.buildTag; null
		// content gives an empty element, as in buildEnvelope("a.B", "1", null, "u", "c", 7)
		// giving <htdRequest process="a.B" mode="1" uid="u" pin="c" kvp="7"
		// lang="de"></htdRequest>.
		if (p_Content != null) {
			l_Sb.append(p_Content);
		}
		l_Sb.append("</htdRequest>");
		return l_Sb.toString();
	}
}
