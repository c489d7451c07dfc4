/*
 * Holds card details read from a DOM node as strings. The constructor runs parse at once. Only
 * holder, issuer and pan have getters; the other fields appear only in toString.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreditCard implements Serializable
{
    private String issuer;

    private String holder;

    private String crn;

    private String cavv;

    private String expiry;

    private String pan;

    public CreditCard(Node node) {
        parse(node);
    }

    public String getHolder ()
    {
        return holder;
    }


    public String getIssuer ()
    {
        return issuer;
    }


    public String getPan ()
    {
        return pan;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [holder = "+holder+", issuer = "+issuer+", crn = "+crn+", cavv = "+cavv+", expiry = "+expiry+", pan = "+pan+"]";
    }

    /**
     * Looks first for a child element named creditCard and reads that element's children. If there
     * is no such child, the node's own children are read instead.
     */
    public void parse(Node node) {
        NodeList list = node.getChildNodes();
        for(int i=0; i<list.getLength();i++) {
            Node item = list.item(i);
            if (item.getNodeName().equals("creditCard")) {
                list = item.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < list.getLength(); i++) {
            Node nde = list.item(i);
            // Text and other non-element nodes are skipped. An unknown element name leaves every
            // field as it was, and a repeated name keeps the last value read.
            if (nde.getNodeType() == Node.ELEMENT_NODE) {
                if (nde.getNodeName().equals("issuer")) {
                    issuer = XmlUtils.getText(nde);
                } else if (nde.getNodeName().equals("holder")) {
                    holder = XmlUtils.getText(nde);
                } else if (nde.getNodeName().equals("expiry")) {
                    expiry = XmlUtils.getText(nde);
                } else if (nde.getNodeName().equals("pan")) {
                    pan = XmlUtils.getText(nde);
                } else if (nde.getNodeName().equals("crn")) {
                    crn = XmlUtils.getText(nde);
                } else if (nde.getNodeName().equals("cavv")) {
                    cavv = XmlUtils.getText(nde);
                }
            }
        }
    }
}
