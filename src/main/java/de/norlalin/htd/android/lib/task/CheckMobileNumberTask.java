package de.norlalin.htd.android.lib.task;

/**
 * Asks the server whether a mobile number belongs to a customer. Unknown number:
 * {@link TaskListener#onTaskFinished()}; known number: {@link TaskListener#onTaskError(String)}
 * with the code of its payment method (e.g. LOGPAY_CREDIT_CARD_DIRECT); technical failure:
 * {@link TaskListener#showError(String)}.
 */
public class CheckMobileNumberTask {

	private final TaskListener listener;
	private final String mobileNumber;
	private final Object extra;

	public CheckMobileNumberTask(TaskListener listener, String mobileNumber, Object extra) {
		this.listener = listener;
		this.mobileNumber = mobileNumber;
		this.extra = extra;
	}

	public void execute() {
		throw new UnsupportedOperationException("not yet: J20");
	}
}
