/*
 * Saves the edited address when the button is pressed. It copies the form into the fragment's
 * address, builds the five address elements as XML and sends "web.SetCustomerProcess"; the reply
 * arrives in the fragment's onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.text.TextUtils;
import android.view.View;

import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;

class SaveAddressClickListener implements View.OnClickListener{

    final ChangeUserAddressFragment fragment;

    SaveAddressClickListener(ChangeUserAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The session id goes with the request, separately from the address XML.
        String sessionId = ParamBuilder.getSessionId(fragment.getContext());
        // Must run before the XML is built, because it creates the address if it is null and
        // copies in the current field values.
        fragment.readFieldsIntoAddress();
        StringBuilder req = new StringBuilder();
        // The four text values are HTML-encoded so characters such as & or < keep the XML
        // well-formed; for example, city "A&B" becomes <place>A&amp;B</place>. The country is not
        // encoded, and the "-" placeholder is sent as an empty element.
        req
                    .append("<place>").append(TextUtils.htmlEncode(fragment.address.city)).append("</place>")
                    .append("<street>").append(TextUtils.htmlEncode(fragment.address.street)).append("</street>")
                    .append("<houseNumber>").append(TextUtils.htmlEncode(fragment.address.houseNumber)).append("</houseNumber>")
                    .append("<postCode>").append(TextUtils.htmlEncode(fragment.address.postCode)).append("</postCode>")
                    .append("<country>").append(fragment.address.country.equals("-") ?
                                                                "" :
                                                                fragment.address.country).append(
                                "</country>");
        RequestHelper.sendRequest(fragment, fragment.getActivity(), "web.SetCustomerProcess", req.toString(), null, sessionId, null,
                                                           true,
                                                           false,
                                                           true, false);
    }
}
