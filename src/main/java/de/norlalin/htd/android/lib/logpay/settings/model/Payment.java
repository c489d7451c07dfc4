/*
 * Holds one payment method, filled either field by field through the setters or from a DOM element
 * whose direct element children are matched by name in the constructor. getNameResId maps the type
 * string to a label resource, so a screen can show a method by its type alone. The balance is
 * never read from the element and only comes in through setBalance.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.BankDetails;
import de.norlalin.htd.android.lib.logpay.settings.CreditCard;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One stored payment method of the user. type is one of POSTDD (direct debit), POSTCC (credit
 * card), PREPAY (prepaid) or MNO (phone bill; then id is the mobile number). A direct debit
 * carries bank details, a credit card carries card details, prepaid a balance.
 */
public class Payment implements Serializable {

    private String type;
    private String id;
    /**
     * Starts as FALSE so isFavorite gives a non-null value when the element has no favorite child.
     */
    private Boolean favorite = Boolean.FALSE;
    private BankDetails bankDetails;
    private CreditCard creditCard;
    private String balance;

    public Payment() {
    }

    /**
     * Reads the element children id, type, favorite ("true"), bankDetails and creditCard of a
     * payment method element.
     */
    public Payment(Node node) {
        // Only direct children are read; text, comment and unknown element children are skipped,
        // and bankDetails and creditCard elements are handed to their own constructors.
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // A null text becomes "", so id and type are never null once their element is
                // present; trimming drops the whitespace around the value in indented XML.
                String text = child.getTextContent() == null ? "" : child.getTextContent().trim();
                if (child.getNodeName().equals("id")) {
                    id = text;
                } else if (child.getNodeName().equals("type")) {
                    type = text;
                } else if (child.getNodeName().equals("favorite")) {
                    // Boolean.valueOf ignores case and treats anything but "true" as false, so
                    // "TRUE" counts while "1" or "" does not.
                    favorite = Boolean.valueOf(text);
                } else if (child.getNodeName().equals("bankDetails")) {
                    bankDetails = new BankDetails(child);
                } else if (child.getNodeName().equals("creditCard")) {
                    creditCard = new CreditCard(child);
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean isFavorite() {
        return favorite;
    }

    /** String resource naming the type; 0 for an unknown type. */
    public int getNameResId() {
        // The literal is put first so a null type falls through to 0 instead of throwing.
        if ("POSTDD".equals(type)) {
            return R.string.lbl_bez_lev;
        } else if ("POSTCC".equals(type)) {
            return R.string.lbl_bez_kk;
        } else if ("PREPAY".equals(type)) {
            return R.string.lbl_bez_prepaid;
        } else if ("MNO".equals(type)) {
            return R.string.lbl_mobile_billing;
        }
        // 0 is not a valid resource id, so callers must check for it before looking up a string.
        return 0;
    }

    public BankDetails getBankDetails() {
        return bankDetails;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    /** Prepaid balance as shown, e.g. "12.5€". */
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
