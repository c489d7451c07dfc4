/*
 * Screen where the user enters a mobile number, accepts the terms and, when a current ticket text
 * exists, the tariff rules, and then requests a PIN. The fragment owns the views. The helper
 * listeners in this package hold a reference to it and read its package-private fields:
 * TermsCheckedListener toggles the button and RequestPinClickListener sends the request. The
 * server's answer comes back to onDataAvailable, which reports to an optional callback and then
 * either moves on to the PIN login screen or shows an error dialog.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Locale;

public class RequestPinFragment extends BaseFragment implements DialogResultListener {

    /**
     * Package-private so RequestPinClickListener can read the number and TermsCheckedListener can
     * toggle the button.
     */
    EditText phoneNumberField;
    Button requestPinButton;
    private CheckBox termsCheckBox;
    private CheckBox tariffCheckBox;
    private String mobileNumber;
    private LinearLayout checkContainer;
    /**
     * Optional observer; each call site checks it for null first.
     */
    private RequestPinCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The number passed in by the caller is kept only to prefill the field in onCreateView.
        if (arguments != null && arguments.containsKey("mobile_number")) {
            mobileNumber = arguments.getString("mobile_number");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showMessage(getString(R.string.request_pin));
        View view = inflater.inflate(R.layout.htd_frag_request_pin, container, false);
        phoneNumberField = view.findViewById(R.id.htd_frag_request_pin_telefonnummer);
        if (mobileNumber != null) {
            phoneNumberField.setText(mobileNumber);
        }
        phoneNumberField.addTextChangedListener(new PhoneTextWatcher(this));
        termsCheckBox = view.findViewById(R.id.htd_frag_request_pin_accept_terms);
        tariffCheckBox = view.findViewById(R.id.htd_frag_request_pin_accept_tariff);
        checkContainer = view.findViewById(R.id.vrr_check_container);
        TermsCheckedListener termsChangedListener = new TermsCheckedListener(this);
        termsCheckBox.setOnCheckedChangeListener(termsChangedListener);
        tariffCheckBox.setOnCheckedChangeListener(termsChangedListener);

        requestPinButton = view.findViewById(R.id.htd_frag_request_pin_btn);
        // Starts disabled because no box is checked yet; it is re-enabled through isFormValid when
        // a checkbox changes.
        requestPinButton.setEnabled(false);
        requestPinButton.setOnClickListener(new RequestPinClickListener(this));

        String link = getAgbUrl();
        Spanned agb;
        Spanned tariff = null;

        // Compares language names as rendered in the current default locale. For en_US both sides
        // read English; for de_DE the comparison is Deutsch against Englisch, so every non-English
        // device gets the link-first wording.
        boolean english = Locale.getDefault().getDisplayLanguage().equals(Locale.ENGLISH.getDisplayLanguage());
        // English wording puts the sentence before the link; the other branch puts the link first.
        if (english) {
            agb = Html.fromHtml(getString(R.string.mno_agb_ds_akzeptieren) + " " +
                    "<a href='" + link + "'>" + getString(R.string.mno_agb_ds_akzeptieren_lnk_title) +
                    "</a>");
        } else {
            agb = Html.fromHtml("<a href='" + link + "'>" + getString(R.string.mno_agb_ds_akzeptieren_lnk_title) +
                    "</a> " + getString(R.string.mno_agb_ds_akzeptieren));
        }
        TextView agbView = view.findViewById(R.id.htd_frag_request_pin_terms_text);
        TextView tariffView = view.findViewById(R.id.htd_frag_request_pin_tariff_text);
        agbView.setText(agb);
        // LinkMovementMethod makes the anchor in the Spanned text tappable; setText alone would
        // only render it.
        agbView.setMovementMethod(LinkMovementMethod.getInstance());

        String tariffLink = getCurrentTicketText();
        // The tariff-rules row appears only when there is a current ticket text, and that text
        // becomes the link target.
        if (StringUtils.isNotEmpty(tariffLink)) {
            checkContainer.setVisibility(View.VISIBLE);
            if (english) {
                tariff = Html.fromHtml(getString(R.string.mno_vrr_bestimmungen_akzeptieren) + " " +
                        "<a href='" + tariffLink + "'>" + getString(R.string.mno_vrr_bestimmungen_akzeptieren_lnk_title) +
                        "</a>");
            } else {
                tariff = Html.fromHtml("<a href='" + tariffLink + "'>" + getString(R.string.mno_vrr_bestimmungen_akzeptieren_lnk_title) +
                        "</a> " + getString(R.string.mno_vrr_bestimmungen_akzeptieren));
            }

            tariffView.setText(tariff);
            tariffView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Hiding the row also changes isFormValid, which then ignores the tariff checkbox.
            checkContainer.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getScreenName() {
        return "SelectPayment";
    }

    /**
     * Valid needs a non-empty number and the terms box; the tariff box counts only while its row
     * is visible. Example: row gone, terms checked and a number typed gives true even with the
     * tariff box unchecked.
     */
    final boolean isFormValid() {
        if (checkContainer.getVisibility() == View.VISIBLE) {
            return termsCheckBox.isChecked() && tariffCheckBox.isChecked() && !TextUtils.isEmpty(phoneNumberField.getText());
        } else {
            return termsCheckBox.isChecked() && !TextUtils.isEmpty(phoneNumberField.getText());
        }
    }

    @Override
    public void onDataAvailable(String processName) {
        // Only the PIN request result is handled; other process names have no effect.
        if (processName.equals("web.RequestPINProcess")) {
            if (callback != null) {
                // Called for every result code, before the code is inspected, so the callback gets
                // the number even when the request failed.
                callback.onPinResult(phoneNumberField.getText().toString());
            }
            LoginFragment targetFragment = null;
            // -1 marks that no error dialog is needed; a code not in the switch leaves both this
            // and targetFragment unset, so nothing is shown.
            int message = -1;
            switch (ErrorStore.getResultCode()) {
                case "PIN_SENT":
                    if (callback != null) {
                        callback.onPinSent();
                    }
                    // The request screen is popped off the back stack first; the login screen,
                    // prefilled with the same number, is shown at the end of the method.
                    getActivity().getSupportFragmentManager().popBackStack();
                    targetFragment = LoginFragment.newInstance(getString(R.string.msg_login_with_pin), phoneNumberField.getText().toString(), "back");
                    break;
                case "SMS_LIMIT":
                    message = R.string.sms_limit_error;
                    break;
                case "SMS_NOT_SEND":
                    message = R.string.sms_limit_error;
                    break;
                case "INVALID_MOBILE_NUMBER":
                    message = R.string.pin_code_invalid_number;
                    break;
                case "UNSUPPORTED_MNO_BILLING_ORGANIZATION":
                    message = R.string.pin_code_wrong_tariff;
                    break;
                case "SYSTEM_ERROR":
                    message = R.string.htapi_err_technical;
                    break;
                case "USER_REGISTERED_NON_MNO":
                    message = R.string.mno_user_has_different_method;
            }
            // The dialog's OK button only dismisses it, so the user stays on this screen to
            // correct the input.
            if (message != -1) {
                AppDialog.showTextDialogWithButton(getActivity(), R.string.title_Fehler, getString(message), R.drawable.ic_fehler,
                        R.string.polish_command_ok, new DialogDismissListener(this), false);
            }
            if (targetFragment != null) {
                showFragment(targetFragment);
            }
            return;
        }
    }
}
