/*
 * Lets a DialogResultListener implement only onUpdateFinished by giving onDataAvailable an empty
 * default.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Older name of DialogResultListener; implementers may override only onUpdateFinished.
 */
public interface DataListener extends DialogResultListener {

	@Override
	default void onDataAvailable(String processName) {
	}
}
