/*
 * Builds bank account details from a DOM node: the constructor hands the node to parse, which
 * copies the sepa, holder, iban, bic, bank and prenotification child elements into string fields.
 * Only holder, bank and iban have getters, which PaymentAdapter shows on a payment row.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BankDetails implements Serializable {

    private String holder;
    private String bank;
    private String sepa;
    private String bic;
    private String prenotification;
    private String iban;

    public BankDetails(Node node) {
        parse(node);
    }

    public String getHolder() {
        return holder;
    }

    public String getBank() {
        return bank;
    }

    public String getIban() {
        return iban;
    }

    @Override
    public String toString() {
        return "ClassPojo [holder = " + holder + ", bank = " + bank + ", sepa = " + sepa + ", bic = " + bic + ", prenotification = " + prenotification + ", iban = " + iban + "]";
    }


    public void parse(Node root) {

        // If root has a direct child named bankDetails, that child's children are read; otherwise
        // root's own children are used. This lets callers pass either the wrapper or the
        // bankDetails element itself.
        NodeList childs = root.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {

            Node node = childs.item(i);

            if (node.getNodeName().equals("bankDetails")) {
                childs = node.getChildNodes();
                break;
            }
        }

        for (int i = 0; i < childs.getLength(); i++) {

            Node node = childs.item(i);

            // Text and other non-element nodes are skipped. Unknown names are ignored, a repeated
            // name keeps its last value, and an absent one leaves its field null.
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                if (node.getNodeName().equals("sepa")) {
                    sepa = XmlUtils.getText(node);
                } else if (node.getNodeName().equals("holder")) {
                    holder = XmlUtils.getText(node);
                } else if (node.getNodeName().equals("iban")) {
                    iban = XmlUtils.getText(node);
                } else if (node.getNodeName().equals("bic")) {
                    bic = XmlUtils.getText(node);
                } else if (node.getNodeName().equals("bank")) {
                    bank = XmlUtils.getText(node);
                } else if (node.getNodeName().equals("prenotification")) {
                    prenotification = XmlUtils.getText(node);
                }
            }
        }
    }
}
