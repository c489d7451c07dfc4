/*
 * Closes the dialog and opens the address screen with no address. The hint flag is set before the
 * fragment is shown, because it is read only when the view is created.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

class ShowAddressDialogClickListener implements DialogInterface.OnClickListener {
    final ChoosePaymentFragment fragment;

    ShowAddressDialogClickListener(ChoosePaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ChangeUserAddressFragment frag = ChangeUserAddressFragment.newInstance(null);
        frag.showAddressMessage();
        fragment.showFragment(frag);
    }
}
