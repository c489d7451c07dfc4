/*
 * Shows the payment options a user can pick from, driven by flags in the fragment arguments.
 * onCreate reads the arguments, onCreateView builds the label list and attaches
 * PaymentOptionAdapter and PaymentOptionClickListener, and those helpers call back into this
 * fragment for its flag, its strings and the two navigation methods at the end. onCreate must run
 * before the view is built, since buildOptions reads the flags it sets.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

import java.util.ArrayList;

/**
 * Fragment, which shows the available payment options
 */

public class PaymentSelectionFragment extends BaseFragment {

    private NetworkInfo networkInfo = null;
    private ListView optionList;
    private boolean mnoAllowed = true;
    private boolean ccdAllowed = true;
    /**
     * Package-visible because PaymentOptionAdapter reads it to decide the powered icon; like the
     * two flags above it defaults to true when no arguments are given.
     */
    boolean newLogPayEnabled = true;
    private boolean numberRegistered = false;
    private String serviceFee = "unknown";
    private String currency = "EUR";

    private ArrayList options = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // With no arguments every field keeps its initializer, so the three option flags stay
        // true.
        if (bundle != null) {
            if(bundle.getSerializable("networkInfo")!= null){
                networkInfo = (NetworkInfo) bundle.getSerializable("networkInfo");
            }
            mnoAllowed = bundle.getBoolean("isMnoAllowed", true);
            ccdAllowed = bundle.getBoolean("isCcdAllowed", true);
            newLogPayEnabled = bundle.getBoolean("isNewLogPayEnabled", true);
            numberRegistered = bundle.getBoolean("isNumberRegistered", false);
            // Both branches give the same result: a missing fee becomes "unknown" and a missing
            // currency "EUR"; the older branch applies those defaults by hand after a plain
            // getString.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                serviceFee = bundle.getString("servicefee_mno");
                currency = bundle.getString("currency");

                if(serviceFee == null){
                    serviceFee = "unknown";
                }

                if(currency == null){
                    currency = "EUR";
                }

            }else{
                serviceFee = bundle.getString("servicefee_mno", "unknown");
                currency = bundle.getString("currency", "EUR");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        showMessage(getString(R.string.frag_title_bez_waehlen));

        View v = inflater.inflate(R.layout.frag_list, container, false);
        optionList = v.findViewById(R.id.main_listview);
        setUpList();

        return v;
    }

    /**
     * Displays the payment options by setting up the {@link ListView}
     */
    private void setUpList() {
        buildOptions();

        String[] strings = (String[]) options.toArray(new String[options.size()]);
        PaymentOptionAdapter adapter = new PaymentOptionAdapter(this, getContext(), R.layout.item_payment_option, R.id.txt_title, strings);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(new PaymentOptionClickListener(this));
    }

    /**
     * All options will be added to this list. Depending on what is enabled (like Direct Payment), more options will be provided
     */
    private void buildOptions() {
        // A new list each time, so building the view again does not append duplicate labels.
        options = new ArrayList();

        options.add(getString(R.string.btn_login));
        options.add(getString(R.string.polish_command_registrieren));

        // Credit card appears if either flag is set; e.g. new LogPay off, ccd off and MNO on gives
        // login, register, mobile billing.
        if (newLogPayEnabled) {
            options.add(getString(R.string.lbl_kk_direct));
        } else if (ccdAllowed) {
            options.add(getString(R.string.lbl_kk_direct));
        }

        if (mnoAllowed) {
            options.add(getString(R.string.lbl_mobile_billing));
        }
    }

    @Override
    public String getScreenName() {
        return "NewSelectPayment";
    }

    /**
     * The number is passed to LoginFragment unchanged, along with "back".
     */
    void loginWithPin(final String number) {
        LoginFragment fragment = LoginFragment.newInstance(getString(R.string.msg_login_with_pin), number, "back");
        showFragment(fragment);
    }

    /**
     * Hands the entered number to RequestPinFragment under the "mobile_number" key;
     * PaymentOptionCallback calls this after leaving the phone screen.
     */
    void openMobileNumber(String number) {
        Bundle bundle = new Bundle();
        bundle.putString("mobile_number", number);
        RequestPinFragment fragment = new RequestPinFragment();
        fragment.setArguments(bundle);
        showFragment(fragment);
    }
}
