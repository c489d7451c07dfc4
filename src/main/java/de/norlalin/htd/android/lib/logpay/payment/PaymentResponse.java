/*
 * Holds the four values of a checkout payment response parsed from a DOM node: payment id, account
 * alias, account md5 and redirect URL. The constructor parses right away. Fields whose elements
 * are absent stay null.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.util.XmlUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentResponse {
    private String paymentId;
    private String accountAlias;
    private String accountMd5;
    private String redirectUrl;

    public String getPaymentId() {
        return paymentId;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public String getAccountMd5() {
        return accountMd5;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Parses in the constructor, so a node without the expected elements gives an object whose
     * getters return null.
     */
    public PaymentResponse(final Node node) {
        this.parse(node);
    }

    @Override
    public String toString() {
        return "[" + "paymentId = " + this.paymentId + ", accountAlias = " + this.accountAlias + ", accountMd5 = " + this.accountMd5 + ", redirectUrl = " + this.redirectUrl + "]";
    }

    public void parse(final Node node) {
        final NodeList ownChildren = node.getChildNodes();
        // fall back to the node's own children if there is no checkoutPaymentResponse element
        NodeList children = ownChildren;
        // Uses the children of the first checkoutPaymentResponse child if there is one, otherwise
        // the node's own children. Sibling elements next to that wrapper are then ignored.
        for (int i = 0; i < ownChildren.getLength(); i++) {
            final Node child = ownChildren.item(i);
            if (child.getNodeName().equals("checkoutPaymentResponse")) {
                children = child.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            // Only element nodes are read, which skips whitespace text between tags. Unknown
            // element names are ignored, and a repeated element overwrites the earlier value, so
            // the last one wins.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("accountAlias")) {
                    this.accountAlias = XmlUtils.getText(child);
                } else if (child.getNodeName().equals("accountMd5")) {
                    this.accountMd5 = XmlUtils.getText(child);
                } else if (child.getNodeName().equals("paymentId")) {
                    this.paymentId = XmlUtils.getText(child);
                } else if (child.getNodeName().equals("redirectUrl")) {
                    this.redirectUrl = XmlUtils.getText(child);
                }
            }
        }
    }
}
