/*
 * Shows the login screen and signs the user in with a mobile number and PIN. The text watcher
 * enables the login button only once both fields are long enough. login() writes the number as
 * "uid" into RegionDatabase, then sends the activation request with this fragment as listener.
 * onDataAvailable reads the outcome from ErrorStore. On failure it clears "uid" again. On success
 * it may store the PIN, stores the credentials, deletes the uid and navigates according to navTo.
 * enableRegistration must be called before the view is created, because showRegister is only read
 * in onCreateView.
 */
package de.norlalin.htd.android.lib.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.KeyboardUtils;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegionType;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

public class LoginFragment extends BaseFragment implements
        TextWatcher, View.OnClickListener, View.OnKeyListener, DialogResultListener {

    private EditText mobileInput = null;
    private TextView pinInput = null;
    private Button registerButton = null;
    private Button loginButton = null;
    private TextView forgotPinView;
    private CheckBox savePinCheckBox;

    /**
     * Filled from the arguments in onCreate. navTo is defaulted to "home" there, so
     * onDataAvailable can call equals on it without a null check.
     */
    private String tel;
    private String message;
    private String navTo;

    /**
     * Read only in onCreateView, so setting it later has no effect on a view that already exists.
     */
    private boolean showRegister = false;

    public LoginFragment() {
        super();
    }

    /**
     * Factory - method for creating the fragment
     * @param message - the info message
     * @param tel - optional telephone number
     * @param navTo - navigation target after login: 'home' (default) switches to the home screen,
     *                'back' calls onBackPressed(), 'abo' opens the abo screen
     * @return - the fragment
     */
    public static LoginFragment newInstance(final String message, @Nullable final String tel, @Nullable String navTo) {
        final Bundle args = new Bundle();
        args.putString("msg", message);
        // Empty values are left out of the bundle, so onCreate falls back to its defaults: tel
        // becomes "" and navTo "home".
        if(!StringUtils.isEmpty(tel)) {
            args.putString("tel", tel);
        }
        if(!StringUtils.isEmpty(navTo)) {
            args.putString("navTo", navTo);
        }
        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call this method for enabling self-registration
     */
    public void enableRegistration() {
        showRegister = true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            message = getArguments().getString("msg");
            tel = getArguments().getString("tel", "");
            navTo = getArguments().getString("navTo");
        }
        // Covers both a missing key and an empty string, so navTo is always one of the caller's
        // values or "home".
        if(StringUtils.isEmpty(navTo)){
            navTo = "home";
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.debug("Login", "onCreateView()");

        final View v = inflater.inflate(R.layout.screen_login, container, false);

        mobileInput = v.findViewById(R.id.inputMob);
        // Prefills the number from BaseFragment; a tel passed in the arguments overwrites it
        // further down.
        mobileInput.setText(getMobileNumber());
        mobileInput.setOnKeyListener(this);
        mobileInput.addTextChangedListener(this);

        savePinCheckBox = v.findViewById(R.id.htd_frag_loginregister_savepin);

        pinInput = v.findViewById(R.id.inputPin);
        // The PIN field takes digits only and is masked. Both fields share this fragment as key
        // and text listener.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        pinInput.setOnKeyListener(this);
        pinInput.addTextChangedListener(this);

        forgotPinView = v.findViewById(R.id.btn_pin_forgotten);

        registerButton = v.findViewById(R.id.btn_to_reg);
        // The button only gets a click listener when registration is enabled. onClick still
        // compares against its id, so the field must be non-null.
        if (showRegister) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(this);
        }

        loginButton = v.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        // Login - Modus 2 - PIN wurde vergessen oder noch nicht vergeben
        if (message != null) {
            // With a message present, the explanation and the forgot-PIN link are shown. Without
            // one, forgotPinView never gets a click listener.
            final TextView explanationView = v.findViewById(R.id.login_expl_ext);
            explanationView.setText(message);
            explanationView.setVisibility(View.VISIBLE);
            forgotPinView.setVisibility(View.VISIBLE);
            forgotPinView.setOnClickListener(this);
        }

        // A number passed through newInstance takes precedence over the one from
        // getMobileNumber().
        if(StringUtils.isNotEmpty(tel)){
            mobileInput.setText(tel);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // init title
        showMessage(getString(R.string.btn_login));
    }

    @Override
    public void onClick(final View v) {
        // switch to register screen
        if (v.getId() == registerButton.getId()) {
            ((HTDActivity) getActivity()).switchToMenuItem(880);
        }
        else if (v.getId() == loginButton.getId()) {
            // Closes the soft keyboard before the request starts, so it does not cover the result
            // dialog or the next screen.
            KeyboardUtils.hideKeyboard(mobileInput) ;
            login();
        }
        else if(v.getId() == forgotPinView.getId()) {
            //reset password
            ((HTDActivity)getActivity()).switchToMenuItem(R.string.title_PIN_vergessen);
        }
    }

    /**
     * try to login a user
     */
    private void login() {
        // No validation happens here. The only gate is the enabled state set in afterTextChanged,
        // which also guards the Enter-key path in onKey.
        final String mobile = mobileInput.getText().toString();
        final String pin = pinInput.getText().toString();

        // Resets the shared region type before the request, so a LOGPAY or NOTLOGPAY value left by
        // an earlier fetchFeatures does not carry into this login.
        ErrorStore.setRegionType(RegionType.UNKNOWN);

        // The number is written as uid before the request. onDataAvailable blanks it again if the
        // response carries an error.
        RegionDatabase.getInstance(getActivity()).setValue("uid", mobile);

        // call login service
        RequestHelper.sendRequest(this, getActivity(), "generic.FreischaltenProzess", null,
                "nutzerFreischalten", pin, null, true, false, true, false);
    }

    @Override
    public void onDataAvailable(final String process) {
        // An empty error message from ErrorStore means success. length() is called directly, so a
        // non-null value is expected.
        final String errorMessage = ErrorStore.getErrorMessage();

        // check if an error occured
        if (errorMessage.length() != 0) {
            RegionDatabase.getInstance(getActivity()).setValue("uid", "");
            super.showErrorDialog(errorMessage, errorMessage);
        } else {
            // check if we should store the PIN
            if(savePinCheckBox.isChecked()) {
                // Stored under STORED_PIN only when the box is ticked. commit() writes
                // synchronously before the credentials are stored below.
                final SharedPreferences.Editor edit = PreferenceStore.getPreferences().edit();
                edit.putString("STORED_PIN", pinInput.getText().toString());
                edit.commit();
            }

            // store phonenumber and PIN
            ParamBuilder.storeCredentials(getActivity(), mobileInput.getText().toString(),
                    pinInput.getText().toString());

            // if we have an uid within the database (old login)
            // we have to delete it to switch to the new login
            if (RegionDatabase.getInstance(getActivity()).getValue("uid").length() > 0) {
                // Because login() wrote the number as uid, this branch runs whenever the entered
                // number was non-empty.
                RegionDatabase.getInstance(getActivity()).deleteUid();
            }

            // navigate user
            if(navTo.equals("back")){
                // Any navTo other than "back", "home" or "abo" leaves the user on this screen
                // after a successful login.
                getHtdActivity().onBackPressed();
            }
            else if(navTo.equals("home")) {
                // Clears the region type, the logpay flag and the feature cache, so the next
                // fetchFeatures for the newly logged-in user goes to the backend instead of
                // returning an older user's cached flag.
                ErrorStore.setRegionType(RegionType.UNKNOWN);
                ErrorStore.setLogpayFlag(false);

                // clear cached values
                LogpayFeatureCache.getInstance().clearCache();

                ((HTDActivity)getActivity()).switchToMenuItem(R.id.btn_Home);

            }
            else if(navTo.equals("abo")){
                // clear backstack
                getActivity().getSupportFragmentManager().popBackStack();
                // switch view
                AboFragment fragment = new AboFragment();
                // The flag tells AboFragment to run its feature check. This happens after
                // popBackStack, so the login screen is not returned to.
                Bundle bundle = new Bundle();
                bundle.putBoolean("check_abo_feature", true);
                fragment.setArguments(bundle);
                this.showFragment(fragment);
            }
        }

        Logger.debug("Login", "onDataAvailable()");
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // jump to next edit view using enter key
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter on the mobile field moves focus to the PIN. Enter on the PIN field logs in
            // only when the button is enabled. Enter is consumed in both fields even when nothing
            // happens.
            if (v == mobileInput)
                pinInput.requestFocus();
            else if (v == pinInput && loginButton.isEnabled())
                login();
            return true;
        }
        return false;
    }

    @Override
    public String getScreenName() {
        return "Login";
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher. For example, a 10-character number with the 4-digit PIN
        // "1234" enables the button, while a 9-character number keeps it disabled whatever the
        // PIN.
        if(mobileInput.getText().length() > 9 && pinInput.getText().length() >= 4) {
            loginButton.setEnabled(true);
        }
        else {
            loginButton.setEnabled(false);
        }
    }
}
