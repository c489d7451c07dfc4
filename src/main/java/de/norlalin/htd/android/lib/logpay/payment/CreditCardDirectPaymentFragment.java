/*
 * Runs the direct credit card payment flow. The form collects salutation, birth date, phone and
 * email. validateInput checks it, and the data may be saved to preferences before
 * CheckMobileNumberTask checks the number. Finishing the task, or failing with the code
 * "LOGPAY_CREDIT_CARD_DIRECT", sends the checkout request. Its response opens a payment web view
 * whose ActivationCallback sets freischaltenState. When the view is recreated with state 1,
 * activateAndPurchase sends the activation and the ticket purchase. onDataAvailable tells all
 * three responses apart by process name.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentData;
import de.norlalin.htd.android.lib.task.CheckMobileNumberTask;
import de.norlalin.htd.android.lib.task.TaskListener;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;

public class CreditCardDirectPaymentFragment extends BaseFragment implements View.OnClickListener, TaskListener, DialogResultListener {

    /**
     * Set from the phone field on submit, then replaced by the response's account alias in
     * activateAndPurchase. That alias is what gets stored as credentials after activation.
     */
    private String pendingPhone;
    /**
     * Keys at the same index as the spinner labels built in onCreateView. The selected position is
     * mapped through this array when saving, and matched back against it when restoring.
     */
    private String[] anredeOptions = new String[]{"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Starts at the current date and is updated only by BirthDatePickerListener. Restoring saved
     * text into birthDateView does not change it.
     */
    Calendar birthDate = Calendar.getInstance();
    TextView birthDateView;
    private TextView numberError;
    private TextView emailError;
    private TextView birthdayError;
    private EditText phoneInput;
    private EditText emailInput;
    private Spinner anredeSpinner;
    private CheckBox saveDataCheck;
    private Button actionButton;
    /**
     * -1 until the web view reports. activateAndPurchase sets it to 0 before sending, so a later
     * view recreation does not send the requests twice.
     */
    int freischaltenState = -1; // -1 undefined, 1 activated via web view, 0 otherwise

    public CreditCardDirectPaymentFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showMessage(getString(R.string.lbl_ccdirect_title));

        View view = inflater.inflate(R.layout.frag_ccd_payment, container, false);

        anredeSpinner = view.findViewById(R.id.spinner_anrede);
        birthdayError = view.findViewById(R.id.birthday_error);
        birthDateView = view.findViewById(R.id.edit_birth_date);
        numberError = view.findViewById(R.id.number_error);
        phoneInput = view.findViewById(R.id.edit_number);
        emailInput = view.findViewById(R.id.edit_email);
        emailError = view.findViewById(R.id.email_error);
        saveDataCheck = view.findViewById(R.id.check_save_data);
        actionButton = view.findViewById(R.id.button_action);

        // setup spinner
        String[] anrede = new String[]{
                getString(R.string.lbl_Anrede),
                getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)
        };
        setupSpinner(anredeSpinner, "", anredeOptions, anrede, true);

        // restore previous data
        PaymentData savedData = PreferenceStore.loadPaymentData(getContext());
        // When saved data exists, all fields are refilled and the box is ticked. A stored
        // salutation matching no key leaves the spinner's default selection.
        if (savedData != null) {
            birthDateView.setText(savedData.getBirthDate());
            emailInput.setText(savedData.getEmail());
            phoneInput.setText(savedData.getPhone());
            for (int i = 0; i < anredeOptions.length; i++) {
                if (anredeOptions[i].equals(savedData.getSalutation())) {
                    anredeSpinner.setSelection(i);
                }
            }
            saveDataCheck.setChecked(true);
        }

        birthDateView.setOnFocusChangeListener(new BirthDateFocusListener(this));
        birthDateView.setOnClickListener(this);
        // One click listener handles both the birth date field and the action button. The field
        // also opens the picker on focus.
        actionButton.setOnClickListener(this);

        /** WebView'ed: Call activate now as return from WebView **/
        if (this.freischaltenState == 1)
            activateAndPurchase();

        return view;
    }

    /**
     * Checks birth date, phone and email in that order and shows only the first failing field's
     * error. For example, an empty birth date and an empty email show just the birthday error. The
     * result is true only when all three are filled and EmailValidator accepts the email.
     */
    private boolean validateInput() {
        boolean isValid = false;

        // hide all errors before new validation
        emailError.setVisibility(View.GONE);
        numberError.setVisibility(View.GONE);
        birthdayError.setVisibility(View.GONE);

        // birth day
        if (birthDateView.getText().length() == 0) {
            birthdayError.setText(R.string.err_feld_leer);
            birthdayError.setVisibility(View.VISIBLE);
        }

        // number
        else if (phoneInput.getText().length() == 0) {
            numberError.setText(R.string.err_feld_leer);
            numberError.setVisibility(View.VISIBLE);
        }

        // email
        else if (emailInput.getText().length() == 0) {
            emailError.setText(R.string.err_feld_leer);
            emailError.setVisibility(View.VISIBLE);
        } else {
            // validate email
            isValid = new EmailValidator().isValid(emailInput.getText().toString());
            if (!isValid) {
                emailError.setText(R.string.err_email_invalid);
                emailError.setVisibility(View.VISIBLE);
            }
        }

        return isValid;
    }

    private void activateAndPurchase() {
        // Reads the PaymentResponse left in ErrorStore by the checkout response. Its alias and md5
        // drive both requests below.
        this.freischaltenState = 0;

        PaymentResponse response = ErrorStore.getPaymentResponse();
        String nutzerMDig = response.getAccountMd5();
        this.pendingPhone = response.getAccountAlias();

        // Freischalten
        RegionDatabase.getInstance(getActivity()).setValue("uid", pendingPhone);
        // The uid is set to the alias before activation. onDataAvailable clears it if the
        // activation response carries an error.
        RequestHelper.sendRequest(this, getActivity(), "generic.FreischaltenProzess", "<nutzerFreischalten/><mode>777</mode>", null,
                nutzerMDig, null, true, false, true,
                false);

        // Combines the current ticket selection's XML with the checkout paymentId and the POSTCC
        // payment type. The purchase is sent right after the activation request, without waiting
        // for its answer.
        String parameters = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().toXml()
                + "<logpayCreditCardDirectPaymentId>" + response.getPaymentId() + "</logpayCreditCardDirectPaymentId>"
                + "<logpayPaymentType>POSTCC</logpayPaymentType>"
                + "</fbe>";
        RequestHelper.sendRequest(this, getActivity(), "logpay.LogpayTicketPurchaseProcess",
                parameters, null, nutzerMDig, pendingPhone, true, false, true,
                false);
    }

    final void showBirthDatePicker() {
        // The current birthDate is passed as the dialog's initial date, so reopening the picker
        // starts at the last choice.
        boolean[] showFields = {true, true, false};
        BirthDatePickerListener listener = new BirthDatePickerListener(this);
        AppDialog.showDatePickDialog(getActivity(),
                getString(R.string.lbl_geburtsdatum),
                null,
                showFields, null, birthDate, null,
                false, listener).show();
    }

    @Override
    public String getScreenName() {
        return "CCDirectPayment";
    }

    @Override
    public void onDataAvailable(final String process) {

        // Read once and used by the purchase and activation branches.
        final String errorMessage = ErrorStore.getErrorMessage();

        if (process.equals("logpay.CheckoutLogpayDirectPaymentProcess")) { // Checkout done
            // Takes the redirect URL from the stored checkout response and opens the web view with
            // ActivationCallback, so the outcome comes back through freischaltenState.
            PaymentResponse response = ErrorStore.getPaymentResponse();
            PaymentWebViewFragment fragment = new PaymentWebViewFragment();
            fragment.setUrl(response.getRedirectUrl());
            fragment.setCallback(new ActivationCallback(this));
            showFragment(fragment);
        } else if (process.compareTo("logpay.LogpayTicketPurchaseProcess") == 0) { // Ticket purchase
            // in case we were unable to purchased the ticket display error message
            if (StringUtils.isNotEmpty(errorMessage)) {
                // A purchase error shows the backend message together with a generic
                // processing-error text.
                showErrorDialog(errorMessage,
                        getString(R.string.msg_FehlerVerarb));
            } else { // sucessfully purchased ticket, update list of tickets
                // Clip tickets additionally trigger a broadcast before the purchased-tickets
                // screen is shown.
                if (FragmentRouter.getTicketSelection().isClipTicket()) {
                    sendClipTicketBroadcast();
                }
                ((HTDActivity) getActivity())
                        .switchToMenuItem(R.id.btn_GekaufteTickets);
            }
        } else if (process.compareTo("generic.FreischaltenProzess") == 0) { // after
            // successful
            // activation
            // of
            // phone
            // number
            // check
            // whether
            // login
            // was
            // successful
            if (errorMessage.length() != 0) {
                // A failed activation blanks the uid set in activateAndPurchase and shows the
                // message.
                RegionDatabase.getInstance(getActivity()).setValue("uid", "");
                showErrorDialog(errorMessage, errorMessage);
            } else {
                // Success stores the account alias as the phone number, with a null PIN.
                ParamBuilder.storeCredentials(getActivity(), this.pendingPhone, null);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == birthDateView.getId()) {
            showBirthDatePicker();
        } else if (view.getId() == actionButton.getId()) {
            if (validateInput()) {
                // Kept so later steps have the entered number, until activateAndPurchase replaces
                // it.
                this.pendingPhone = phoneInput.getText().toString();

                // send request
                new CheckMobileNumberTask(this, this.pendingPhone, null).execute();

                // store
                PaymentData data = null;
                // The salutation key comes from anredeOptions at the spinner's position, so the
                // two arrays must stay index-aligned.
                if (saveDataCheck.isChecked()) {
                    data = new PaymentData(anredeOptions[anredeSpinner.getSelectedItemPosition()],
                            birthDateView.getText().toString(), this.pendingPhone, emailInput.getText().toString());
                }
                // Called even when the box is unticked, then with null.
                PreferenceStore.savePaymentData(getContext(), data);
            }
        }
    }

    @Override
    public void onTaskFinished() {
        submitCheckout();
    }

    @Override
    public void onTaskError(String errorMessage) {
        // This specific error code is treated like success and continues to checkout. Any other
        // error shows the registered-elsewhere info instead.
        if (errorMessage.equals("LOGPAY_CREDIT_CARD_DIRECT")) {
            submitCheckout();
        } else {
            showInfo(getString(R.string.msg_registriert_anderes_bez), false);
        }
    }


    @Override
    public void showError(String errorMessage) {
        showErrorDialog(errorMessage, null);
    }

    private void submitCheckout() {
        // param org id
        String kvp = RegionDatabase.getInstance(getContext()).getValue("pkvp");
        // Uses the stored "pkvp" as org id when present, otherwise the active kvp id.
        String org = StringUtils.isEmpty(kvp) ? String.valueOf(ActiveKvpHolder.kvpId) : kvp;

        // param price
        String price = getArguments().getString("price", "-1").replace(",", ".");

        // param ticket xml
        String ticket = getArguments().getString("ticket", "ticket name");

        // Phone and email are read from the fields at this moment, not from pendingPhone or the
        // saved data.
        String parameters = "<orgId>" + org + "</orgId>"
                + "<mobilePhone>" + phoneInput.getText() + "</mobilePhone>"
                + "<email>" + emailInput.getText() + "</email>"
                + "<ticket>" + ticket + "</ticket>"
                + "<price>" + price + "</price>";

        RequestHelper.sendRequest(this, getContext(), "logpay.CheckoutLogpayDirectPaymentProcess", parameters, null, null, null,
                true, true, true, false);
    }
}
