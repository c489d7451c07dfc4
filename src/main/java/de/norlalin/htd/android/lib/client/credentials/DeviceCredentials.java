/*
 * Runs the check before a purchase. It reads the registered number from the preferences and asks
 * the server about it through CheckMobileNumberTask. It then turns the task's three callbacks into
 * CredentialsListener calls. The task's error callback carries the payment method of a known
 * number, while its finished callback means the number is unknown. For mobile billing a
 * ConfirmDialog, shown through the fragment manager, makes the final choice and reaches the
 * listener through its owner field.
 */
package de.norlalin.htd.android.lib.client.credentials;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.task.CheckMobileNumberTask;
import de.norlalin.htd.android.lib.task.TaskListener;
import de.norlalin.htd.android.lib.util.PreferenceStore;

/**
 * Credentials step before a purchase. The device's registered number (REG_MOB) and that number's
 * payment method are established with the server ("web.CheckMobileNumberProcess"). A known number
 * is reported with onCredentialsOk(method); for mobile billing its dialog then asks whether the
 * purchase goes ahead (onPurchaseRequested) or not (onCredentialsCancelled), any other method goes
 * ahead at once. A server error goes to onCredentialsError. Without a registered number, or for a
 * number the server does not know, the purchase goes ahead at once.
 */
public class DeviceCredentials implements TaskListener {

	private final FragmentManager fragmentManager;
	private final CredentialsListener listener;

	public DeviceCredentials(FragmentActivity activity, FragmentManager fragmentManager, CredentialsListener listener) {
		this.fragmentManager = fragmentManager;
		this.listener = listener;
	}

	public void start() {
		String number = PreferenceStore.getPreferences().getString("REG_MOB", "");
		// An empty number skips the server round trip and lets the purchase go ahead.
		if (number.length() == 0) {
			listener.onPurchaseRequested();
			return;
		}
		new CheckMobileNumberTask(this, number, null).execute();
	}

	/** The number is no customer. */
	@Override
	public void onTaskFinished() {
		listener.onPurchaseRequested();
	}

	/** The number is a customer; paymentMethod is its payment method. */
	@Override
	public void onTaskError(String paymentMethod) {
		// The payment method is reported before any decision, so listeners get onCredentialsOk
		// also for methods that go straight on.
		listener.onCredentialsOk(paymentMethod);
		if (!"BEZ_MNO_BILLING".equals(paymentMethod)) {
			listener.onPurchaseRequested();
			return;
		}
		ConfirmDialog dialog = new ConfirmDialog();
		// Set directly rather than through fragment arguments, so the dialog's button handlers
		// reach this object's listener.
		dialog.owner = this;
		dialog.show(fragmentManager, "DeviceCredentials");
	}

	@Override
	public void showError(String message) {
		listener.onCredentialsError(message);
	}

	/** Asks to pay by the mobile phone bill; OK goes ahead with the purchase, cancel stops it. */
	public static class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

		DeviceCredentials owner;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setMessage(R.string.lbl_mobile_billing)
					.setPositiveButton(R.string.polish_command_ok, this)
					.setNegativeButton(R.string.polish_command_cancel, this).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				owner.listener.onPurchaseRequested();
			} else {
				owner.listener.onCredentialsCancelled();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// A back press or a touch outside the dialog is handled like the cancel button.
			owner.listener.onCredentialsCancelled();
		}
	}
}
