/*
 * Closes the dialog shown after a new PIN was requested and opens LoginFragment, through the
 * fragment that showed it, with the PIN-sent prompt and "home".
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.login.LoginFragment;

class PinSentClickListener implements DialogInterface.OnClickListener {

	final PinForgotFragment pinForgotFragment;
	
	PinSentClickListener(PinForgotFragment pinForgotFragment) {
		this.pinForgotFragment = pinForgotFragment;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        pinForgotFragment.showFragment(LoginFragment.newInstance(pinForgotFragment.getString(R.string.lbl_pin_eingeben_gesendet), null, "home"));
    }
}
