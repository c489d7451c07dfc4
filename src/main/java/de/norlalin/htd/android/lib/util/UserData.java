/*
 * Holds a user's personal data, address and medium details. parse reads them from an XML answer,
 * and toXml writes them back as a sequence of elements; dates use the yyyy-MM-dd form in both
 * directions. clone copies deeply enough that editing the copy leaves the original unchanged.
 * equals and hashCode cover all nine fields, so a caller can tell whether an edited clone differs
 * from the loaded data.
 */
package de.norlalin.htd.android.lib.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Personal data of the user as answered by "generic.ChangeUserDataProcess" (mode getUserData) and
 * sent back by it (mode setUserData). Value equality over all fields, so an edited copy (clone)
 * can be compared with the loaded one.
 */
public class UserData implements Cloneable {

	/** Format of dates in the XML of this class. */
	static final String XML_DATE = "yyyy-MM-dd";

	private String firstName;
	private String lastName;
	private String salutation;
	private String email;
	private Date birthDate;
	/**
	 * Created with the object, so parse can write street, houseNumber, postCode, place and country
	 * into it without a null check; getAddress hands out this same instance.
	 */
	private Address address = new Address();
	private String mediumCode;
	private String mediumNumber;
	private Date mediumValidity;

	public UserData() {
	}

	/**
	 * Reads the fields from the element children of node (at any depth): name, surname,
	 * salutation, email, birthDate, street, houseNumber, postCode, place, country, mediumCode,
	 * mediumNumber, mediumValidity.
	 */
	public UserData(Node node) {
		parse(node);
	}

	/**
	 * Walks only the direct children. Any element whose name is not a known field is searched
	 * recursively, so fields inside a grouping element are still found; the children of a known
	 * field are not searched. When a field occurs twice, the last one in document order wins, and
	 * XmlUtils.getText trims the text.
	 */
	private void parse(Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// Skips the text, whitespace and comment nodes that lie between elements.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = n.getNodeName();
			String text = XmlUtils.getText(n);
			if (name.equals("name")) {
				firstName = text;
			} else if (name.equals("surname")) {
				lastName = text;
			} else if (name.equals("salutation")) {
				salutation = text;
			} else if (name.equals("email")) {
				email = text;
			} else if (name.equals("birthDate")) {
				birthDate = parseXmlDate(text);
			} else if (name.equals("mediumCode")) {
				mediumCode = text;
			} else if (name.equals("mediumNumber")) {
				mediumNumber = text;
			} else if (name.equals("mediumValidity")) {
				mediumValidity = parseXmlDate(text);
			} else if (name.equals("street")) {
				address.street = text;
			} else if (name.equals("houseNumber")) {
				address.houseNumber = text;
			} else if (name.equals("postCode")) {
				address.postCode = text;
			} else if (name.equals("place")) {
				// The XML element place fills the address field city.
				address.city = text;
			} else if (name.equals("country")) {
				address.country = text;
			} else {
				parse(n);
			}
		}
	}

	/**
	 * Returns null for null, empty or unparsable text. Each call builds its own SimpleDateFormat,
	 * so no formatter state is shared between threads. For example, "1985-07-14" gives midnight of
	 * 14 July 1985 in the default time zone.
	 */
	static Date parseXmlDate(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new SimpleDateFormat(XML_DATE, Locale.GERMANY).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The data as request content, same element names as read.
	 *
	 * @param encode whether the texts are XML-escaped
	 */
	public String toXml(boolean encode) {
		SimpleDateFormat f = new SimpleDateFormat(XML_DATE, Locale.GERMANY);
		// Writes no root element and no declaration, and a null field produces no element at all.
		// For example, with encode true, salutation Herr and first name A&B give a salutation
		// element holding Herr followed by a name element holding A&amp;B.
		StringBuilder sb = new StringBuilder();
		append(sb, "salutation", salutation, encode);
		append(sb, "name", firstName, encode);
		append(sb, "surname", lastName, encode);
		// The two dates are written without escaping, because the yyyy-MM-dd form contains only
		// digits and hyphens.
		append(sb, "birthDate", birthDate == null ? null : f.format(birthDate), false);
		append(sb, "email", email, encode);
		if (address != null) {
			append(sb, "street", address.street, encode);
			append(sb, "houseNumber", address.houseNumber, encode);
			append(sb, "postCode", address.postCode, encode);
			append(sb, "place", address.city, encode);
			append(sb, "country", address.country, encode);
		}
		append(sb, "mediumCode", mediumCode, encode);
		append(sb, "mediumNumber", mediumNumber, encode);
		append(sb, "mediumValidity", mediumValidity == null ? null : f.format(mediumValidity), false);
		return sb.toString();
	}

	/**
	 * Writes an element only for a non-null value, so an empty string still gives an empty
	 * element. With encode set, TextUtils.htmlEncode replaces ampersands, angle brackets, quotes
	 * and apostrophes with entities.
	 */
	private static void append(StringBuilder sb, String tag, String value, boolean encode) {
		if (value != null) {
			sb.append('<').append(tag).append('>').append(encode ? TextUtils.htmlEncode(value) : value)
					.append("</").append(tag).append('>');
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly. The strings are immutable and can be shared,
		// but the mutable Date objects and the Address are replaced with copies, so changes to the
		// clone do not reach this object.
		UserData copy = (UserData) super.clone();
		if (birthDate != null) {
			copy.birthDate = (Date) birthDate.clone();
		}
		if (mediumValidity != null) {
			copy.mediumValidity = (Date) mediumValidity.clone();
		}
		if (address != null) {
			copy.address = (Address) address.clone();
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserData)) {
			return false;
		}
		UserData u = (UserData) o;
		// Compares every field through Address.same, whether it holds a string, a date or the
		// address, and all nine must match.
		return Address.same(firstName, u.firstName) && Address.same(lastName, u.lastName)
				&& Address.same(salutation, u.salutation) && Address.same(email, u.email)
				&& Address.same(birthDate, u.birthDate) && Address.same(address, u.address)
				&& Address.same(mediumCode, u.mediumCode) && Address.same(mediumNumber, u.mediumNumber)
				&& Address.same(mediumValidity, u.mediumValidity);
	}

	@Override
	public int hashCode() {
		// Hashes the nine fields that equals compares, in a fixed order; Arrays.hashCode accepts
		// null elements.
		return Arrays.hashCode(new Object[] { firstName, lastName, salutation, email, birthDate, address, mediumCode,
				mediumNumber, mediumValidity });
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Address getAddress() {
		// Returns the live Address, not a copy, so changing it changes this object and its
		// equality; no setter replaces it.
		return address;
	}

	public String getMediumCode() {
		return mediumCode;
	}

	public void setMediumCode(String mediumCode) {
		this.mediumCode = mediumCode;
	}

	public String getMediumNumber() {
		return mediumNumber;
	}

	public void setMediumNumber(String mediumNumber) {
		this.mediumNumber = mediumNumber;
	}

	public Date getMediumValidity() {
		return mediumValidity;
	}

	public void setMediumValidity(Date mediumValidity) {
		this.mediumValidity = mediumValidity;
	}
}
