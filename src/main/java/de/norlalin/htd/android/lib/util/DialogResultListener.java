package de.norlalin.htd.android.lib.util;

/**
 * Result of a request (RequestTask): called on the main thread once ErrorStore holds the answer,
 * also after a network error (then ErrorStore holds the error text).
 */
public interface DialogResultListener {

	/**
	 * @param processName the name of the process whose answer is now in ErrorStore
	 */
	void onDataAvailable(String processName);

	/**
	 * Called by KvpLoader once the organisation switch is done.
	 */
	default void onUpdateFinished() {
	}
}
