/*
 * Collects a chip card number, IBAN, birth date and tariff acceptance, then posts them as JSON to
 * activate a subscription. newInstance puts the token and URL into the arguments, and onCreate
 * reads them back. onViewCreated binds the views, wires the listeners, requests the subscription
 * texts (which come back through onDataAvailable) and may load a card image. The scan button fills
 * the card number through onActivityResult. The birth-date field opens a picker whose listener
 * writes back into the shared birthDateInput and birthDate. The action button validates the input
 * and only then starts RegisterUserTask with a SubscriptionCallback.
 */
package de.norlalin.htd.android.lib.abo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.api.ApiHelper;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.AppInitializer;
import de.norlalin.htd.android.lib.util.DateUtils;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.SubscriptionTexts;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AboRegisterFragment extends BaseFragment implements View.OnClickListener, DialogResultListener {

	/**
	 * Each error view belongs to one input; validateInput hides them all first, so at most one is
	 * visible after a check.
	 */
	private TextView cardErrorView;
	private TextView ibanErrorView;
	private TextView birthdayErrorView;
	private TextView agbErrorView;

	private EditText cardNumberInput;
	private EditText ibanInput;
	/**
	 * Package-private so BirthDatePickedListener can write the formatted date into it.
	 */
	TextView birthDateInput;

	private TextView introText;
	private TextView infoText;

	private CheckBox acceptTariffCheckBox;

    /**
     * Both come from the fragment arguments and are only passed on to RegisterUserTask, which
     * sends the token as a bearer authorization header.
     */
    private String url;
    private String token;
	/**
	 * Starts at the current time, so the picker first opens on today; BirthDatePickedListener
	 * replaces it with the chosen Calendar.
	 */
	Calendar birthDate = Calendar.getInstance();

	private ImageView chipCardImage;

	/**
	 * The bundle keys "token" and "url" must match the keys read in onCreate.
	 */
	public static AboRegisterFragment newInstance(String token, String url) {
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("url", url);
        AboRegisterFragment fragment = new AboRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance being present.
        url = getArguments().getString("url");
        token = getArguments().getString("token");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, // NO_UCD
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.frag_register_user_abo, container, false);
		return view;
	}

	@Override
	public void onResume() { // NO_UCD
		super.onResume();

		// Runs on every resume, not only the first time the screen appears.
		showMessage(getString(R.string.lbl_activate_subscribtion));

	}

	@Override
	public String getScreenName() { // NO_UCD
		return "AboRegister";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { // NO_UCD
		super.onViewCreated(view, savedInstanceState);

		// Capture our views from layout
		cardErrorView = view.findViewById(R.id.card_error);
		ibanErrorView = view.findViewById(R.id.iban_error);
		birthdayErrorView = view.findViewById(R.id.birthday_error);
		agbErrorView = view.findViewById(R.id.agb_error);

		cardNumberInput = view.findViewById(R.id.edit_card_number);
		ibanInput = view.findViewById(R.id.edit_iban);
		birthDateInput = view.findViewById(R.id.edit_birth_date);

		acceptTariffCheckBox = view.findViewById(R.id.htd_frag_request_pin_accept_tariff);

        chipCardImage = view.findViewById(R.id.img_chip_card);
        // Capture the listeners
		birthDateInput.setOnFocusChangeListener(new BirthDateFocusListener(this));
		birthDateInput.setOnClickListener(this);

		introText = view.findViewById(R.id.text_intro);
		infoText = view.findViewById(R.id.text_info);

        // These stay hidden until onDataAvailable, which shows them whether the text fetch succeeded
        // or not.
        introText.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);

		view.findViewById(R.id.scan_btn).setOnClickListener(this);
		view.findViewById(R.id.button_action).setOnClickListener(this);
		view.findViewById(R.id.htd_frag_request_pin_tariff_text).setOnClickListener(this);

		// Falls back to an empty string when no mobile number has been stored under this key.
		String mobileNumber = PreferenceStore.getPreferences().getString("REG_MOB", "");

        // The outcome arrives in onDataAvailable under this process name.
        RequestHelper.sendRequest(this,
                getContext(),
                "web.FetchSubscriptionTextsProcess",
                null,
                null,
				ParamBuilder.getSessionId(getContext()),
				mobileNumber,
				true,
				false,
				true,
				false);

        // This local url shadows the field and is only used for the chip card image; the
        // registration URL is unaffected.
        String url = MessageCatalog.getInstance(AppInitializer.getAppContext())
                .getText("REFTYPE_CHIP_CARD_IMAGE");

        // The image is only requested when the catalog has a URL for it; the bundled chip_card
        // bitmap is handed to the task along with it.
        if (!TextUtils.isEmpty(url)) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chip_card);
            new ImageLoadTask(url, chipCardImage, bitmap).execute();
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code used when starting the barcode scanner in onClick; any other
        // code goes to the base class.
        if (requestCode == 9001) {

            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // The decoded barcode text replaces whatever the user typed into the card
                    // field.
                    cardNumberInput.setText(barcode.displayValue);
                } else {
                    Logger.warn(getScreenName(), "No barcode captured, intent data is null");
                }
            } else {
                Logger.warn(getScreenName(), "err, result not success");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Checks the fields in a fixed order (card number, IBAN, birth date present, birth date not in
	 * the future, tariff accepted) and stops at the first failure. For example, if both card and
	 * IBAN are empty, only the card error is shown, and a true result means every check passed.
	 */
	private boolean validateInput() {

		boolean isOK = false;

		cardErrorView.setVisibility(View.GONE);
		birthdayErrorView.setVisibility(View.GONE);
		ibanErrorView.setVisibility(View.GONE);
		agbErrorView.setVisibility(View.GONE);

		if (cardNumberInput.getText().length() == 0) {
			cardErrorView.setText(R.string.err_feld_leer);
			cardErrorView.setVisibility(View.VISIBLE);

		} else if (ibanInput.getText().length() == 0) {
			ibanErrorView.setText(R.string.err_feld_leer);
			ibanErrorView.setVisibility(View.VISIBLE);

        } else if (birthDateInput.getText().length() == 0) {
            birthdayErrorView.setText(R.string.err_feld_leer);
            birthdayErrorView.setVisibility(View.VISIBLE);

        } else {
            // Uses <=, so a date equal to now passes; picking tomorrow shows err_date_incorrect
            // instead.
            if (birthDate != null && birthDate.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {


                if (!acceptTariffCheckBox.isChecked()) {

                    agbErrorView.setText(R.string.err_accept_agb);
                    agbErrorView.setVisibility(View.VISIBLE);

                } else {
                	isOK = true;
                }
            } else {
                // Gebutrsdatum steht in der Zukunft...
                birthdayErrorView.setText(R.string.err_date_incorrect);
                birthdayErrorView.setVisibility(View.VISIBLE);
            }
		}

		return isOK;
	}

	final void showBirthDatePicker() {
        boolean[] fields = new boolean[] {true, true, false};
		BirthDatePickedListener dateCallback = new BirthDatePickedListener(this);
		// The dialog opens on the current birthDate, and BirthDatePickedListener stores the chosen
		// date back into the fragment.
		AppDialog.showDatePickDialog(getActivity(),
				getString(R.string.lbl_geburtsdatum),
				null,
				fields,
				null,
				birthDate,
				null,
				false,
				dateCallback).show();
	}
	
	@Override
	public void onClick(View v) { // NO_UCD

        if (v.getId() == R.id.scan_btn) {

            Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            intent.putExtra("AutoCapture", true);

            // The result arrives in onActivityResult under the same code 9001.
            startActivityForResult(intent, 9001);

        } else if (v.getId() == R.id.button_action) {
			if (validateInput()) {

				// The body is built only after validation passes, so birthDate already holds a
				// past or present date here.
				RegisterUserTask task = new RegisterUserTask(token, url, buildRequestBody(), new SubscriptionCallback(this));
				task.execute();
			}

		} else if (v.getId() == R.id.edit_birth_date) {
			showBirthDatePicker();
		} else if (v.getId() == R.id.htd_frag_request_pin_tariff_text) {
			// The tariff URL comes from the fetched subscription texts, which onDataAvailable stores.
			String url = ApiHelper.getTariffUrl();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				startActivity(i);
            } catch (ActivityNotFoundException ex) {
				Toast.makeText(getContext(), R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The birthday is formatted by DateUtils from birthDate, and locale is only the language code
	 * of the default locale, for example "de".
	 */
	private JSONObject buildRequestBody() {
        JSONObject request = new JSONObject();

        try {
            request.put("chipCardNumber", cardNumberInput.getText().toString());
            request.put("iban", ibanInput.getText().toString());
            request.put("birthday", DateUtils.formatForRequest(birthDate.getTimeInMillis()));
            request.put("locale", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }
	
	@Override
	public void onDataAvailable(String processName) {

		// Texts and the tariff URL are only applied when ErrorStore holds no error message and the
		// finished process is the text fetch; any other process name leaves them unchanged.
		if (StringUtils.isEmpty(ErrorStore.getErrorMessage()) && processName.equals("web.FetchSubscriptionTextsProcess")) {
			
			SubscriptionTexts processResult = ErrorStore.getSubscriptionTexts();

			ApiHelper.setTariffUrl(processResult.getUrl());
			infoText.setText(processResult.getInfoText());
            introText.setText(processResult.getIntroText());
        }

        introText.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);

	}
}
