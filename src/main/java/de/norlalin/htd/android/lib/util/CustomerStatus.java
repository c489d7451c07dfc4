package de.norlalin.htd.android.lib.util;

/**
 * Registration state of the user at the payment provider (answer of
 * "web.CheckCustomerRegisteredProcess"). IS_MNO: registered for mobile (phone bill) payment only.
 */
public enum CustomerStatus {
	/**
	 * The four possible registration states, with UNKNOWN for a state that has not been found out.
	 */
	REGISTERED, NOT_REGISTERED, IS_MNO, UNKNOWN
}
