/*
 * Collects payment methods and prepaid flags from a DOM tree by walking it recursively: known
 * element names are taken where found, and any other element is descended into, so the values may
 * sit at any depth below the given node. Each paymentMethod element becomes a Payment; the three
 * scalar values keep their defaults ("" and false) when absent.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The user's payment methods (answer of "web.FetchPaymentMethodsProcess"), the prepaid balance
 * and whether direct debit is allowed and prepaid is active already.
 */
public class PaymentInfo {

    /**
     * Final and handed out directly by getPayments, so changes a caller makes to the list show up
     * in this object.
     */
    private final ArrayList<Payment> payments = new ArrayList<Payment>();
    private String prepaidBalance = "";
    private boolean directDebitAllowed;
    private boolean prepaidActive;

    public PaymentInfo() {
    }

    /**
     * Reads the elements paymentMethod (each a {@link Payment}), prepaidBalance,
     * directDebitAllowed and prepaidActive below node.
     */
    public PaymentInfo(Node node) {
        parse(node);
    }

    private void parse(Node node) {
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String text = child.getTextContent() == null ? "" : child.getTextContent().trim();
            if (child.getNodeName().equals("paymentMethod")) {
                payments.add(new Payment(child));
            } else if (child.getNodeName().equals("prepaidBalance")) {
                prepaidBalance = text;
            } else if (child.getNodeName().equals("directDebitAllowed")) {
                // Boolean.parseBoolean ignores case; anything but "true", including "", gives
                // false.
                directDebitAllowed = Boolean.parseBoolean(text);
            } else if (child.getNodeName().equals("prepaidActive")) {
                prepaidActive = Boolean.parseBoolean(text);
            } else {
                // Unknown elements are searched the same way, so a paymentMethod inside a wrapper
                // element is still found; paymentMethod elements themselves are not descended into
                // here, and a later match overwrites an earlier scalar value.
                parse(child);
            }
        }
    }

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public String getPrepaidBalance() {
        return prepaidBalance;
    }

    public boolean isDirectDebitAllowed() {
        return directDebitAllowed;
    }

    public boolean isPrepaidActive() {
        return prepaidActive;
    }
}
