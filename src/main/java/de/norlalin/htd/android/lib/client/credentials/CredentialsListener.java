package de.norlalin.htd.android.lib.client.credentials;

/**
 * Results of {@link DeviceCredentials}.
 */
public interface CredentialsListener {

	/** The user cancelled. */
	void onCredentialsCancelled();

	/**
	 * The device is known; paymentMethod is the payment method of its registered number, e.g.
	 * BEZ_MNO_BILLING or LOGPAY_CREDIT_CARD_DIRECT.
	 */
	void onCredentialsOk(String paymentMethod);

	/** The credentials could not be established; errorCode is the text to show. */
	void onCredentialsError(String errorCode);

	/** The purchase may go ahead. */
	void onPurchaseRequested();
}
