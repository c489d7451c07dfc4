/*
 * Shows the ticket the user picked, asks the server for its price, and lets the user narrow the
 * ticket through a server-sent filter menu, save it as a favourite, pick a payment method and buy
 * it. onActivityCreated sends the first price request and starts the payment-feature lookup.
 * onDataAvailable branches on the name of whichever server process replied. A buy click runs
 * onBuyClicked, then proceedPayment. That either sends the logpay purchase request directly or
 * starts the device credentials flow, whose onPurchaseRequested callback reaches startPurchase and
 * its AGB check. The ticket selection lives in FragmentRouter and is read and rewritten
 * throughout, while priceInfo, the payment arrays and the pin field carry state between the
 * callbacks.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentRouter;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.credentials.CredentialsListener;
import de.norlalin.htd.android.lib.client.credentials.DeviceCredentials;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.TicketEntry;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.logpay.payment.CreditCardDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChoosePaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.model.Payment;
import de.norlalin.htd.android.lib.model.DeviceNetworkInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.FilterMenu;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.ServerParams;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.DataListener;
import de.norlalin.htd.android.lib.util.AgbInfo;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DateHelper;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.IpsiConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Handles view clicks (buy and favourite buttons), filter-menu row clicks, credential callbacks,
 * server replies and dialog button results, so every step of the purchase flow comes back into
 * this one fragment.
 */
