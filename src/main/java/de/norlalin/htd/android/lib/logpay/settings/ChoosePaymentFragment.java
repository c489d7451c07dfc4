/*
 * Lets the user pick a payment type to add and drives the server requests that follow. Building
 * the view lists the types allowed by the stored PaymentInfo and cancels any customer id left from
 * an earlier checkout. Each response arrives in onDataAvailable: a successful user check sends
 * either the checkout or the add-payment request, whose response opens the returned URL in a web
 * view, and the checkout response also stores the new customer id under "ID_TO_SEND" until a later
 * cancel response removes it.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentInfo;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.ResponseCode;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.ArrayList;

public class ChoosePaymentFragment extends BaseFragment implements DialogResultListener {

    /**
     * addMode and paymentMethod are read only after a successful user check; false sends the
     * checkout request with the device id, true the add-payment request.
     */
    boolean addMode = false;
    private String sessionId;
    String paymentMethod;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_choose_payment, container, false);
        ListView optionList = view.findViewById(R.id.payment_list);
        sessionId = ParamBuilder.getSessionId(getContext());

        ArrayList options = new ArrayList();
        addPaymentOptions(options);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.item_payment_option, R.id.txt_title, options);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(new PaymentTypeItemClickListener(this));

        // cancel a still stored customer
        SharedPreferences prefs = PreferenceStore.getPreferences();
        // A non-empty stored id is cancelled here; the key stays until the cancel response
        // arrives, or longer if that response carries an error.
        if(prefs.contains("ID_TO_SEND")){
            String customerId = prefs.getString("ID_TO_SEND", "");
            if(StringUtils.isNotEmpty(customerId)){
                removeCustomer(customerId);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showMessage(getString(R.string.item_payment_methods));
    }

    private void addPaymentOptions(ArrayList options){
        PaymentInfo info = ErrorStore.getPaymentInfo();
        if(info != null){
            // Direct debit is listed only when the info reports it not allowed, credit card
            // always, prepaid only when not active; e.g. both flags true leaves just credit card.
            if(!info.isDirectDebitAllowed()){
                options.add(getString(R.string.lbl_bez_lev));
            }

            options.add(getString(R.string.lbl_bez_kk));

            if(!info.isPrepaidActive()){
                options.add(getString(R.string.lbl_bez_prepaid));
            }
        }else{
            // Without stored info all three types are offered.
            options.add(getString(R.string.lbl_bez_lev));
            options.add(getString(R.string.lbl_bez_kk));
            options.add(getString(R.string.lbl_bez_prepaid));
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public void onDataAvailable(String processName) {
        String error = ErrorStore.getErrorMessage();
        // Any error message wins over the process name, so no branch below runs, including the one
        // that clears the stored id.
        if (!TextUtils.isEmpty(error)) {
            showErrorDialogWithListener(error, getString(R.string.title_Fehler), new EmptyDialogClickListener(this));
        } else if (processName.equals("web.CheckUserCompletedProcess")) {
            if(ErrorStore.getResultCode() == ResponseCode.OK){
                // E.g. method "X" gives "<logpayPaymentMethod>X</logpayPaymentMethod>", with a
                // deviceId element appended in checkout mode.
                String params = "<logpayPaymentMethod>" + paymentMethod + "</logpayPaymentMethod>";
                String processId;

                if (!addMode) {
                    VersionInfo info = new VersionInfo(getContext());
                    params += "<deviceId>" + info.getDeviceId() + "</deviceId>";
                    processId = "logpay.CheckoutCustomerMethodProcess";
                } else {
                    processId = "web.AddPaymentMethodProcess";
                }

                RequestHelper.sendRequest(ChoosePaymentFragment.this, getContext(), processId, params, null, sessionId, null, true, false, true, false);
            }else if(ErrorStore.getResultCode() == ResponseCode.NEW){
                // A NEW result asks for an address first; other result codes do nothing.
                AppDialog.showTitledDialog(getContext(), getString(R.string.title_Informations), getString(R.string.msg_add_address_first), 0, R.string.polish_command_ok, new ShowAddressDialogClickListener(this), false);
            }
        } else if(processName.equals("web.AddPaymentMethodProcess") || processName.equals("logpay.CheckoutCustomerMethodProcess")){
            if(processName.equals("logpay.CheckoutCustomerMethodProcess")){
                // store customer id
                PreferenceStore.getPreferences().edit().putString("ID_TO_SEND", ErrorStore.getIdToSend()).commit();
            }
            String url = ErrorStore.getWebUrl();

            PaymentWebViewFragment fragment = new PaymentWebViewFragment();
            fragment.setUrl(url);
            // The second argument is true only for the add-payment response.
            replaceFragment(fragment, processName.equals("web.AddPaymentMethodProcess"));
        }else if(processName.equals("logpay.CancelCustomerProcess")){
            PreferenceStore.getPreferences().edit().remove("ID_TO_SEND").commit();
        }
    }

    /**
     * Sends the request to cancel the given customer
     * @param customerId stored customer id
     */
    private void removeCustomer(String customerId){
        // The completion arrives in onDataAvailable, which removes "ID_TO_SEND".
        String params = "<kundeId>" + customerId + "</kundeId>";
        String sessionId = ParamBuilder.getSessionId(getContext());
        RequestHelper.sendRequest(this, getContext(), "logpay.CancelCustomerProcess", params, null, sessionId, null, true, false, true, false);
    }

}
