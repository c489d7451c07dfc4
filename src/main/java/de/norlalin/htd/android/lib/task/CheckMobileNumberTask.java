/*
 * Runs the mobile-number check off the main thread and maps its answer onto the three TaskListener
 * callbacks. The target URL is fixed in onPreExecute on the main thread, the request is built and
 * posted in doInBackground, and onPostExecute decides between error, finished and the payment-type
 * callback. The field extra is stored by the constructor only.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.RequestTask;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.XmlUtils;

/**
 * Asks the server whether a mobile number belongs to a customer (process
 * "web.CheckMobileNumberProcess", {@code <mobilePhone>N</mobilePhone>}; a known number is answered
 * with {@code <paymentType>T</paymentType>}). Unknown number: {@link TaskListener#onTaskFinished()};
 * known number: {@link TaskListener#onTaskError(String)} with the code of its payment method (e.g.
 * LOGPAY_CREDIT_CARD_DIRECT); technical failure: {@link TaskListener#showError(String)}. The answer
 * does not go to ErrorStore.
 */
public class CheckMobileNumberTask extends AsyncTask<Void, Void, ErrorStore.Result> {

	/**
	 * The process name goes both into the envelope and to ErrorStore.parse.
	 */
	static final String PROCESS = "web.CheckMobileNumberProcess";

	private final TaskListener listener;
	private final String mobileNumber;
	private final Object extra;
	private String url;

	public CheckMobileNumberTask(TaskListener listener, String mobileNumber, Object extra) {
		this.listener = listener;
		this.mobileNumber = mobileNumber;
		this.extra = extra;
	}

	@Override
	protected void onPreExecute() {
		MessageCatalog catalog = MessageCatalog.getInstance();
		// A non-empty target URL override from the catalogue wins over ApiConfig's base URL;
		// without a catalogue the base URL is used.
		String override = catalog == null ? null : catalog.getTargetUrlOverride();
		url = StringUtils.isNotEmpty(override) ? override : ApiConfig.getBaseUrl();
	}

	@Override
	protected ErrorStore.Result doInBackground(Void... params) {
		// The number is XML-escaped inside the body and also passed unescaped as a further
		// envelope argument, together with the current kvpId.
		String body = RequestHelper.buildEnvelope(PROCESS, null,
				"<mobilePhone>" + StringUtils.escapeXml(mobileNumber) + "</mobilePhone>", mobileNumber, "", ActiveKvpHolder.kvpId);
		try {
			return ErrorStore.parse(PROCESS, null, RequestTask.post(url, body));
		} catch (Exception e) {
			// Any exception, including network failures, becomes a failed result carrying the
			// exception's message, so onPostExecute always gets a result.
			return ErrorStore.Result.failed(PROCESS, e.getMessage());
		}
	}

	@Override
	protected void onPostExecute(ErrorStore.Result result) {
		// A technical error is checked first; only an answer without an error is searched for
		// paymentType.
		if (StringUtils.isNotEmpty(result.getError())) {
			listener.showError(result.getError());
			return;
		}
		String paymentType = XmlUtils.findText(result.getRoot(), "paymentType");
		// No paymentType means the number is unknown. Any value is treated as a known customer and
		// passed on as the message.
		if (StringUtils.isEmpty(paymentType)) {
			listener.onTaskFinished();
		} else {
			listener.onTaskError(paymentType);
		}
	}
}