public class ProduktReadyFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        CredentialsListener, DataListener,
        DialogResultListener {
    private TextView ticketHeader = null;
    private TextView ticketParams = null;
    private TextView priceView = null;
    private TextView tariffHint = null;
    private TextView validFromView = null;
    private TextView feeExplanation = null;
    private TextView paymentMethodText = null;
    private Button buyButton = null;
    private ImageButton favoriteButton = null;
    private Spinner paymentSpinner = null;
    private LinearLayout paymentMethodsContainer = null;
    private AppDialog agbDialog = null;
    private boolean flag = false;
    private ScrollView scrollView = null;
    private ListView menuList = null;
    private SimpleAdapter menuAdapter = null;
    /**
     * Rows of the filter menu list, each a HashMap with "icon", "title" and "filterpos".
     * buildMenuItems rebuilds it, and onItemClick reads it back by list position.
     */
    private ArrayList menuItems = new ArrayList();
    /**
     * Menu from the last successful price reply. When it is non-null, the server wants another
     * filter choice before it quotes a price.
     */
    FilterMenu filterMenu = null;

    /**
     * Set by the credentials callbacks. isMnoAllowed and isCcdAllowed consult mnoAllowed only
     * while this is true, and cancel or error reset the pair to false/true.
     */
    private boolean numberRegistered = false;
    private boolean mnoAllowed = true;
    private DeviceNetworkInfo networkInfo = null;
    /**
     * Error code already shown by onCredentialsError, so the price-reply branch can skip a
     * duplicate dialog. It starts as "" and is reset to "" after each failed price reply.
     */
    private String lastCredentialsError = "";
    /**
     * Parallel arrays filled from the payment-methods reply. Index i in each matches spinner
     * position i, which is how proceedPayment reads the chosen id and type.
     */
    private String[] paymentLabels;
    private String[] paymentIds;
    private String[] paymentTypes;
    /**
     * Payment method reported by onCredentialsOk. It decides the service-fee marking in
     * updatePriceDisplay and the branch proceedPayment takes when the fixed payment text is shown.
     */
    private String selectedPaymentMethod = null;
    private FrameLayout paymentSpinnerContainer;
    boolean newLogPayEnabled = false;
    /**
     * True when the payment-methods reply had an error, no payment info or an empty list.
     * proceedPayment then opens ChoosePaymentFragment instead of buying.
     */
    boolean noPaymentMethods = false;
    private TextView ticketParamsHeader;
    private TextView paymentParamsHeader;
    /**
     * Last successful price reply. The price line, the payment-choice and card-payment arguments,
     * and the MNO and credit-card checks all read price, currency or service fee from it.
     */
    private PriceInfo priceInfo;
    AppDialog pinDialog;

    private String phoneNumber;
    /**
     * Kept across recreation through the "pin" key in onSaveInstanceState and onCreate. It is
     * cleared to "" as soon as a purchase request has been sent with it.
     */
    private String pin;

    @Override
    public void onCreate(Bundle b) {
        // Only a saved-state bundle carries "tel" and "pin". On a fresh start both fields stay
        // null.
        super.onCreate(b);
        if (b != null) {
            phoneNumber = b.getString("tel");
            pin = b.getString("pin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Buy and favourite buttons start disabled and the payment views start hidden. The price
        // reply enables the buttons, and the payment-methods reply or onCredentialsOk reveals the
        // payment views.
        View contentView = inflater.inflate(R.layout.screen_produkt_ready_new, container, false);
        ticketHeader = contentView.findViewById(R.id.tvTicketHeader);
        ticketParams = contentView.findViewById(R.id.tvTicketParams);
        scrollView = contentView.findViewById(R.id.sv_product_ready_screen);
        menuList = contentView.findViewById(R.id.select_listview);
        paymentSpinner = contentView.findViewById(R.id.spinner_select_payment);
        paymentSpinnerContainer = contentView.findViewById(R.id.payment_spinner_container);
        paymentSpinnerContainer.setVisibility(View.GONE);
        paymentMethodsContainer = contentView.findViewById(R.id.container_payment_methods);
        paymentMethodsContainer.setVisibility(View.GONE);
        paymentMethodText = contentView.findViewById(R.id.text_payment_method);
        paymentMethodText.setVisibility(View.GONE);
        buyButton = contentView.findViewById(R.id.btn_Kaufen);
        buyButton.setEnabled(false);
        favoriteButton = contentView.findViewById(R.id.btn_als_favorit);
        favoriteButton.setEnabled(false);
        // When IpsiConfig is enabled, the favourite button is hidden whatever the ticket type.
        if (IpsiConfig.isEnabled(getActivity())) {
            favoriteButton.setVisibility(View.GONE);
        }
        priceView = contentView.findViewById(R.id.preis);
        validFromView = contentView.findViewById(R.id.gueltigAb);
        feeExplanation = contentView.findViewById(R.id.fee_expl);
        tariffHint = contentView.findViewById(R.id.tarifhinweis);
        ticketParamsHeader = contentView.findViewById(R.id.ticket_params_header);
        paymentParamsHeader = contentView.findViewById(R.id.payment_params_header);
        return contentView;
    }

    /*
     * ** Activity callback methods **
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigLoader.applyHeaderBackground(getActivity(), ticketParamsHeader);
        ConfigLoader.applyHeaderBackground(getActivity(), paymentParamsHeader);

        ConfigLoader.applyHeaderTextColor(getActivity(), ticketParamsHeader);
        ConfigLoader.applyHeaderTextColor(getActivity(), paymentParamsHeader);

        TicketSelection selection = FragmentRouter.getTicketSelection();
        // Draws the parameter rows before any price is known, since they come only from the local
        // selection.
        showTicketDetails(selection);

        // A registered user accepted the catalog's AGB version with the registration: with no
        // stored AGB value, its bit goes into the "agbs" bit mask (version v = bit 1 << (v - 1),
        // the bits that BaseFragment.hasAcceptedAgbs compares with the ticket's agb type).
        // needsAgbAccept then returns false on later visits.
        if (needsAgbAccept()) {
            int agbVersion = MessageCatalog.getInstance(getActivity()).getAgbVersion();
            // Worked number: catalog version 3 stores "4" (1 << 2). A version of 0 or below stores
            // "0".
            RegionDatabase.getInstance(getActivity()).setValue("agbs", String.valueOf(agbVersion > 0 ? 1 << (agbVersion - 1) : 0));
        }
        // The favourite button is hidden for clip tickets or selections that exclude favourites.
        // Otherwise a ticket already stored as favourite shows the yellow icon from the start.
        if (selection.isClipTicket() || selection.excludesFavorite()) {
            favoriteButton.setVisibility(View.GONE);
        } else {
            TicketEntry ticket = FragmentRouter.getTicketSelection().getTicket();
            if (RegionDatabase.getInstance(getActivity()).isFavorite(ticket)) {
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);

            }
        }

        // The network info built here is later prefixed to both purchase requests and passed to
        // the payment-choice screen.
        networkInfo = new DeviceNetworkInfo(getActivity(), getResources());
        String numberInfo = "";
        if (hasUid()) {
            numberInfo = PreferenceStore.getPreferences().getString("REG_MOB", "");
        }
        // The stored mobile number is read only when a uid exists; otherwise the features callback
        // gets "". The price request's reply returns through the generic.PreisAuskunftProzess
        // branch of onDataAvailable.
        RequestHelper.sendRequest(this, getActivity(), "generic.PreisAuskunftProzess",
                "<fbe><ausgabePortal>" + "<handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().toXml() + "</fbe>", null, null, null, true,
                false, true, false);

        LogpayFeatureCache.getInstance().fetchFeatures(getContext(), new LogpayFeaturesCallback(this, numberInfo));

    }

    /**
     * True only for a user with a uid whose "agbs" value is still empty, which makes
     * onActivityCreated write the catalog's AGB bit once.
     */
    private boolean needsAgbAccept() {
        String agbs = RegionDatabase.getInstance(getActivity()).getValue("agbs");

        return (hasUid() && agbs.length() == 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        showMessage(getString(R.string.title_SieMoechten));

    }

    @Override
    public void onDataAvailable(String process) {
        String sErrorCode;
        PriceInfo preisResponse;


        Logger.info("ProduktReady", "onDataAvailable(" + process + ")");

        // Every reply first resets to the details view with the menu hidden. Only a price reply
        // that carries a filter menu swaps them back.
        scrollView.setVisibility(View.VISIBLE);
        menuList.setVisibility(View.GONE);

        sErrorCode = ErrorStore.getErrorMessage();

        if (process.compareTo("generic.PreisAuskunftProzess") == 0) {
            showMessage(getString(R.string.title_SieMoechten));

            if (sErrorCode.length() == 0) {
                preisResponse = ErrorStore.getPriceInfo();

                priceInfo = preisResponse;
                filterMenu = preisResponse.getMenu();

                // ErrorHandler
                if ((preisResponse.getAvailability().length() == 0) || (preisResponse.getAvailability().equals("true"))) {
                    // *** no eror ***
                    if (filterMenu != null) {
                        // An empty or "true" availability counts as available. A reply with a
                        // filter menu shows the menu instead of a price and leaves the buttons
                        // disabled until a choice leads to a priced reply.
                        scrollView.setVisibility(View.GONE);
                        menuList.setVisibility(View.VISIBLE);

                        showMenu();
                    } else {
                        if (preisResponse.getServerParams() != null) {
                            // param werte vom server uebernehmen
                            ServerParams exParam = preisResponse.getServerParams();
                            TicketSelection selection = FragmentRouter.getTicketSelection();
                            // A value of -1 means the server leaves that filter alone. Any other
                            // value overwrites the filter slot found by name through
                            // FilterMenu.indexOf, and the details are then redrawn from the
                            // changed selection.
                            if (exParam.area != -1) {
                                selection.setFilter(FilterMenu.indexOf("area"), exParam.area);
                            }
                            if (exParam.time != -1) {
                                selection.setFilter(FilterMenu.indexOf("time"), exParam.time);
                            }
                            if (exParam.user != -1) {
                                selection.setFilter(FilterMenu.indexOf("user"), exParam.user);
                            }
                            if (exParam.quality != -1) {
                                selection.setFilter(FilterMenu.indexOf("qual"), exParam.quality);
                            }
                            if (exParam.comfort != -1) {
                                selection.setFilter(FilterMenu.indexOf("comf"), exParam.comfort);
                            }
                            FragmentRouter.setTicketSelection(selection);
                            showTicketDetails(selection);
                        }

                        String sText = "";

                        sText += getText(R.string.msg_GueltigAb) + " ";

                        if (preisResponse.getValidFrom().length() != 0) {
                            // The date format comes from the catalog entry for filter slot 2 at
                            // the selection's current value. Format 3 picks the alternative date
                            // layout; any other format uses formatDate.
                            int priceCatLangIndex = PreferenceStore.toIndex(FragmentRouter.getTicketSelection().filterValues[2]);
                            MessageCatalog preiskatalog = MessageCatalog
                                    .getInstance(FragmentRouter.getContext());

                            int format = preiskatalog.getFilterValue(2,
                                    priceCatLangIndex).getDateFormat();

                            Calendar cal_from;
                            cal_from = DateHelper.parse(preisResponse.getValidFrom());

                            String dateDe = DateHelper
                                    .formatDate(cal_from);

                            sText += format == 3 ? DateHelper.formatDateAlternative(cal_from) : dateDe;

                        } else {
                            // An empty validFrom means the ticket starts at once, shown with the
                            // msg_Sofort text.
                            sText += getText(R.string.msg_Sofort);
                        }

                        validFromView.setText(sText);

                        updatePriceDisplay();
                        tariffHint.setText(preisResponse.getTariffHint());
                        tariffHint.setVisibility(View.VISIBLE);

                        // This is the only place the buy and favourite buttons are enabled and get
                        // their click listener, so neither works before a priced reply.
                        buyButton.setEnabled(true);
                        buyButton.setOnClickListener(this);

                        favoriteButton.setEnabled(true);
                        favoriteButton.setOnClickListener(this);
                    }
                } else {
                    // An unavailable ticket shows an error and hides the tariff hint, and the
                    // buttons stay as they were.
                    showErrorDialog("", getString(R.string.msg_TicketNotAvailable));

                    tariffHint.setText("");
                    tariffHint.setVisibility(View.GONE);
                }

            } else {
                // Skips a second dialog when onCredentialsError has already shown this same error
                // code; a later failure with that code shows its dialog again.
                if (!lastCredentialsError.equals(sErrorCode)) {
                    showErrorDialog(sErrorCode, getString(R.string.msg_FehlerVerarb));
                }
                // Clearing here means a later, unrelated failure with the same code still gets its
                // dialog.
                lastCredentialsError = "";

                tariffHint.setText("");
                tariffHint.setVisibility(View.GONE);

            }

        } else if (process.equals("generic.TicketErwerbsProzess") || process.equals("logpay.LogpayTicketPurchaseProcess")) {
            // TicketErwerb
            if (StringUtils.isNotEmpty(sErrorCode)) {
                // *** error ***

                showErrorDialog(sErrorCode, getString(R.string.msg_FehlerVerarb));
            } else {
                // *** no error ***

                if (FragmentRouter.getTicketSelection().isClipTicket()) {
                    // A successful purchase of a clip ticket also sends the clip-ticket broadcast.
                    // Every successful purchase then switches the activity to the
                    // purchased-tickets menu item.
                    sendClipTicketBroadcast();
                }

                ((HTDActivity) getActivity()).switchToMenuItem(R.id.btn_GekaufteTickets);

            }

        } else if (process.compareTo("generic.FreischaltenProzess") == 0) {
            if (sErrorCode.length() != 0) {
                // A failed unlock clears the stored uid, so hasUid no longer reports a registered
                // user.
                RegionDatabase.getInstance(getActivity()).setValue("uid", "");

                showErrorDialog(sErrorCode, sErrorCode);

            } else {
                // *** mobilnummer zuweisen ***
                ParamBuilder.storeCredentials(getActivity(), phoneNumber, pin);

                // After the phone number and pin from this fragment are stored, the credentials
                // flow starts with them.
                showCredentialsDialog();

            }
        } else if (process.compareTo("web.FetchPaymentMethodsProcess") == 0) {
            // Missing payment info, an error code or an empty list all end with noPaymentMethods
            // set and the spinner left hidden.
            if (StringUtils.isEmpty(sErrorCode) && ErrorStore.getPaymentInfo() != null) {
                ArrayList<Payment> payments = ErrorStore.getPaymentInfo().getPayments();
                if (payments.size() > 0) {
                    noPaymentMethods = false;
                    paymentMethodsContainer.setVisibility(View.VISIBLE);
                    paymentSpinnerContainer.setVisibility(View.VISIBLE);

                    paymentLabels = new String[payments.size()];
                    paymentIds = new String[payments.size()];
                    paymentTypes = new String[payments.size()];
                    String defaultLabel = "";

                    for (int i = 0; i < payments.size(); i++) {
                        String spinnerText;
                        // Each label is the payment's name plus issuer and PAN for a card, or bank
                        // and IBAN for bank details. A payment with neither keeps only the name
                        // and a trailing space.
                        spinnerText = getString(payments.get(i).getNameResId()) + " ";
                        if (payments.get(i).getCreditCard() != null) {
                            spinnerText = spinnerText + payments.get(i).getCreditCard().getIssuer() + " "
                                    + payments.get(i).getCreditCard().getPan();
                        } else if (payments.get(i).getBankDetails() != null) {
                            spinnerText = spinnerText + payments.get(i).getBankDetails().getBank() + " "
                                    + payments.get(i).getBankDetails().getIban();
                        }
                        paymentLabels[i] = spinnerText;
                        paymentTypes[i] = payments.get(i).getType();
                        paymentIds[i] = payments.get(i).getId();

                        // The favourite payment's id becomes the default selection. If several are
                        // marked, the last one wins, and with none the default stays "".
                        if (payments.get(i).isFavorite()) {
                            defaultLabel = paymentIds[i];
                        }
                    }
                    setupSpinner(paymentSpinner, defaultLabel, paymentIds, paymentLabels);
                } else {
                    noPaymentMethods = true;
                }
            } else {
                noPaymentMethods = true;
            }
        }
    }

    private void updatePriceDisplay() {
        if (priceInfo != null) {
            // Example: price text "2.50", currency "EUR" and no multi-trip fields give "<Preis
            // label> 2.50 EUR " with the default colour.
            String sText = getString(R.string.lbl_Preis) + " " + priceInfo.getPriceText() + " " + priceInfo.getCurrency() + " " + getMultitrackLeft();

            if (StringUtils.isNotEmpty(selectedPaymentMethod) &&
                    selectedPaymentMethod.equals("BEZ_MNO_BILLING") && priceInfo.hasServiceFee()) {
                // Only mobile billing with a service fee gets the " *" mark, the alert colour and
                // the fee line naming the fee and currency.
                sText = sText + " *";
                priceView.setText(sText);

                priceView.setTextColor(getResources().getColor(R.color.ticketCounterAlertColor));

                String feeText = getString(R.string.hint_fee, priceInfo.getServiceFee() + " " + priceInfo.getCurrency());
                feeExplanation.setText(feeText);

                feeExplanation.setVisibility(View.VISIBLE);
            } else {
                priceView.setText(sText);
                feeExplanation.setVisibility(View.GONE);

                priceView.setTextColor(getResources().getColor(R.color.ticketCounterDefaultColor));
            }
        }
    }

    private String getMultitrackLeft() {
        String result = "";
        // Reads only the first field map of the price reply. Values under keys "21" and "22" fill
        // the multi-trip label, and only for a user with a uid when both are non-empty; otherwise
        // the suffix is "".
        HashMap param = (HashMap) priceInfo.getFields().iterator().next();

        String remainingValue = (String) param.get("21");
        String totalValue = (String) param.get("22");

        if (hasUid() &&
                (!StringUtils.isEmpty(remainingValue) && (!StringUtils.isEmpty(totalValue)))) {
            result = getString(R.string.lbl_multitrack_ticket_left, remainingValue, totalValue);
        }

        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // Error and info dialogs are just closed. Any other dialog result is treated as the AGB
        // dialog's answer while that dialog is showing.
        if (dialog == errorDialog || dialog == infoDialog) {
            dialog.dismiss();
            return;
        }
        if (agbDialog != null && agbDialog.isShowing()) {
            onDialogConfirmed(dialog, which);
        }
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        // The AGBs are stored and the credentials flow
        // started only when the user confirms and also ticked acceptance. The dialog is dismissed
        // in every case.
        if (which == DialogInterface.BUTTON_POSITIVE && agbDialog.isAgbAccepted()) {
            // Storing the acceptance before restarting the credentials flow lets hasAcceptedAgbs
            // pass when startPurchase runs again.
            acceptAgbs();

            showCredentialsDialog();
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        Logger.debug("ProduktReady", "onClick()");

        if (v.getId() == R.id.btn_Kaufen) {
            onBuyClicked();
        } else if (v.getId() == R.id.btn_als_favorit) {
            TicketEntry ticket = FragmentRouter.getTicketSelection().getTicket();

            int messageId = 0;

            // addFavorite returning false means the ticket was already stored. The icon then stays
            // unchanged and a different toast is shown.
            if (RegionDatabase.getInstance(getActivity()).addFavorite(ticket)) {
                messageId = R.string.msg_TicketFavoritGespeichert;
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);

            } else {
                messageId = R.string.msg_TicketFavoritBereitsGespeichert;
            }
            Toast.makeText(this.getActivity(), this.getActivity().getString(messageId), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A user with a uid buys straight away with a stored PIN, or is asked for a PIN except for
     * direct credit card, which proceeds with an empty PIN. A user without a uid goes to the
     * payment choice if any method is allowed, else to login.
     */
    private void onBuyClicked() {
        if (hasUid()) {
            String pin = PreferenceStore.getPreferences().getString("STORED_PIN", "");
            if (StringUtils.isNotEmpty(pin)) {
                this.pin = pin;
                proceedPayment(pin);
                return;
            }

            // no PIN prompt for LOGPAY_CREDIT_CARD_DIRECT
            if(!"LOGPAY_CREDIT_CARD_DIRECT".equals(selectedPaymentMethod)) {
                pinDialog = AppDialog.showPinSaveDialog(getContext(), new PinEntryListener(this), true);

                return;
            }

            proceedPayment("");
        } else {
            if (isMnoAllowed() || isCcdAllowed() || newLogPayEnabled) {
                openPaymentChoice();
            } else {
                openLoginDialog();
            }

        }
    }

    private void openCardPayment(){
        // The card-payment screen gets the price, currency and the header text shown for the
        // ticket.
        Bundle params = new Bundle();
        params.putString("currency", priceInfo.getCurrency());
        params.putString("price", priceInfo.getPrice());
        params.putString("ticket", ticketHeader.getText().toString());

        CreditCardDirectPaymentFragment fragment = new CreditCardDirectPaymentFragment();
        fragment.setArguments(params);

        showFragment(fragment);
    }

    /**
     * The checks run in a fixed order: a visible payment spinner sends the purchase with the
     * selected id and type. Otherwise a visible fixed payment text opens card payment or starts
     * credentials for mobile billing; no payment methods opens the settings choice; anything else
     * starts credentials.
     */
    final void proceedPayment(String pin) {
        if (paymentSpinnerContainer.getVisibility() == View.VISIBLE) {
            startLogpayPurchase(paymentIds[paymentSpinner.getSelectedItemPosition()], pin,
                    paymentTypes[paymentSpinner.getSelectedItemPosition()]);
        } else if (paymentMethodText.getVisibility() == View.VISIBLE) {
            if (selectedPaymentMethod.equals("LOGPAY_CREDIT_CARD_DIRECT")) {
                openCardPayment();
            } else if (selectedPaymentMethod.equals("BEZ_MNO_BILLING")) {
                this.pin = pin;
                showCredentialsDialog();
            }
        } else if (noPaymentMethods) {
            showFragment(new ChoosePaymentFragment());
        } else {
            this.pin = pin;
            showCredentialsDialog();
        }
    }

    private void openPaymentChoice() {
        // Passes the current permissions, registration state and price data, so the choice screen
        // can offer only the methods this fragment allows.
        Bundle params = new Bundle();

        params.putSerializable("networkInfo", networkInfo);
        params.putBoolean("isMnoAllowed", isMnoAllowed());
        params.putBoolean("isCcdAllowed", isCcdAllowed());
        params.putBoolean("isNewLogPayEnabled", newLogPayEnabled);
        params.putBoolean("isNumberRegistered", numberRegistered);
        params.putString("servicefee_mno", priceInfo.getServiceFee());
        params.putString("currency", priceInfo.getCurrency());
        params.putString("price", priceInfo.getPrice());
        params.putString("ticket", ticketHeader.getText().toString());

        PaymentSelectionFragment fragment = new PaymentSelectionFragment();
        fragment.setArguments(params);

        showFragment(fragment);
    }

    private void openLoginDialog() {
        LoginFragment fragment = LoginFragment
                .newInstance(getString(R.string.msg_login_with_pin), null, "back");
        fragment.enableRegistration();
        showFragment(fragment);
    }

    /**
     * returns true if MNO payment is allowed
     *
     * @return true if MNO payment is allowed
     * true - permission to this payment type exists
     * false - no payment is available
     */
    private boolean isMnoAllowed() {
        // MNO billing needs the catalog to allow it for this price and a ready SIM. Once a number
        // is registered, the result follows mnoAllowed from the last credentials callback.
        boolean b = MessageCatalog.getInstance(getActivity()).allowsMno(priceInfo.getPrice()) && isSimReady();
        if (b && numberRegistered) {
            b = mnoAllowed;
        }
        return b;
    }

    /**
     * return true only if SIM card is ready
     */
    private boolean isSimReady() {
        boolean simReady = false;

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Every SIM state other than SIM_STATE_READY, including absent or locked, yields false.
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                simReady = true;
                break;
        }

        return simReady;
    }

    /**
     * returns true if CC payment is allowed
     *
     * @return true if CC payment is allowed
     * true - permission to this payment type exists
     * false - no payment is available
     */
    private boolean isCcdAllowed() {
        // Credit card needs only the catalog's permission for this price. Once a number is
        // registered, the result also follows mnoAllowed.
        boolean b = MessageCatalog.getInstance(getActivity()).allowsCreditCard(priceInfo.getPrice());
        if (b && numberRegistered) {
            b = mnoAllowed;
        }
        return b;
    }

    private void startPurchase() {
        // Without accepted AGBs, no request is sent. The AGB dialog for the ticket's AGB type
        // opens instead, and its confirmation restarts the credentials flow.
        if (hasAcceptedAgbs()) {
            String scp = networkInfo.toXml();
            RequestHelper.sendRequest(this, getActivity(), "generic.TicketErwerbsProzess", scp
                    + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter
                    .getTicketSelection().toXml() + "<acceptedAgb>" + FragmentRouter.getTicketSelection
                            ().getAgb() + "</acceptedAgb></fbe>", null, pin, null, true, false, true, false);
            // The request is built with the PIN first, and only then is the field cleared, so a
            // later purchase needs a fresh PIN.
            pin = "";
        } else {
            AgbInfo info = MessageCatalog.getInstance(getActivity()).getAgbInfo(FragmentRouter.getTicketSelection()
                    .getAgb());

            agbDialog = AppDialog.showAgbDialog(getActivity(), info, this);
        }
    }

    private void startLogpayPurchase(String logpayId, String userPW, String logpayPaymentType) {
        // The request carries the chosen payment id and type; the PIN goes in the same argument
        // position as in startPurchase. There is no AGB check on this path.
        String scp = networkInfo.toXml();
        RequestHelper.sendRequest(this, getActivity(), "logpay.LogpayTicketPurchaseProcess", scp
                + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter
                .getTicketSelection().toXml() + "<logpayPaymethodId>" + logpayId + "</logpayPaymethodId>" +
                "<logpayPaymentType>" + logpayPaymentType + "</logpayPaymentType></fbe>", null, userPW, null, true, false, true, false);

        pin = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so an unlock reply arriving after recreation can still store the number and pin.
        outState.putString("tel", phoneNumber);
        outState.putString("pin", pin);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showMenu() {
        // The adapter maps each row's "title" and "icon" onto the row layout, and the menu's title
        // and information replace the screen message.
        buildMenuItems();

        menuAdapter = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row, new String[]{"title", "icon"},
                new int[]{R.id.txt_title, R.id.img_user});

        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);

        showMessage(filterMenu.getTitle());
        showInformation(filterMenu.getInformation());
    }

    private void buildMenuItems() {
        menuItems = new ArrayList();
        // The mask has one character per filter value, and each '1' adds a row. Example: mask
        // "0110" gives two rows with filterpos 1 and 2.
        for (int i = 0; i < filterMenu.getMask().length(); i++) {
            if (filterMenu.getMask().charAt(i) == '1') {
                HashMap item = new HashMap();

                item.put("icon", R.drawable.ic_eintrag);
                item.put("filterpos", "" + i);
                item.put("title", MessageCatalog.getInstance(getActivity()).getFilterValue(filterMenu.getParamIndex(), i).getTitle());

                menuItems.add(item);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // Maps the list position back to the filter value through "filterpos", writes it into the
        // menu's parameter slot, and asks again for a price with the narrowed selection.
        int pos = Integer.parseInt((String) ((HashMap) menuItems.get(position)).get("filterpos"));
        TicketSelection selection = FragmentRouter.getTicketSelection();
        selection.setFilter(filterMenu.getParamIndex(), pos);
        FragmentRouter.setTicketSelection(selection);

        RequestHelper.sendRequest(this, getActivity(), "generic.PreisAuskunftProzess",
                "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + FragmentRouter.getTicketSelection().toXml()
                        + "</fbe>", null, null, null, true, false, true, false);
    }

    private void showTicketDetails(TicketSelection selection) {
        try {
            // Fills the activity's parameter views from the selection's map of index to [title,
            // value]. Any exception, such as a missing index 1, 2 or 3, falls into the catch,
            // which shows the plain ticket text instead.
            HashMap<Integer, String[]> params = selection.getParams();

            for (int i = 0; i < 12; i++) {
                if (params.containsKey(i)) {
                    Logger.debug(getScreenName(), params.get(i)[0] + ": " +
                            params.get(i)[1] + " (param " + i + ")");
                }
            }

            // The value of parameter 2 becomes the ticket header, which the payment screens later
            // pass on as "ticket".
            ticketHeader.setText(params.get(2)[1]);

            String strParam = "";

            TextView paramView = (TextView) findActivityViewById(R.id.tv_param_area);

            // Example: parameter 5 "Zone A" and parameter 1 "City" show "Zone A City". A parameter
            // 5 value containing "images" or "normal" is dropped.
            if (hasParam(params, 5)) {
                strParam = params.get(5)[1].trim() + " ";
                if (strParam.contains("images") || strParam.contains("normal")) {
                    strParam = "";
                }
            }
            strParam += params.get(1)[1];

            paramView.setText(strParam);

            paramView = (TextView) findActivityViewById(R.id.tv_param_start);

            // The start row uses parameter 7 if present, else parameter 9; with neither, the whole
            // start row is hidden.
            if (hasParam(params, 7)) {
                TextView paramTitleView = (TextView) findActivityViewById(R.id.tv_param_start_title);
                paramTitleView.setText(params.get(7)[0] + ":");
                paramView.setText(params.get(7)[1]);

            } else if (hasParam(params, 9)) {
                TextView paramTitleView = (TextView) findActivityViewById(R.id.tv_param_start_title);
                paramTitleView.setText(params.get(9)[0] + ":");
                paramView.setText(params.get(9)[1]);
            } else {
                findActivityViewById(R.id.ll_param_start).setVisibility(View.GONE);
            }

            paramView = (TextView) findActivityViewById(R.id.tv_param_ziel);

            if (hasParam(params, 8)) {
                TextView paramTitleView = (TextView) findActivityViewById(R.id.tv_param_ziel_title);
                paramTitleView.setText(params.get(8)[0] + ":");
                paramView.setText(params.get(8)[1]);

            } else {
                findActivityViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            }

            paramView = (TextView) findActivityViewById(R.id.tv_param_route);

            if (hasParam(params, 11)) {
                TextView paramTitleView = (TextView) findActivityViewById(R.id.tv_param_route_title);
                paramTitleView.setText(params.get(11)[0] + ":");
                paramView.setText(params.get(11)[1]);

            } else {
                findActivityViewById(R.id.ll_param_route).setVisibility(View.GONE);
            }

            // Comfort shows parameter 4's value without a title and is hidden when that value is
            // missing or empty.
            if (hasParam(params, 4)) {
                paramView = (TextView) findActivityViewById(R.id.tv_param_komf);
                paramView.setText(params.get(4)[1]);
            } else {
                paramView = (TextView) findActivityViewById(R.id.tv_param_komf);
                paramView.setVisibility(View.GONE);
            }

            String param1 = params.get(3)[1];

            // replace ;; by ;
            String tmp = param1.replace(";;", ";");
            // Repeats until nothing changes, because one replace pass can leave ";;" behind.
            // Example: ";;;a#1;;b#2;" becomes ";;a#1;b#2;", then ";a#1;b#2;", and stays there
            // before the edges are trimmed.
            while (tmp.compareTo(param1) != 0) {
                param1 = tmp;
                tmp = param1.replace(";;", ";");
            }

            // remove ; at start or end
            if (param1.startsWith(";")) {
                param1 = param1.substring(1);
            }
            if (param1.endsWith(";")) {
                param1 = param1.substring(0, param1.length() - 1);
            }

            // After trimming, "a#1;b#2" has a ";" and so uses the multi-user rows: "a#1" fills row
            // 1 and "b#2" fills row 2, each split at "#" into title and value.
            if (param1.contains(";")) {
                findActivityViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);

                String[] users = param1.split(";");

                int userNum = 1;
                for (int i = 0; i < users.length; i++) {
                    if (users[i].length() != 0) {
                        userNum = fillUserParam(users[i].split("#"), userNum);

                    }
                }

            } else {
                findActivityViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);

                // A single "Adults#2" entry shows "Adults" as the title and "2" as the value in
                // the one-user row.
                if (param1.contains("#")) {
                    String[] sParams = param1.split("#");

                    TextView tv_title = (TextView) findActivityViewById(R.id.tv_param_1_user_title);
                    tv_title.setText(sParams[0]);

                    TextView tv_value = (TextView) findActivityViewById(R.id.tv_param_1_user);
                    tv_value.setText(sParams[1]);
                } else {
                    // Without "#", the text is only a title and the value view is hidden. The
                    // exact text "Anzahl" hides the title too.
                    if (param1.compareTo("Anzahl") == 0) {
                        findActivityViewById(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        TextView tv_title = (TextView) findActivityViewById(R.id.tv_param_1_user_title);

                        tv_title.setText(param1);
                    }

                    TextView tv_value = (TextView) findActivityViewById(R.id.tv_param_1_user);
                    tv_value.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // En Falle der Parsing-Fehler passiert laesst sich der alte
            // Ticketname ausgeben

            String sTicket = selection.toString();

            // Example: "Name\nA,B, C" becomes "A, B, C". The text before the first newline is
            // dropped, and commas get one following space, with the second replace undoing the
            // doubled space.
            int i = sTicket.indexOf('\n');
            if (i >= 0) {
                sTicket = sTicket.substring(i).trim().replaceAll(",", ", ").replaceAll(",  ", ", ");
            }
            ticketParams.setVisibility(View.VISIBLE);
            ticketParams.setText(sTicket);

            findActivityViewById(R.id.tv_param_area).setVisibility(View.GONE);
            findActivityViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findActivityViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findActivityViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            findActivityViewById(R.id.ll_param_start).setVisibility(View.GONE);
            findActivityViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            findActivityViewById(R.id.ll_param_route).setVisibility(View.GONE);
        }

    }

    @Override
    public String getScreenName() {
        return "ProduktReady";
    }

    private boolean hasParam(HashMap<Integer, String[]> params, int ParamNum) {
        // A parameter counts only if its key exists, its array is non-null and its value element
        // [1] is non-empty.
        return params.containsKey(ParamNum) && params.get(ParamNum) != null &&
                !TextUtils.isEmpty(params.get(ParamNum)[1]);
    }

    private int fillUserParam(String[] Value, int userNum) {
        int llParamResourceId = 0;

        int tvParamResourceTitleId = 0;
        int tvParamResourceValueId = 0;

        // Running numbers 1 to 6 map onto the layout's six user rows.
        switch (userNum) {
            case 1:
                llParamResourceId = R.id.ll_param_user1;

                tvParamResourceTitleId = R.id.tv_param_user_1_title;
                tvParamResourceValueId = R.id.tv_param_user_1;
                break;
            case 2:
                llParamResourceId = R.id.ll_param_user2;

                tvParamResourceTitleId = R.id.tv_param_user_2_title;
                tvParamResourceValueId = R.id.tv_param_user_2;

                break;
            case 3:
                llParamResourceId = R.id.ll_param_user3;

                tvParamResourceTitleId = R.id.tv_param_user_3_title;
                tvParamResourceValueId = R.id.tv_param_user_3;

                break;
            case 4:
                llParamResourceId = R.id.ll_param_user4;

                tvParamResourceTitleId = R.id.tv_param_user_4_title;
                tvParamResourceValueId = R.id.tv_param_user_4;

                break;
            case 5:
                llParamResourceId = R.id.ll_param_user5;

                tvParamResourceTitleId = R.id.tv_param_user_5_title;
                tvParamResourceValueId = R.id.tv_param_user_5;

                break;
            case 6:
                llParamResourceId = R.id.ll_param_user6;

                tvParamResourceTitleId = R.id.tv_param_user_6_title;
                tvParamResourceValueId = R.id.tv_param_user_6;

                break;
            default:
                break;
        }

        // A blank title leaves the row untouched, but the number still advances, so the next user
        // takes the following row.
        if ((Value != null) && (Value[0].length() != 0)) {

            findActivityViewById(llParamResourceId).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findActivityViewById(tvParamResourceTitleId);
            tv.setText(Value[0] + ':');

            TextView tvv = (TextView) findActivityViewById(tvParamResourceValueId);
            tvv.setText(Value[1]);

        }

        return ++userNum;
    }

    /*
     * ** Device credentials callback methods **
     */

    @Override
    public void onCredentialsCancelled() {
        // Cancel and error both restore the unregistered defaults, so the MNO and credit-card
        // checks again ignore mnoAllowed.
        numberRegistered = false;
        mnoAllowed = true;
    }

    @Override
    public void onCredentialsOk(String paymentMethod) {
        numberRegistered = true;
        selectedPaymentMethod = paymentMethod;    // remember the chosen payment method
        // Taken together, the conditions are true only when the method is BEZ_MNO_BILLING, since
        // the last one alone requires that value.
        mnoAllowed = !"BEZ_PREPAID".equals(paymentMethod) && !"BEZ_CREDITCARD".equals(paymentMethod) &&
                !"PAY_PROCESS_NEW_LOGPAY".equals(paymentMethod) &&
                !"BEZ_LEV".equals(paymentMethod) &&
                "BEZ_MNO_BILLING".equals(paymentMethod);

        if (mnoAllowed) {
            if (paymentMethod.equals("BEZ_MNO_BILLING")) {
                updatePriceDisplay();
                paymentMethodsContainer.setVisibility(View.VISIBLE);
                paymentSpinnerContainer.setVisibility(View.GONE);
                paymentMethodText.setVisibility(View.VISIBLE);
                paymentMethodText.setText(R.string.lbl_mobile_billing);
            }
        } else if(paymentMethod.equals("LOGPAY_CREDIT_CARD_DIRECT")){
            // Direct credit card replaces the spinner with fixed text, which later sends
            // proceedPayment into openCardPayment.
            paymentMethodsContainer.setVisibility(View.VISIBLE);
            paymentMethodText.setVisibility(View.VISIBLE);
            paymentMethodText.setText(R.string.lbl_kk_direct);
            paymentSpinnerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCredentialsError(String errorCode) {
        // Remembered before the dialog so the matching failed price reply does not show the same
        // code a second time.
        lastCredentialsError = errorCode;
        showErrorDialog(errorCode, errorCode);
        numberRegistered = false;
        mnoAllowed = true;
    }

    private void showCredentialsDialog() {
        FragmentActivity parent = getActivity();
        // DeviceCredentials reports back through onCredentialsOk, onCredentialsCancelled,
        // onCredentialsError and onPurchaseRequested on this fragment.
        DeviceCredentials auth = new DeviceCredentials(getActivity(), parent.getSupportFragmentManager(),
                this);
        auth.start();
    }

    @Override
    public void onPurchaseRequested() {
        // The credentials flow asks for the purchase here; startPurchase then checks AGBs before
        // sending anything.
        startPurchase();
    }

    protected void setupSpinner(Spinner spinner, String defaultValue, String[] values, String[] spinnerText) {
        // Labels fill the spinner, and the default is found among the ids in values, so both
        // arrays must share order. When no id matches, as with the "" default when no payment is a
        // favourite, the spinner keeps its default selection and only a log line is written.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.simple_spinner_item_extended, R.id.text1, spinnerText);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item_extended);
        spinner.setAdapter(adapter);
        int index = indexOfValue(values, defaultValue);
        if (index >= 0) {
            spinner.setSelection(index);
        } else {
            Logger.info(getScreenName(), "Init spinner for " + defaultValue);
        }
    }

}
