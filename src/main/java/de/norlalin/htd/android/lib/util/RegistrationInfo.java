package de.norlalin.htd.android.lib.util;

/**
 * The same request as {@link RegisterInitRequest}, under the name the control medium screen uses.
 */
public class RegistrationInfo extends RegisterInitRequest {
}
