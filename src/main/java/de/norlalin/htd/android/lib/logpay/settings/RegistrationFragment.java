/*
 * Collects a new user's salutation, names, birth date, e-mail, mobile number, control question and
 * answer, plus the Agb box and, when a tariff URL exists, the tariff box, and registers the user.
 * onCreateView binds the views and requests the control questions, and onDataAvailable fills the
 * question spinner from that reply. A click on the action button runs validateInput and, only on
 * success, sendRegistration, whose reply also reaches onDataAvailable and opens a success dialog
 * that hands on the mobile number. The birth date travels through
 * RegistrationBirthDateSetListener, which writes editBirthdate and mBirthDate directly.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.RequestHelper;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Registration form. It loads control questions when the view is created, checks the fields in a
 * fixed order, and sends the data as XML under "web.NewRegisterProcess".
 */
public class RegistrationFragment extends BaseFragment implements View.OnClickListener, DialogResultListener {
    /**
     * Indexed by salutation spinner position and aligned with mSalutLabels. Slot 0 is the prompt
     * that validateInput rejects, so "NONE" is never sent.
     */
    private static final String[] sSalutKeys = {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * GUI
     */
    private Spinner spinnerSalut_;
    /**
     * Its positions index mSpecialKeys once onDataAvailable has loaded the questions;
     * sendRegistration reads the key at the selected position.
     */
    private Spinner spinnerControlQuest_;
    private Button actionButton;
    private EditText editLastname;
    private EditText editFirstname;
    /**
     * Package-private, like mBirthDate, because RegistrationBirthDateSetListener writes the
     * formatted date into it.
     */
    TextView editBirthdate;
    private EditText editEmail;
    private EditText editMobile;
    private EditText editSpecial;
    /**
     * Each error text belongs to a field and is made visible only by validateInput; the control
     * question text and the Agb text are each shared by two checks.
     */
    private TextView txtLastnameError;
    private TextView txtFirstnameError;
    private TextView txtBirthdateError;
    private TextView txtEmailError;
    private TextView txtMobileError;
    private TextView txtControlQuestError;
    private TextView txtAgbError;
    private TextView txtAnredeError;
    private CheckBox cbAcceptAgb;
    private CheckBox cbAcceptTariff;
    private TextView tvTariff;
    private TextView tvAgb;
    /**
     * Its visibility, set once in onCreateView from the tariff URL, decides whether validateInput
     * requires cbAcceptTariff.
     */
    private LinearLayout layoutTariff;

    /**
     * These stay empty until filled. mSpecialKeys and mSpecialLabels are only replaced when a
     * control question response holds at least one question.
     */
    private String[] mSalutLabels = new String[0];
    /**
     * Index 0 belongs to the prompt label, so each question key sits at the same index as its
     * label in mSpecialLabels.
     */
    private String[] mSpecialKeys = new String[0];
    private String[] mSpecialLabels = new String[0];
    /**
     * Starts at the current time and serves as the picker's initial date. Until a date is picked,
     * the empty birth date text stops validation first.
     */
    Calendar mBirthDate = Calendar.getInstance();

    /**
     * Builds the form in one pass: binds every view, hides all error texts, attaches the
     * listeners, sends the control question request and sets up the salutation spinner. The
     * control question spinner is filled only later, when the reply arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_register_user, parent, false);
        this.spinnerSalut_ = rootView.findViewById(R.id.spinner_anrede);
        this.editLastname = rootView.findViewById(R.id.edit_lastname);
        this.editFirstname = rootView.findViewById(R.id.edit_firstname);
        this.editBirthdate = rootView.findViewById(R.id.edit_birth_date);
        // Sized 3 to match sSalutKeys, so label i and key i describe the same choice; onCreateView
        // runs after the fragment is attached, so getString works here.
        this.mSalutLabels = new String[3];
        this.mSalutLabels[0] = getString(R.string.lbl_Anrede);
        this.mSalutLabels[1] = getString(R.string.lbl_reg_anrede_herr);
        this.mSalutLabels[2] = getString(R.string.lbl_reg_anrede_frau);

        this.txtEmailError = rootView.findViewById(R.id.email_error);
        this.txtAnredeError = rootView.findViewById(R.id.anrede_error);
        this.editEmail = rootView.findViewById(R.id.edit_email);
        this.txtMobileError = rootView.findViewById(R.id.mobile_error);
        this.editMobile = rootView.findViewById(R.id.inputMob);
        this.spinnerControlQuest_ = rootView.findViewById(R.id.spinner_control_quest);
        this.txtControlQuestError = rootView.findViewById(R.id.control_quest_error);
        this.editSpecial = rootView.findViewById(R.id.edit_control_quest);
        this.txtAgbError = rootView.findViewById(R.id.agb_error);

        layoutTariff = rootView.findViewById(R.id.tariff_check_container);
        this.cbAcceptAgb = rootView.findViewById(R.id.htd_frag_request_pin_accept_terms);
        this.tvTariff = rootView.findViewById(R.id.htd_frag_request_pin_tariff_text);
        this.cbAcceptTariff = rootView.findViewById(R.id.htd_frag_request_pin_accept_tariff);

        // tariff conditions are only offered when a URL for them is available
        if (TextUtils.isEmpty(getCurrentTicketText())) {
            layoutTariff.setVisibility(View.GONE);
        } else {
            layoutTariff.setVisibility(View.VISIBLE);
            this.tvTariff.setOnClickListener(this);
        }

        this.tvAgb = rootView.findViewById(R.id.htd_frag_request_pin_terms_text);
        this.tvAgb.setOnClickListener(this);
        this.actionButton = rootView.findViewById(R.id.button_action);
        this.txtLastnameError = rootView.findViewById(R.id.lastname_error);
        this.txtFirstnameError = rootView.findViewById(R.id.firstname_error);
        this.txtBirthdateError = rootView.findViewById(R.id.birthday_error);
        // Every error text starts hidden; validateInput hides them all again before each run.
        txtAnredeError.setVisibility(View.GONE);
        txtLastnameError.setVisibility(View.GONE);
        txtFirstnameError.setVisibility(View.GONE);
        txtBirthdateError.setVisibility(View.GONE);
        this.txtEmailError.setVisibility(View.GONE);
        this.txtMobileError.setVisibility(View.GONE);
        this.txtControlQuestError.setVisibility(View.GONE);
        this.txtAgbError.setVisibility(View.GONE);
        // The click listener covers a tap on a field that already has focus, which fires no focus
        // change; the focus listener covers focus arriving on the field.
        this.editBirthdate.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        this.editBirthdate.setOnFocusChangeListener(new RegistrationBirthDateFocusListener(this));

        // orgId goes into the request without encoding; the reply is handled in onDataAvailable.
        String sopkvp = "<orgId>" + ActiveKvpHolder.kvpId + "</orgId>";
        RequestHelper.sendRequest(this, getActivity(), "generic.FetchControlQuestionProcess", sopkvp, null, null, null, true,
                    true, true, false);
        // Labels were filled just above, and slot 0 holds the prompt matching the "NONE" key.
        this.setupSpinner(this.spinnerSalut_, "", sSalutKeys, this.mSalutLabels, true);
        return rootView;
    }

    /**
     * Passes the register label to showMessage once per creation, whereas SettingsFragment sets
     * its titles on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showMessage(getString(R.string.btn_to_reg));
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so each field listened to must be one of these
        // references.
        if (v == actionButton) {
            if (validateInput()) {
                sendRegistration();
            }
        } else if (v == editBirthdate) {
            showBirthDatePicker();
        } else if (v == tvAgb) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl())));
        } else if (v == tvTariff) {
            // The URL is read again at click time instead of reusing the check from onCreateView,
            // and the toast covers it having become empty since.
            if (!TextUtils.isEmpty(getCurrentTicketText())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentTicketText())));
            } else {
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * All error texts are hidden first, then only the first failing check shows its message. The
     * order of checks sets which error the user sees.
     */
    private boolean validateInput() {
        txtAnredeError.setVisibility(View.GONE);
        txtLastnameError.setVisibility(View.GONE);
        txtFirstnameError.setVisibility(View.GONE);
        txtBirthdateError.setVisibility(View.GONE);
        this.txtEmailError.setVisibility(View.GONE);
        this.txtMobileError.setVisibility(View.GONE);
        this.txtControlQuestError.setVisibility(View.GONE);
        this.txtAgbError.setVisibility(View.GONE);
        // Position 0 is the prompt label, not a salutation.
        if (this.spinnerSalut_.getSelectedItemPosition() == 0) {
            txtAnredeError.setText(R.string.select_salutation);
            txtAnredeError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.editFirstname.getText().length() == 0) {
            txtFirstnameError.setText(R.string.err_feld_leer);
            txtFirstnameError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.editLastname.getText().length() == 0) {
            txtLastnameError.setText(R.string.err_feld_leer);
            txtLastnameError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.editBirthdate.getText().length() == 0) {
            txtBirthdateError.setText(R.string.err_feld_leer);
            txtBirthdateError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.mBirthDate == null
                || this.mBirthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            // The picked date is compared with the current time in milliseconds, so a birth date
            // one day ahead is rejected while any earlier date passes.
            txtBirthdateError.setText(R.string.err_date_incorrect);
            txtBirthdateError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.getEmailError() != 0) {
            // getEmailError runs a second time only to fetch the message id; the text has not
            // changed in between, so it returns the same id as the test.
            this.txtEmailError.setText(this.getEmailError());
            this.txtEmailError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.editMobile.getText().length() == 0) {
            this.txtMobileError.setText(R.string.err_feld_leer);
            this.txtMobileError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.spinnerControlQuest_.getSelectedItemPosition() <= 0) {
            // The prompt label given to populateSpinnerArrays sits at position 0. A position of
            // -1, AdapterView.INVALID_POSITION, means nothing is selected, as before the questions
            // arrive, and the same test catches it.
            this.txtControlQuestError.setText(R.string.lbl_frage_waehlen);
            this.txtControlQuestError.setVisibility(View.VISIBLE);
            return false;
        } else if (this.editSpecial.getText().length() == 0) {
            // This shares txtControlQuestError with the question check, so at most one of the two
            // messages is visible.
            this.txtControlQuestError.setText(R.string.err_feld_leer);
            this.txtControlQuestError.setVisibility(View.VISIBLE);
            return false;
        } else if (!this.cbAcceptAgb.isChecked()) {
            this.txtAgbError.setText(R.string.err_accept_agb);
            this.txtAgbError.setVisibility(View.VISIBLE);
            return false;
        } else if (layoutTariff.getVisibility() == View.VISIBLE && !this.cbAcceptTariff.isChecked()) {
            // The tariff check applies only when onCreateView showed the tariff row. It reuses
            // txtAgbError, so it can appear only once the Agb box is checked.
            this.txtAgbError.setText(R.string.err_accept_tariff);
            this.txtAgbError.setVisibility(View.VISIBLE);
            return false;
        }
        // Reached only when every check passed, which sendRegistration relies on for its array
        // indexes.
        return true;
    }

    /**
     * Returns 0 when valid. Empty input gives err_feld_leer and input rejected by EmailValidator
     * gives err_email_invalid.
     */
    private int getEmailError() {
        int res = 0;
        // Only length 0 counts as empty: an address made of spaces is handed to EmailValidator and
        // judged there.
        if (this.editEmail.getText().length() > 0) {
            EmailValidator validator = new EmailValidator();
            boolean isEmailOk = validator.isValid(this.editEmail.getText().toString());
            if (!isEmailOk) {
                res = R.string.err_email_invalid;
            }
        } else {
            res = R.string.err_feld_leer;
        }
        return res;
    }

    /**
     * Opens the date dialog starting at mBirthDate, so reopening it shows the last picked date, or
     * the current date before any pick. The chosen date returns through
     * RegistrationBirthDateSetListener. Package-private so RegistrationBirthDateFocusListener can
     * call it.
     */
    final void showBirthDatePicker() {
        boolean[] columns = new boolean[]{true, true, false};
        DatePickCallback bdSetListener = new RegistrationBirthDateSetListener(this);
        AppDialog.showDatePickDialog(getActivity(), getString(R.string.lbl_geburtsdatum), null, columns, null, mBirthDate, null, false,
                    bdSetListener).show();
    }

    /**
     * Called only after validateInput, so both spinner positions are non-zero and index real keys.
     * Free text is HTML-encoded so markup characters cannot break the XML; keys and the formatted
     * date are appended as is.
     */
    private void sendRegistration() {
        StringBuilder req = new StringBuilder("<regData>");
        /*
        <name>	Vorname
        <surname>	Nachname
        <birthDate>	Geburtsdatum
        <email>	E-Mail Adresse des Benutzers
        <salutation>	Werte: BF_ANREDE_HERR / BF_ANREDE_FRAU
        <mobilePhone>	Mobiltelefonnummer
        <controlQuestion>	Wert, Key der gewählten Frage
        <controlAnswer>	Selbsteigebener Value für die gewählte Frage aus <controlQuestion>

         */
        req.append("<orgId>").append(ActiveKvpHolder.kvpId).append("</orgId>");
        req.append("<name>").append(TextUtils.htmlEncode(this.editFirstname.getText().toString())).append("</name>");
        req.append("<surname>").append(TextUtils.htmlEncode(this.editLastname.getText().toString())).append("</surname>");
        // mBirthDate holds the picked date here because validateInput required the birth date
        // text, which the set listener writes together with mBirthDate.
        req.append("<birthDate>").append(DateFormatter.formatForRequest(mBirthDate.getTimeInMillis())).append("</birthDate>");
        req.append("<email>").append(TextUtils.htmlEncode(this.editEmail.getText().toString())).append("</email>");

        // Positions 1 and 2 are the only possibilities, so the key is BF_ANREDE_HERR or
        // BF_ANREDE_FRAU; picking the third label, position 2, sends BF_ANREDE_FRAU.
        req.append("<salutation>").append(sSalutKeys[this.spinnerSalut_.getSelectedItemPosition()]).append("</salutation>");
        req.append("<mobilePhone>").append(TextUtils.htmlEncode(this.editMobile.getText().toString())).append("</mobilePhone>");
        // The key comes from the array built alongside the spinner labels in onDataAvailable, so
        // the chosen label and the sent key share one index.
        req.append("<controlQuestion>").append(mSpecialKeys[this.spinnerControlQuest_.getSelectedItemPosition()]).append("</controlQuestion>");
        req.append("<controlAnswer>").append(TextUtils.htmlEncode(this.editSpecial.getText().toString())).append("</controlAnswer>");

        req.append("</regData>");

        // This process name must match the branch in onDataAvailable that handles the result.
        RequestHelper.sendRequest(this, getActivity(), "web.NewRegisterProcess", req.toString(), null, null, null, true,
                    true, true, false);
    }

    /**
     * Handles the replies to both requests this fragment sends, told apart by processname; the
     * data itself is read from ErrorStore, not passed in.
     */
    @Override
    public void onDataAvailable(String processname) {
        // A non-empty stored error message wins for every process and is shown instead of handling
        // the result.
        String msg = ErrorStore.getErrorMessage();
        // TextUtils.isEmpty is true for null as well as "", so a missing message also counts as
        // success.
        if (TextUtils.isEmpty(msg)) {
            // When no error is stored, a process name other than these two is ignored.
            if (processname.equals("generic.FetchControlQuestionProcess")) {
                HashMap<String, String> questions = ErrorStore.getControlQuestions();
                // With no questions, the spinner and key arrays keep their previous contents.
                if (questions != null && questions.size() > 0) {
                    // One extra slot beyond the questions, for the prompt at position 0.
                    mSpecialKeys = new String[questions.size() + 1];
                    mSpecialLabels = new String[questions.size() + 1];
                    populateSpinnerArrays(questions, mSpecialKeys, mSpecialLabels, getString(R.string.lbl_frage_waehlen));
                    // Keys and labels go to setupSpinner together, so one spinner position indexes
                    // both arrays.
                    setupSpinner(this.spinnerControlQuest_, "-", mSpecialKeys, mSpecialLabels, true);
                }
            } else if (processname.equals("web.NewRegisterProcess")) {
                // When isRegistrationOk is false and no error message is stored, the reply is
                // dropped without any dialog.
                if (ErrorStore.isRegistrationOk()) {
                    // The value handed on as pin is the mobile number as typed.
                    String pin = this.editMobile.getText().toString();
                    // The OK button of this success dialog goes to PinRequestClickListener, which
                    // gets this fragment and the mobile number.
                    AppDialog.showTitledDialog(getContext(), getString(R.string.title_Informations),
                                getString(R.string.msg_register_success), 0, R.string.polish_command_ok,
                                new PinRequestClickListener(this, pin), false);
                }
            }
        } else {
            // A fixed title_Fehler title is passed with the message here, unlike in
            // SettingsFragment.
            showErrorDialog(msg, getString(R.string.title_Fehler));
        }
    }

    @Override
    public String getScreenName() {
        return "ChangeUserDataFragment";
    }
}
