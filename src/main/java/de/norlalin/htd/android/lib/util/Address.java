/*
 * Plain mutable postal address that is serializable and cloneable. equals and hashCode compare all
 * five fields and accept null in any of them.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;

/**
 * Postal address of the user. country holds the key of the country list ("-" = none chosen).
 * Two addresses are equal when all fields are equal.
 */
public class Address implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public String street;
	public String houseNumber;
	public String postCode;
	public String city;
	public String country;

	public Address() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy is enough here, because every field is an immutable String.
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Address)) {
			return false;
		}
		Address a = (Address) o;
		return same(street, a.street) && same(houseNumber, a.houseNumber) && same(postCode, a.postCode)
				&& same(city, a.city) && same(country, a.country);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal addresses hash alike; null
		// fields are allowed.
		return java.util.Arrays.hashCode(new Object[] { street, houseNumber, postCode, city, country });
	}

	static boolean same(Object a, Object b) {
		// Null-safe equality: two nulls are equal, and null never equals a value.
		return a == null ? b == null : a.equals(b);
	}
}
