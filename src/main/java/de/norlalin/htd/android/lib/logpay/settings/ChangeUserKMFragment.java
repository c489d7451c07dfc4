package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DatePickCallback;
import de.norlalin.htd.android.lib.util.DateUtils;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.MapUtils;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegisterResponse;
import de.norlalin.htd.android.lib.util.RegistrationInfo;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.UserData;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * @brief Fragment to change the control medium (KontrollMedium)
 */
@SuppressWarnings("java:S2160")
public class ChangeUserKMFragment extends de.norlalin.htd.android.lib.BaseFragment
        implements DialogResultListener {

    /**
     * The PIN
     */
    String pin;

    /**
     * The original data
     */
    UserData originalData;

    /**
     * The edited data
     */
    UserData editedData;

    /**
     * part of the view
     */
    private TextView mediumErrorView;

    /**
     * part of the view
     */
    TextView validityView;

    /**
     * Selected validity date. It is created in onCreate and replaced by stored data or the picker.
     * SaveClickListener reads it only while validityView is visible.
     */
    Calendar validityCalendar;

    /**
     * part of the view
     */
    Spinner mediumSpinner = null;

    /**
     * part of the view
     */
    private ImageView helpView = null;

    /**
     * part of the view
     */
    EditText numberField = null;

    /**
     * KM Abkuerzungen
     */
    String[] mediumCodes = new String[0];

    /**
     * KM langen Namen
     */
    private String[] mediumLabels = new String[0];

    /**
     * true once changed data has been sent
     */
    boolean changed = false;

    /**
     * initializes a new instance
     *
     * @param pin the pin value
     *
     * @return a new instance of ChangeUserKMFragment
     */
    public static ChangeUserKMFragment newInstance(String pin) {
        ChangeUserKMFragment f = new ChangeUserKMFragment();

        Bundle arguments = new Bundle();
        arguments.putString("pin", pin);
        f.setArguments(arguments);

        return f;
    }

    /**
     * called when creating the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pin = getArguments().getString("pin");
        // display header
        showMessage(getString(R.string.spinner_control_medium_header));

        validityCalendar = Calendar.getInstance();
    }

    // override
    @Override
    public void onResume() {
        super.onResume();
        // display header
        showMessage(getString(R.string.spinner_control_medium_header));
    }

    // override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // get view
        View v = inflater.inflate(R.layout.frag_change_user_km, container, false);

        // obtain input fields
        mediumSpinner = v.findViewById(R.id.spinner_control_medium);
        Button actionButton = v.findViewById(R.id.button_action);
        numberField = v.findViewById(R.id.edit_control_medium_number);
        mediumErrorView = v.findViewById(R.id.medium_error);
        validityView = v.findViewById(R.id.edit_validity);
        // Number, error and validity views stay hidden until showMediumFields handles a selected
        // medium.
        numberField.setVisibility(View.GONE);
        mediumErrorView.setVisibility(View.GONE);
        validityView.setVisibility(View.GONE);

        // help "button"
        helpView = v.findViewById(R.id.button_help);
        helpView.setOnClickListener(new HelpClickListener(ChangeUserKMFragment.this));
        helpView.setVisibility(View.GONE);
        // Gaining focus and tapping both open the validity picker.
        validityView.setOnFocusChangeListener(new ValidityFocusListener(ChangeUserKMFragment.this));
        validityView.setOnClickListener(new ValidityClickListener(ChangeUserKMFragment.this));

        // register handlers
        mediumSpinner.setOnItemSelectedListener(new MediumSelectedListener(ChangeUserKMFragment.this));
        actionButton.setOnClickListener(new SaveClickListener(ChangeUserKMFragment.this));

        // run the registration process to get the medium list
        SharedPreferences prefs =  PreferenceStore.getPreferences();
        try {
            // A missing or non-numeric "pkvp" value makes Integer.parseInt throw
            // NumberFormatException. The error dialog then shows and no request is sent.
            RegistrationInfo registrierInfo =  new RegistrationInfo();
            RegionDatabase dbInstance = RegionDatabase.getInstance(getActivity());
            String alId = dbInstance.getValue("pkvp");
            registrierInfo.kvpId = Integer.parseInt(alId);

            // registration mode
            registrierInfo.mode = 0;
            // required count of bonus checks
            registrierInfo.creditCheckCount = prefs.getInt("ANZ_BONI_PRUEF", 0);
            // Step one of two. The register reply supplies the medium list, and only then does
            // onDataAvailable ask for the user data. This way mediumCodes is filled before the
            // stored medium is selected.
            de.norlalin.htd.android.lib.util.RequestHelper.sendRequest(
                    this,
                    getActivity(),
                    "web.RegisterProzess",
                    registrierInfo.toXml(true),
                    null,
                    null,
                    null,
                    true,
                    true,
                    true,
                    false);
        } catch (NumberFormatException ignore) {
            showErrorDialog(getString(R.string.err_download_init_data), "");
        }

        // finished
        return v;

    }

    /**
     * Shows medium fields
     *
     * @param medium medium
     */
    final void showMediumFields(String medium) {
        // Photo identification shows only the help icon. Other media show number and validity.
        // Stored values are restored only when the stored medium is selected, otherwise both
        // fields are cleared, as for a record without a medium (null).
        if ("KM_FOTOIDENTIFICATION".equals(medium)) {
            validityView.setVisibility(View.GONE);
            numberField.setVisibility(View.GONE);
            helpView.setVisibility(View.VISIBLE);
        } else {
            if (originalData != null && medium != null && medium.equals(originalData.getMediumCode())) {
                numberField.setText(originalData.getMediumNumber());
                if (originalData.getMediumValidity() != null) {
                    validityCalendar = Calendar.getInstance();
                    validityCalendar.setTime(originalData.getMediumValidity());

                    if (isCreditCard(originalData.getMediumCode())) {
                        validityView
                                .setText(DateUtils.formatCardValidity(validityCalendar));
                    } else {
                        validityView
                                .setText(DateUtils.formatDate(validityCalendar));
                    }
                }
            } else {
                numberField.setText("");
                validityView.setText("");
            }
            helpView.setVisibility(View.GONE);
            numberField.setVisibility(View.VISIBLE);
            // The filter limits typed characters, spaces included. validateInput then counts
            // without spaces: exactly 8 for credit cards, 10 for passports, 4 to 8 for others.
            if(medium.equals("KM_KREDITKARTE")){
                numberField.setHint(R.string.hint_last_digits_cc_number);
                numberField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
            } else {
                numberField.setHint(R.string.lbl_km_nr);
                numberField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
            }
            numberField.requestFocus();

            validityView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataAvailable(String process) {
        String errMsg = de.norlalin.htd.android.lib.util.ErrorStore.getErrorMessage();
        if (TextUtils.isEmpty(errMsg)) {
            // erfolgreich
            if (process.equals("web.RegisterProzess")) {
                // extract available km
                RegisterResponse response = ErrorStore.getRegisterResponse();

                if (response != null) {
                    // One extra slot holds the "-" placeholder at index 0, so spinner position i
                    // maps to mediumCodes[i]. For example, 3 media from the server give arrays of
                    // length 4. A null response loads nothing and skips the user data request.
                    int size = response.getControlMedia().size();
                    mediumCodes = new String[ size + 1];
                    mediumLabels = new String[ size + 1];
                    loadMediums(response.getControlMedia(), mediumCodes, mediumLabels);

                    // read data
                    de.norlalin.htd.android.lib.util.RequestHelper.sendRequest(
                            ChangeUserKMFragment.this,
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

                }

            } else if (process.equals("generic.ChangeUserDataProcess")) {
                // if user data changed
                if (changed) {

                    // go back
                    getHtdActivity().onBackPressed();

                } else {
                    // not changed, event from onCreateView
                    // extract user data
                    originalData = ErrorStore.getUserData();
                    // copy the original data
                    try {
                        // editedData is a separate copy, so SaveClickListener can compare it
                        // against originalData.
                        editedData = (UserData) originalData.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                    if (originalData != null) {

                        // setup km spinner
                        setupSpinner(mediumSpinner, originalData.getMediumCode(), mediumCodes, mediumLabels, true);

                        showMediumFields(originalData.getMediumCode());

                        numberField.setText(originalData.getMediumNumber());
                        // Validity is shown only when its view is visible, which excludes photo
                        // identification.
                        if ((originalData.getMediumValidity() != null) && (validityView.getVisibility() == View.VISIBLE)) {
                            validityCalendar = Calendar.getInstance();
                            validityCalendar.setTime(originalData.getMediumValidity());

                            if (isCreditCard(originalData.getMediumCode())) {
                                validityView
                                        .setText(DateUtils.formatCardValidity(validityCalendar));
                            } else {
                                validityView
                                        .setText(DateUtils.formatDate(validityCalendar));
                            }
                        }

                    }
                }
            }
        } else {

            // got error, show error message
            showErrorDialogWithListener(errMsg, getString(R.string.title_Fehler), new ErrorDismissListener(ChangeUserKMFragment.this));
        }
    }

    /**
     * Parses control media from server response
     *
     * @param src         server response map Key: mediumCode Value: Medium name
     * @param mediumCodes a code of medium
     * @param mediumLabels a label of medium
     */
    private void loadMediums(Map<String, String> src, String[] mediumCodes, String[] mediumLabels) {
        // Index 0 is the "-" placeholder that validateInput rejects. Server media follow from
        // index 1 in the order MapUtils.sort returns. Both arrays need src.size() + 1 entries.
        Map<String, String> result = MapUtils.sort(src, MapUtils.DEFAULT_ORDER);

        mediumCodes[0] = "-";
        mediumLabels[0] = getString(R.string.spinner_initial_emptyitem);

        int i = 1;
        for (Iterator<String> iterator = result.keySet().iterator(); iterator.hasNext(); i++) {
            String key = iterator.next();
            mediumCodes[i] = key;
            mediumLabels[i] = result.get(key);
        }
    }

    /**
     * Exact code match, and mediumCode must not be null.
     */
    final boolean isCreditCard(String mediumCode) {
        return mediumCode.equals("KM_KREDITKARTE");
    }

    /**
     * Shows validity picker
     *
     * @param hideDay true if the day should be hidden
     */
    void showValidityPicker(boolean hideDay) {
        boolean[] cfg = {true, true, false};

        DatePickCallback listener = new ValidityDateListener(ChangeUserKMFragment.this);
        AppDialog dialog = AppDialog.showDatePickDialog(getActivity(),
                getString(R.string.lbl_GueltigBis),
                null,
                cfg,
                null,
                validityCalendar,
                null,
                false,
                listener);

        // For credit cards the platform's "day" column inside the picker is hidden, leaving month
        // and year. If that id is not found, the day column stays.
        if (hideDay) {
            String idDay = "day";
            View pickerDay = dialog.findViewById(R.id.datepick_htd1)
                    .findViewById(Resources.getSystem().getIdentifier(idDay, "id", "android"));

            if (pickerDay != null) {

                pickerDay.setVisibility(View.GONE);
            }
        }

        // Shown only after the day column has been adjusted.
        dialog.show();
    }

    /**
     * Validates user input
     *
     * @return true if user input is valid
     */
    final boolean validateInput() {
        // hide all errors
        mediumErrorView.setVisibility(View.GONE);

        // check values
        String mediumCode = mediumCodes[mediumSpinner.getSelectedItemPosition()];
        boolean result;
        // The "-" placeholder fails without any error text. The length rules below all count the
        // number without spaces.
        if ("-".compareTo(mediumCode) == 0) {
            // nothing selected
            result = false;
        } else if (mediumCode.startsWith("KM_DPA") ||
                mediumCode.startsWith("KM_REISEPASS")) {

            //passport number must be of 10 chars length
            result = checkLength(numberField, 10, 10, R.string.lbl_info_DPA);

        } else if (mediumCode.startsWith("KM_KREDITKARTE")) {

            //only the last 8 digits of the credit card number
            result = checkLength(numberField, 8, 8, R.string.hint_last_digits_cc_number);

        } else {

            //other control media must be of 4 to 8 chars length
            result = checkLength(numberField, 4,8, R.string.err_km_length);
        }

        return result;
    }

    /**
     * Bounds are inclusive and spaces are removed first, so "1234 5678" counts as 8. On failure
     * the given message is shown in mediumErrorView.
     */
    private boolean checkLength(EditText field, int minLength, int maxLength, int errMessage) {

        String strippedString = field.getText().toString().replace(" ", "");

        boolean result = (strippedString.length() >= minLength) && (strippedString.length() <= maxLength);
        if (!result) {

            mediumErrorView.setVisibility(View.VISIBLE);
            mediumErrorView.setText(errMessage);
        }

        return result;
    }

    @Override
    public String getScreenName() {
        return "ChangeUserKM";
    }
}
