/*
 * Lets the user edit a postal address and send it to the server. newInstance puts an Address into
 * the arguments, and onCreate restores it or creates an empty one. onCreateView fills the text
 * fields, wires the save button to SaveAddressClickListener and sends "web.RegisterProzess" to
 * fetch the country list. Both that reply and the save reply arrive in onDataAvailable: the
 * country list fills the spinner, and a confirmed customer update leaves the screen through back
 * navigation. showAddressMessage must be called before the view is created, because the flag is
 * only read in onCreateView.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.CountryList;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegisterInitRequest;
import de.norlalin.htd.android.lib.util.RequestHelper;

import java.util.Iterator;
import java.util.Map;

public class ChangeUserAddressFragment extends BaseFragment implements DialogResultListener {

    /**
     * GUI
     */
    private Spinner spinnerCountry = null;
    private EditText editZipCode = null;
    private EditText editCity = null;
    private EditText editStreet = null;
    private EditText editNumber = null;

    /**
     * Parallel arrays where the same index gives a country key and its label, with index 0 as the
     * "-" prompt. They stay null until the country list arrives, which readFieldsIntoAddress
     * checks for.
     */
    private String[] countryKeys;
    private String[] countryLabels;
    /**
     * Set by showAddressMessage and read only when the view is built.
     */
    private boolean addressMessageShown = false;
    /**
     * ADRESS
     */
    Address address;

    /**
     * A null address still stores the "adr" key with a null value, so onCreate then leaves address
     * null; that is why later code checks address for null.
     */
    public static ChangeUserAddressFragment newInstance(Address address) {
        Bundle b = new Bundle();
        b.putSerializable("adr", address);
        ChangeUserAddressFragment u = new ChangeUserAddressFragment();
        u.setArguments(b);
        return u;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("adr")) {
            address = (Address)getArguments().getSerializable("adr");
        } else {
            address = new Address();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the hint appears again each time the screen returns to the
        // foreground.
        showMessage(getString(R.string.lbl_private_address));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, parent, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_change_user_address, parent, false);

        this.spinnerCountry = rootView.findViewById(R.id.spinner_country);
        Button actionButton = rootView.findViewById(R.id.button_action);
        editZipCode = rootView.findViewById(R.id.edit_zipcode);
        editCity = rootView.findViewById(R.id.edit_city);
        editStreet = rootView.findViewById(R.id.edit_street);
        editNumber = rootView.findViewById(R.id.edit_number);
        // The hint text is shown only if showAddressMessage ran before this point.
        rootView.findViewById(R.id.text_msg_address).setVisibility(addressMessageShown ? View.VISIBLE : View.GONE);
        if (address != null) {
            editZipCode.setText(address.postCode);
            editCity.setText(address.city);
            editStreet.setText(address.street);
            editNumber.setText(address.houseNumber);
        }
        actionButton.setOnClickListener(new SaveAddressClickListener(this));

        // get KVP
        SharedPreferences settings = PreferenceStore.getPreferences();
        RegisterInitRequest registerInit;
        try {
            registerInit = new RegisterInitRequest();
            // A missing or non-numeric "pkvp" value throws NumberFormatException, which shows the
            // error dialog and sends no request, so the spinner stays empty and countryKeys stays
            // null.
            registerInit.kvpId = Integer.parseInt(RegionDatabase.getInstance(getActivity()).getValue("pkvp"));
            registerInit.mode = 0;
            // Falls back to 0 when the preference was never stored.
            registerInit.creditCheckCount = settings.getInt("ANZ_BONI_PRUEF", 0);
            RequestHelper.sendRequest(this, getActivity(),"web.RegisterProzess", registerInit.toXml(true), null, null, null, true, true,
                        true, false);
        } catch (NumberFormatException nef) {
            showErrorDialog(getString(R.string.err_download_init_data), "");
        }
        return rootView;
    }

    public void showAddressMessage() {
        addressMessageShown = true;
    }

    @Override
    public void onDataAvailable(String processname) {
        // A non-empty stored error wins over any reply, whatever the process name is.
        String msg = ErrorStore.getErrorMessage();
        if (TextUtils.isEmpty(msg)) {
            if (processname.equals("web.RegisterProzess")) {
                CountryList countryList = ErrorStore.getCountryList();
                if (countryList != null) {
                    // Size plus one leaves room for the "-" prompt slot; for example, 3 countries
                    // give arrays of length 4 with the countries at indexes 1 to 3.
                    this.countryKeys = new String[countryList.getCountries().size() + 1];
                    this.countryLabels = new String[countryList.getCountries().size() + 1];
                    this.populateCountries(countryList.getCountries(), this.countryKeys, this.countryLabels, true);
                    // Preselects the address's current country, or an empty key when there is no
                    // address.
                    this.setupSpinner(this.spinnerCountry, address != null ? address.country : "", this.countryKeys, this.countryLabels, true);
                }
            } else if (processname.equals("web.SetCustomerProcess")) {
                if (ErrorStore.isCustomerUpdated()){
                    // The screen is left only when the server confirmed the update; otherwise the
                    // user stays on the form.
                    getHtdActivity().onBackPressed();
                }
            }
        } else {
            showErrorDialog(msg, getString(R.string.title_Fehler));
        }
    }

    /**
     * Keys and labels must have room for map size plus one. Slot 0 is "-" with a prompt label
     * chosen by countryPrompt, and the rest follow the map's iteration order.
     */
    private void populateCountries(Map<String, String> map, String[] keys, String[] labels, boolean countryPrompt) {
        keys[0] = "-";
        // countryPrompt picks a country prompt label instead of the generic empty-item label.
        labels[0] = getString(countryPrompt ? R.string.lbl_adr_Land : R.string.spinner_initial_emptyitem);
        Iterator<String> it = map.keySet().iterator();
        int idx = 1;
        while (it.hasNext()) {
            keys[idx] = it.next();
            labels[idx] = map.get(keys[idx]);
            idx++;
        }
    }

    /***
     * Called on save - takes values from UI and writes into address object
     */
    final void readFieldsIntoAddress() {
        if (this.address == null) {
            this.address = new Address();
        }
        this.address.street = this.editStreet.getText().toString();
        this.address.houseNumber = this.editNumber.getText().toString();
        this.address.postCode = this.editZipCode.getText().toString();
        this.address.city = this.editCity.getText().toString();
        // The spinner position indexes countryKeys, which is aligned with the labels shown; "-"
        // means no country chosen. Without a country list the stored country stays ("-" if none).
        if (this.countryKeys != null) {
            this.address.country = this.countryKeys[this.spinnerCountry.getSelectedItemPosition()];
        } else if (this.address.country == null) {
            this.address.country = "-";
        }
    }
    @Override
    public String getScreenName() {
        // Name under which this screen reports itself.
        return "ChangeUserAddress";
    }
}
