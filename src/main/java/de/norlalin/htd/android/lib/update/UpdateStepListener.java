package de.norlalin.htd.android.lib.update;

/**
 * Told when an update step (UpdateManager, TarifUpdateManager) is done.
 */
public interface UpdateStepListener {

	/** done without a message */
	void onComplete();

	/** done with a message (ErrorStore.getLastMessage(): the update failed or has a notice) */
	void onMessage(String message);
}
