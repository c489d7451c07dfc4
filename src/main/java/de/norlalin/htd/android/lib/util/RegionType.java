/*
 * Three-state marker for whether the active region uses LogPay payment; UNKNOWN is the undecided
 * state.
 */
package de.norlalin.htd.android.lib.util;

/** Whether the active region uses the LogPay payment features. */
public enum RegionType {
	UNKNOWN, LOGPAY, NOTLOGPAY
}
