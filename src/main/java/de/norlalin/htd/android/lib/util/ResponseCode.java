/*
 * Holds the result code strings OK and NEW as shared constants in a class that cannot be
 * instantiated.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Result codes of ErrorStore.getResultCode(); ErrorStore returns these very instances (interned).
 */
public final class ResponseCode {

	public static final String OK = "OK";
	public static final String NEW = "NEW";

	private ResponseCode() {
	}
}
