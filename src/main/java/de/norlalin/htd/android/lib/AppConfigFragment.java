/*
 * Settings screen built in code: a phone-type text field prefilled from MobileNumberSettings, and
 * a save button. onClick writes the trimmed field text back through a new MobileNumberSettings and
 * leaves the screen through the activity's back handling.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.norlalin.htd.android.lib.model.MobileNumberSettings;

/**
 * App settings: the user's own mobile number ({@link MobileNumberSettings}), which is preferred
 * over the number read from the SIM.
 */
public class AppConfigFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and read by onClick. The button exists only in that view, so onClick
	 * always runs after onCreateView.
	 */
	EditText numberField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		numberField = new EditText(getActivity());
		// Fixed ids let the framework save and restore the field's text with the view state.
		numberField.setId(R.id.appcfg_mobile_number);
		numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		numberField.setHint(R.string.appcfg_mobile_number);
		numberField.setText(new MobileNumberSettings(getActivity(), getResources()).getNumber());
		layout.addView(numberField);

		Button saveButton = new Button(getActivity());
		saveButton.setId(R.id.appcfg_save);
		saveButton.setText(R.string.polish_command_ok);
		saveButton.setOnClickListener(this);
		layout.addView(saveButton);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.title_app_cfg));
	}

	@Override
	public void onClick(View v) {
		// Spaces at both ends are cut, e.g. "  123 " is saved as "123"; an empty field saves an
		// empty string.
		new MobileNumberSettings(getActivity(), getResources()).setNumber(numberField.getText().toString().trim());
		getHtdActivity().onBackPressed();
	}

	@Override
	protected String getScreenName() {
		return "AppConfig";
	}
}
