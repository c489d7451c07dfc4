package de.norlalin.htd.android.lib.task;

/**
 * Result of a background task such as {@link CheckMobileNumberTask}.
 */
public interface TaskListener {

	/** The task finished with a positive result. */
	void onTaskFinished();

	/** The task finished with a negative result; message says which (e.g. a payment method code). */
	void onTaskError(String message);

	/** The task failed technically; message is the error text to show. */
	void showError(String message);
}
