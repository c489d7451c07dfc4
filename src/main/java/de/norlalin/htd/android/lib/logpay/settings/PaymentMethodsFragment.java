/*
 * Shows the user's payment methods in one of two modes chosen by the arguments. Without a
 * "payment" argument it is in add mode: it checks registration through LogpayFeatureCache, whose
 * callback either fetches the list from the server or shows a single mobile billing entry, and
 * rows open edit screens. With a payment it is in edit mode, showing only that method with a
 * remove button. Server responses for fetch, delete and favorite requests all come back through
 * onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.logpay.settings.model.Payment;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentInfo;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.RequestHelper;

import java.util.ArrayList;

public class PaymentMethodsFragment extends BaseFragment implements DialogResultListener {
    /**
     * "add" or "edit", set in onCreate; onCreateView and AddPaymentClickListener read it, so it
     * must be set before either.
     */
    String mode;
    /**
     * Only set in edit mode; DeletePaymentDialogListener reads its id.
     */
    Payment selectedMethod;

    private ListView methodList;

    /**
     * Builds an edit-mode instance: the payment under "payment" is what switches onCreate to edit.
     */
    public static PaymentMethodsFragment newInstance(Payment method){
        Bundle args = new Bundle();
        args.putSerializable("payment", method);

        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // containsKey alone decides the mode, so a "payment" key holding null still gives edit
        // mode with a null method.
        if(getArguments() != null && getArguments().containsKey("payment")){
            mode = "edit";
            selectedMethod =  (Payment) getArguments().getSerializable("payment");
        }else{
            mode = "add";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showMessage(getString(R.string.item_payment_methods));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_payment_methods, container, false);
        Button actionButton = view.findViewById(R.id.button_action);
        methodList = view.findViewById(R.id.payment_list);

        if(mode.equals("add")){
            actionButton.setText(R.string.lbl_add_payment_method);
            methodList.setOnItemClickListener(new PaymentMethodClickListener(this));

            checkRegistration();
        }else{
            actionButton.setText(R.string.lbl_remove_payment_method);

            // Edit mode needs no request: the single method from the arguments is shown directly.
            ArrayList<Payment> methods = new ArrayList<Payment>();
            methods.add(selectedMethod);
            showMethods(methods);
        }

        actionButton.setOnClickListener(new AddPaymentClickListener(this));

        return view;
    }

    private void checkRegistration(){
        LogpayFeatureCache.getInstance().checkRegistered(getContext(), new PaymentRegistrationCallback(this));
    }

    void showMethods(ArrayList<Payment> methods){
        // A new adapter each call replaces the old list; the boolean is true in edit mode.
        PaymentAdapter adapter = new PaymentAdapter(getContext(), methods, mode.equals("edit"), new FavoritePaymentCallback(this));
        methodList.setAdapter(adapter);
    }

    /**
     * Called by PaymentRegistrationCallback for registered users and again after a favorite is
     * set.
     */
    final void requestPaymentMethods(){
        String sessionId = ParamBuilder.getSessionId(getContext());
        RequestHelper.sendRequest(this, getContext(), "web.FetchPaymentMethodsProcess", null, null, sessionId, null, true, false, true, false);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public void onDataAvailable(String processName) {
        String errorMessage = ErrorStore.getErrorMessage();
        if(TextUtils.isEmpty(errorMessage)){
            if(processName.equals("web.FetchPaymentMethodsProcess")){
                PaymentInfo info = ErrorStore.getPaymentInfo();
                // A missing or empty list leaves the current adapter in place, so the screen keeps
                // what it showed before.
                if(info != null && info.getPayments() != null && info.getPayments().size() > 0){
                    for(Payment payment: info.getPayments()){
                        if(payment.getType().equals("PREPAY")){
                            // Prepaid rows get a balance text of the balance's string form plus
                            // the euro sign, e.g. 12.5 becomes "12.5€".
                            payment.setBalance("" + info.getPrepaidBalance() + "€");
                        }
                    }
                    showMethods(info.getPayments());
                }
            }else if(processName.equals("web.DeletePaymentMethodProcess")){
                AppDialog.showTitledDialog(getContext(), getString(R.string.title_Informations),
                        getString(R.string.msg_payment_deleted), 0, R.string.polish_command_ok, new BackDialogListener(this), false);
            }else if(processName.equals("logpay.SelectFavoritePaymentMethodProcess")){
                // refresh payment list
                requestPaymentMethods();
            }
        }else{
            // A failed fetch only shows a toast; delete and favorite failures show an error
            // dialog.
            if(processName.equals("web.FetchPaymentMethodsProcess")){
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                showErrorDialogWithListener(errorMessage, getString(R.string.title_Fehler), new NoOpDialogListener(this));
            }
        }
    }
}
