/*
 * Names the occasion of a tariff update; it is passed back to UpdateListener.
 */
package de.norlalin.htd.android.lib.update;

/**
 * Occasion of a tariff update.
 */
public enum UpdateEvent {
	APP_START, REGION_CHANGED, FROM_BACKGROUND
}
