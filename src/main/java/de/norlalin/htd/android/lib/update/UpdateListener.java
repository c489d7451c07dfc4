/*
 * Callback for a finished tariff update, carrying the UpdateEvent it ran for.
 */
package de.norlalin.htd.android.lib.update;

/**
 * Told when a tariff update (TarifUpdateManager) has finished, with the occasion it ran for.
 */
public interface UpdateListener {

	void onUpdateEvent(UpdateEvent event);
}
