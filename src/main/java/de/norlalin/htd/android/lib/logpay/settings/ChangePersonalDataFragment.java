/*
 * Lets a signed-in user edit name, salutation, birth date and, when none is stored, email.
 * onCreate reads the pin from the arguments, onCreateView asks the server for the current data,
 * and onDataAvailable keeps it as originalData, clones it into editedData and fills the form. On
 * the action button, validateInput checks the form, fillUserData copies it into editedData, and
 * only a copy that differs from the loaded data is sent as "web.SetCustomerProcess". The two
 * listener classes feed birthDate and birthDateView from the date picker.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.UserData;

import java.util.Calendar;

/**
 * @brief Fragment to change user data
 */
@SuppressWarnings("java:S2160")
public class ChangePersonalDataFragment extends de.norlalin.htd.android.lib.BaseFragment implements
        View.OnClickListener, DialogResultListener {

    /**
     * Its item positions line up with salutationValues because setupSpinner builds the adapter
     * from salutationResIds in the same order.
     */
    private Spinner salutationSpinner;
    private EditText lastNameField;
    private EditText firstNameField;
    /**
     * Package-private so that PersonalDataBirthDateListener can write the formatted picked date
     * into it.
     */
    TextView birthDateView;
    private EditText emailField;
    private TextView lastNameError;
    private TextView firstNameError;
    private TextView birthDateError;
    private TextView emailError;
    /**
     * Data as loaded from the server. It is null until the first "generic.ChangeUserDataProcess"
     * reply and is never edited afterwards, so it serves as the baseline for the change check.
     */
    private UserData originalData;
    /**
     * Clone of originalData that fillUserData overwrites from the form. onClick compares it with
     * originalData to decide whether a request is needed.
     */
    private UserData editedData;
    private Button actionButton;
    private Button addressButton;
    /**
     * Sent with both requests. It is set in onCreate from the arguments bundle.
     */
    private String pin;

    /**
     * Server codes for the salutation. Index i matches salutationResIds[i] and the spinner
     * position, so both arrays must keep the same order and length.
     */
    private String[] salutationValues = new String[]{"BF_ANREDE_HERR", "BF_ANREDE_FRAU"};

    private int[] salutationResIds = new int[]{R.string.lbl_reg_anrede_herr, R.string.lbl_reg_anrede_frau};

    /**
     * initializes a new instance
     *
     * @param pin the pin value
     *
     * @return a new instance of ChangePersonalDataFragment
     */
    public static ChangePersonalDataFragment newInstance(String pin) {
        // The pin travels in the arguments bundle under "pin". onCreate reads it back under that
        // key.
        ChangePersonalDataFragment f = new ChangePersonalDataFragment();
        Bundle arguments = new Bundle();
        arguments.putString("pin", pin);
        f.setArguments(arguments);
        return f;
    }

    /**
     * true once changed user data has been sent
     */
    boolean changed = false;

    /**
     * the selected birth date
     */
    Calendar birthDate = Calendar.getInstance();

    // override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form with all error labels hidden, then requests the current user data. The
        // fields stay empty until onDataAvailable gets the "generic.ChangeUserDataProcess" reply.
        // pin is already set here because onCreate runs before onCreateView.
        super.onCreateView(inflater, container, savedInstanceState);

        // get view
        View v = inflater.inflate(R.layout.frag_change_user_data, container, false);

        // obtain input fields
        salutationSpinner = v.findViewById(R.id.spinner_anrede);
        lastNameField = v.findViewById(R.id.edit_lastname);
        firstNameField = v.findViewById(R.id.edit_firstname);
        birthDateView = v.findViewById(R.id.edit_birth_date);
        emailField = v.findViewById(R.id.edit_email);
        actionButton = v.findViewById(R.id.button_action);
        addressButton = v.findViewById(R.id.button_address);
        lastNameError = v.findViewById(R.id.lastname_error);
        firstNameError = v.findViewById(R.id.firstname_error);
        birthDateError = v.findViewById(R.id.birthday_error);
        emailError = v.findViewById(R.id.email_error);
        // Error labels start hidden. validateInput shows at most one of them at a time.
        lastNameError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);

        // register handlers
        actionButton.setOnClickListener(this);
        // Both buttons share this fragment as listener, and onClick tells them apart by identity.
        addressButton.setOnClickListener(this);

        // hole Benutzerdaten
        de.norlalin.htd.android.lib.util.RequestHelper.sendRequest(this,
                getActivity(),
                "generic.ChangeUserDataProcess",
                "",
                "getUserData",
                pin,
                null,
                true,
                false,
                true,
                false);

        // finished
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments that newInstance sets.
        pin = getArguments().getString("pin");
    }

    // override
    @Override
    public void onPause() {
        super.onPause();
    }

    // override
    @Override
    public void onResume() {
        // The header is set on every resume, so it is restored whenever this screen becomes
        // visible again, for example after returning from the address screen.
        super.onResume();
        // display header
        showMessage(getString(R.string.lbl_personal_data));
    }

    // override
    @Override
    public void onClick(View v) {
        // birthDateView only reaches this handler after enableBirthDateInput has registered it.
        if (v == actionButton) {
            // On failure validateInput has already shown one error label, and nothing else
            // happens.
            if (validateInput()) {
                // Must run before the equals check, so that editedData holds the current form
                // values.
                fillUserData();
                // Relies on UserData.equals, so an unchanged form goes back without any request.
                if (!editedData.equals(originalData)) {
                    // Set before sending. If the request then fails, ExitOnDismissListener keeps
                    // the screen open so the edits stay.
                    changed = true;
                    // set user data
                    Calendar cal = Calendar.getInstance();
                    // validateInput has already rejected an empty date text, so fillUserData has
                    // set a birth date to convert here.
                    cal.setTime(editedData.getBirthDate());
                    // Names and email are HTML-escaped because they are embedded as XML text. The
                    // salutation is always one of salutationValues and is sent as is.
                    String msg = "<name>" + TextUtils.htmlEncode(editedData.getFirstName()) +
                            "</name><surname>" + TextUtils.htmlEncode(editedData.getLastName()) +
                            "</surname><salutation>" + editedData.getSalutation() +
                            "</salutation><birthDate>" + DateUtils.formatForRequest(cal, false) + "</birthDate>";
                    // Email is only sent while its field is enabled, which populateFields does
                    // only when no email is stored.
                    if (emailField.isEnabled())
                        msg += "<email>" + TextUtils.htmlEncode(editedData.getEmail()) + "</email>";
                    // The reply arrives in onDataAvailable under "web.SetCustomerProcess", where
                    // success leaves the screen.
                    de.norlalin.htd.android.lib.util.RequestHelper.sendRequest(this,
                            getActivity(),
                            "web.SetCustomerProcess",
                            msg,
                            null,
                            pin,
                            null,
                            true,
                            false,
                            true,
                            false);
                } else {
                    // the user did not change anything
                    getHtdActivity().onBackPressed();
                }
            }
        } else if (v == addressButton) {
            // The address screen gets its own copy, so its edits do not touch editedData directly.
            // If cloning throws, an empty Address is passed instead.
            Address clonedAddress = new Address();
            try {

                clonedAddress = (Address) editedData.getAddress().clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            showFragment(ChangeUserAddressFragment.newInstance(clonedAddress));
        } else if (v == birthDateView) {
            showBirthDatePicker();
        }
    }

    /**
     * Checks the correctness of input data
     *
     * @return true, if data is valid, false otherwise
     */
    private boolean validateInput() {
        // error message
        int errMsg;
        // temporary variable
        boolean result = false;

        // clear error fields
        lastNameError.setVisibility(View.GONE);
        // Each call starts from a clean form, so the old error of a field that is now correct
        // disappears.
        firstNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);

        // Checks stop at the first failure: first name, last name, birth date text, birth date not
        // after now, then email only while editable.
        if (firstNameField.getText().length() == 0) {
            errMsg = R.string.err_feld_leer;
            firstNameError.setText(errMsg);
            firstNameError.setVisibility(View.VISIBLE);
        } else if (lastNameField.getText().length() == 0) {
            errMsg = R.string.err_feld_leer;
            lastNameError.setText(errMsg);
            lastNameError.setVisibility(View.VISIBLE);
        } else if (birthDateView.getText().length() == 0) {
            errMsg = R.string.err_feld_leer;
            birthDateError.setText(errMsg);
            birthDateError.setVisibility(View.VISIBLE);
        } else if ((birthDate == null)  || (birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis())) {
            errMsg = R.string.err_date_incorrect;
            birthDateError.setText(errMsg);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (emailField.isEnabled() && validateEmail() != 0) {
            errMsg = validateEmail();
            emailError.setText(errMsg);
            emailError.setVisibility(View.VISIBLE);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns 0 when the email is valid, otherwise the string resource id of the error: empty
     * gives err_feld_leer, malformed gives err_email_invalid.
     */
    private int validateEmail() {
        // error message
        int errMsg = 0;

        // validate email address
        int emailLen = this.emailField.getText().length();

        if (emailLen > 0) {
            EmailValidator emailValidator = new EmailValidator();
            if (!emailValidator.isValid(this.emailField.getText().toString())) {
                errMsg = R.string.err_email_invalid;
            }
        } else {
            errMsg = R.string.err_feld_leer;
        }

        return errMsg;
    }

    /**
     * Fills given Userdata from UserDataPage
     */
    private void fillUserData() {

        // salutation
        if (salutationValues.length > 0) {
            // The spinner position indexes salutationValues directly, because setupSpinner built
            // the adapter in the same order.
            int selectedItem = salutationSpinner.getSelectedItemPosition();
            // The spinner only offers as many items as salutationResIds, which has the same length
            // as salutationValues, so the position is always a valid index here.
            editedData.setSalutation(salutationValues[selectedItem]);
        }

        // Names are taken as typed, without trimming. validateInput only rejects length zero, so a
        // lone space passes.
        editedData.setLastName(lastNameField.getText().toString());
        editedData.setFirstName(firstNameField.getText().toString());

        // birthday
        if (birthDateView.getText().length() > 0) {
            // An empty date text keeps the birth date cloned from originalData.
            editedData.setBirthDate(DateUtils.parseDate(birthDateView.getText().toString()));
        }

        if (emailField.isEnabled()) {
            // An empty email text leaves the cloned email unchanged.
            if (emailField.getText().length() > 0) {
                editedData.setEmail(emailField.getText().toString());
            }
        }
    }

    /**
     * Shows birthdate picker
     */
    final void showBirthDatePicker() {
        boolean[] cfg = {true, true, false};
        // The picker opens at the current birthDate, and PersonalDataBirthDateListener replaces that Calendar
        // with the picked one.
        DatePickCallback listener = new PersonalDataBirthDateListener(this);
        // The dialog is shown at once, and the picked value arrives later through the listener,
        // not as a return value.
        AppDialog.showDatePickDialog(getActivity(),
                getString(R.string.lbl_geburtsdatum),
                null,
                cfg,
                null,
                birthDate,
                null,
                false,
                listener).show();
    }

    @Override
    public void onDataAvailable(String process) {
        // One callback serves both requests, and the process name tells them apart. A non-empty
        // error text in ErrorStore takes precedence and shows the error dialog instead.
        String errMsg = ErrorStore.getErrorMessage();
        // TextUtils.isEmpty treats null and "" alike as no error.
        if (TextUtils.isEmpty(errMsg)) {
            // erfolgreich
            if (process.equals("generic.ChangeUserDataProcess")) {
                // if user data changed
                if (changed) {

                    // go back
                    getHtdActivity().onBackPressed();
                } else {
                    // not changed, event onCreateView
                    originalData = ErrorStore.getUserData();
                    // First reply after onCreateView. editedData is a separate copy, so the equals
                    // check in onClick can detect edits.
                    try {
                        editedData = (UserData) originalData.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    if (originalData != null) {
                        // The form is filled from editedData, the copy, so originalData stays
                        // unchanged as the comparison baseline.
                        populateFields(editedData);
                    }
                }
            } else if (process.equals("web.SetCustomerProcess")) {
                // zurueck
                if (ErrorStore.isSuccess()) {
                    // The screen is left only when ErrorStore reports success; otherwise it stays
                    // open.
                    getHtdActivity().onBackPressed();
                }
            }
        } else {
            // es ist ein fehler aufgetreten, Meldung anzeigen
            showErrorDialogWithListener(errMsg, getString(R.string.title_Fehler), new ExitOnDismissListener(this));
        }
    }

    /**
     * Enables birthdate view
     */
    private void enableBirthDateInput() {
        // Birth date is editable only when none is stored. Both a tap and gaining focus open the
        // picker.
        birthDateView.setEnabled(true);
        // A view that cannot take focus in touch mode does not gain focus on a tap, so this is
        // what lets the focus listener fire from touch.
        birthDateView.setFocusableInTouchMode(true);
        birthDateView.setOnClickListener(this);
        birthDateView.setOnFocusChangeListener(new PersonalDataBirthDateFocusListener(this));
    }

    /**
     * Fills the fields from response
     *
     * @param m the user data to show
     */
    private void populateFields(UserData m) {

        // Only view texts and enabled states change here. The data objects themselves are left
        // untouched.
        lastNameField.setText(m.getLastName());

        firstNameField.setText(m.getFirstName());


        // Keeping birthDate in sync lets the picker and the future-date check start from the
        // stored value.
        if (m.getBirthDate() != null) {

            // Copies the date into the existing birthDate Calendar instead of replacing the
            // object.
            birthDate.setTime(m.getBirthDate());

            // The same DateUtils.formatDate that the picker callback uses, so the field text looks
            // the same however it was set.
            String birthDateStr = DateUtils.formatDate(birthDate);

            birthDateView.setText(birthDateStr);

        } else {

            // if the date is not set yet, we enable the date input
            enableBirthDateInput();
        }

        // An empty stored email makes the field editable. onClick and validateInput include the
        // email only while the field is enabled.
        if (StringUtils.isNullOrEmpty(m.getEmail())) {
            emailField.setEnabled(true);
            emailField.setFocusableInTouchMode(true);
        } else {
            emailField.setText(m.getEmail());
        }

        // Runs after originalData is set, which setupSpinner needs in order to apply the stored
        // selection.
        setupSpinner(salutationSpinner, m.getSalutation(), salutationValues, salutationResIds);

    }


    /**
     * Labels are resolved in the order of descrResId, so position i matches values[i]. A negative
     * index leaves the adapter's default selection.
     */
    protected void setupSpinner(Spinner spinner, String selectedValue, String values [], int descrResId[]) {
        String descr[] = new String[descrResId.length];
        for (int i = 0; i < descrResId.length; i++) {
            descr[i] = getString(descrResId[i]);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, descr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Before any data is loaded, no selection is applied and the adapter keeps its default
        // first item.
        if (originalData != null) {
            // setup spinner initial value
            int index = indexOfValue(values, selectedValue);
            if (index >= 0) {
                spinner.setSelection(index);
            }
        }
    }

    @Override
    public String getScreenName() {
       return "ChangeUserDataFragment";
    }
}
