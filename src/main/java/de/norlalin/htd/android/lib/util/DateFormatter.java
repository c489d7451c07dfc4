package de.norlalin.htd.android.lib.util;

/** Same utility as DateUtils (its statics are inherited). */
public class DateFormatter extends DateUtils {
}
