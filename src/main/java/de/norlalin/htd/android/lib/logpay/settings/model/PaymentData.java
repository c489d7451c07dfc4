/*
 * Immutable holder for four text values of a payment form, set once in the constructor and only
 * read afterwards through the getters; nothing here checks or formats them, so empty or null
 * values pass through unchanged.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

/**
 * Form data of the credit card direct payment that the user chose to keep for the next time.
 */
public class PaymentData {

    private final String salutation;
    private final String birthDate;
    private final String phone;
    private final String email;

    public PaymentData(String salutation, String birthDate, String phone, String email) {
        this.salutation = salutation;
        this.birthDate = birthDate;
        this.phone = phone;
        this.email = email;
    }

    public String getSalutation() {
        return salutation;
    }

    /** The birth date as the form shows it. */
    public String getBirthDate() {
        return birthDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
