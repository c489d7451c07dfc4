/*
 * Builds and sends the PIN registration request when the request button is tapped. It takes the
 * active KVP from preferences, the tariff space of the first selected ticket tariff from message
 * catalog list 0, and the typed number from the fragment. It wraps them in a regData XML document
 * and sends it with the fragment as result listener.
 */
package de.norlalin.htd.android.lib.ui;

import android.text.TextUtils;
import android.view.View;

import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.TariffItem;

import java.util.List;

class RequestPinClickListener implements View.OnClickListener {
    final RequestPinFragment fragment;

    RequestPinClickListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int organizationId = PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);
        List<TariffItem> tariffs = MessageCatalog.getInstance().getTariffList(0);
        String tariffName = FragmentRouter.getTicketSelection().tariffNames[0];
        // Stays 0 when no tariff in the list has the selected name; the first match wins.
        int tariffSpace = 0;

        for (TariffItem tariff : tariffs) {
            if (tariff.getName().equals(tariffName)) {
                tariffSpace = tariff.tariffSpace;
                break;
            }
        }
        // Only the number is HTML-encoded, so input such as & or < cannot break the XML; the two
        // ints need no escaping. Example: kvp 12, space 3, number 0123 gives
        // <regData><kvp>12</kvp><tariffSpace>3</tariffSpace><mob>0123</mob></regData>.
        String xml = "<regData>" +
                "<kvp>" + organizationId + "</kvp>" +
                "<tariffSpace>" + tariffSpace + "</tariffSpace>" +
                "<mob>" + TextUtils.htmlEncode(fragment.phoneNumberField.getText().toString()) + "</mob>" +
                "</regData>";
        // The fragment receives the result in onDataAvailable.
        RequestHelper.sendRequest(fragment, fragment.getActivity(), "web.RequestPINProcess", xml, null, null, null, true, true, true, false);
    }
}
