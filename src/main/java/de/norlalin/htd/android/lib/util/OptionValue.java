/*
 * Immutable value for one catalogue entry: a numeric value, a title, a text and a date format
 * number. Null strings become "" and toString gives the title, so list adapters show the title.
 */
package de.norlalin.htd.android.lib.util;

/**
 * One value of the tariff catalogue (MessageCatalog): an option value, a filter value or a
 * ticket entry. text is the ticket's conditions URL for ticket entries.
 */
public class OptionValue {

	private final int value;
	private final String title;
	private final String text;
	private final int dateFormat;

	public OptionValue(int value, String title, String text, int dateFormat) {
		this.value = value;
		// Title and text are never null, so callers can use them without checks.
		this.title = title == null ? "" : title;
		this.text = text == null ? "" : text;
		this.dateFormat = dateFormat;
	}

	public int getValue() {
		return value;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	@Override
	public String toString() {
		return title;
	}
}
