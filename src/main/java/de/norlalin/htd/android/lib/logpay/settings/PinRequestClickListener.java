/*
 * On a dialog click, closes the dialog and opens LoginFragment with the sent-PIN message, the
 * given pin and "home".
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;

class PinRequestClickListener implements DialogInterface.OnClickListener {
    final RegistrationFragment registrationFragment;
    final String pin;

    PinRequestClickListener(RegistrationFragment registrationFragment, String pin) {
        this.registrationFragment = registrationFragment;
        this.pin = pin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        registrationFragment.showFragment(LoginFragment.newInstance(registrationFragment.getString(
                    R.string.lbl_pin_eingeben_gesendet), pin, "home"));

    }
}
