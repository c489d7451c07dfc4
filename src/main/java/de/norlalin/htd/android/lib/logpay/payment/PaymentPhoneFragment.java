/*
 * Asks for a mobile number before payment. PhoneSubmitListener validates the field and runs
 * CheckMobileNumberTask with this fragment as its TaskListener. The task's outcome is forwarded to
 * the PaymentCallback: success becomes onMobileNumberEntered, and any error becomes
 * onLoginWithPin. setListener must therefore be called before the task can finish.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.task.TaskListener;

public class PaymentPhoneFragment extends BaseFragment implements TaskListener {

    /**
     * Package-visible so PhoneSubmitListener can read the entered number.
     */
    EditText phoneInput;
    private TextView errorView;
    private PaymentCallback listener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.frag_check_mobilenumber, container, false);

        this.errorView = view.findViewById(R.id.number_error);
        this.phoneInput = view.findViewById(R.id.htd_frag_request_pin_telefonnummer);

        final View btn = view.findViewById(R.id.htd_frag_request_pin_btn);
        btn.setOnClickListener(new PhoneSubmitListener(this));

        // The error text starts hidden and is shown again only by validate().
        this.errorView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    public void setListener(final PaymentCallback listener) {
        this.listener = listener;
    }

    /**
     * The only check is that the field is not empty. Any non-empty text passes and is handed to
     * the task.
     */
    final boolean validate() {
        boolean isValid = true;

        this.errorView.setVisibility(View.GONE);

        if (this.phoneInput.getText().length() == 0) {
            this.errorView.setVisibility(View.VISIBLE);
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void onTaskFinished() {
        // Forwards the number still in the field when the task finishes.
        listener.onMobileNumberEntered(phoneInput.getText().toString());
    }

    @Override
    public void onTaskError(String errorMessage) {
        // Every task error, whatever its message, is routed to the PIN login path with the entered
        // number.
        listener.onLoginWithPin(phoneInput.getText().toString());
    }

    @Override
    public void showError(String errorMessage) {
        // Errors reported through showError only show a dialog and do not reach the listener.
        super.showErrorDialog(errorMessage, "");
    }


}
