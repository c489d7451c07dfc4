/*
 * Mutable request whose three public int fields are set by the caller and rendered by toXml as the
 * content of "web.RegisterProzess".
 */
package de.norlalin.htd.android.lib.util;

/**
 * Content of "web.RegisterProzess": organisation, registration mode and the number of credit
 * (bonus) checks. The answer carries the country list and the control media.
 */
public class RegisterInitRequest {

	public int kvpId;
	public int mode;
	public int creditCheckCount;

	public RegisterInitRequest() {
	}

	/**
	 * @param encode unused: all values are numbers
	 */
	public String toXml(boolean encode) {
		// No escaping is needed because all values are ints; kvpId 5, mode 1 and count 0 give
		// <registerInit><kvpId>5</kvpId><mode>1</mode><creditCheckCount>0</creditCheckCount></registerInit>.
		return "<registerInit><kvpId>" + kvpId + "</kvpId><mode>" + mode + "</mode><creditCheckCount>"
				+ creditCheckCount + "</creditCheckCount></registerInit>";
	}
}
