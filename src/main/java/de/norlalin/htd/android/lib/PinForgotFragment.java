/*
 * Runs the screen for requesting a new PIN. When the activity is created, it fetches the control
 * questions for ActiveKvpHolder.kvpId, and onDataAvailable fills the parallel ID and text arrays
 * from the answer. Clicking or focusing the question text opens a menu of those texts; picking one
 * stores its ID and moves focus to the answer field. Submitting sends a getNewPIN request built
 * from the mobile number, the question and the answer. On success it blanks any stored PIN and
 * shows a one-time dialog whose PinSentClickListener opens the login screen. Enter or search keys
 * move from the number field to the question menu and from the answer field to submit.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.ContextMenuCallback;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PinForgotFragment extends BaseFragment implements
		View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, ContextMenuCallback, DialogResultListener {

	/**
	 * Read from the REG_MOB preference in onResume; when present, the field is prefilled and
	 * locked.
	 */
	private String mobile = "";
	private String lastText = "";
	private TextView questionView = null;
	private EditText mobileInput = null;
	private EditText answerInput = null;
	private Button submitButton = null;

	/**
	 * Parallel arrays: the same index pairs a question ID with its text. They stay empty until the
	 * questions arrive, so the menu shows nothing before then.
	 */
	private String[] questionIds = {};
	private String[] questionTexts = {};

	private AppDialog questionDialog = null;
	
	/**
	 * Null until a question is picked; submitting is refused while it is empty.
	 */
	private String selectedQuestion = null;

	/**
	 * The questions are fetched here rather than in onResume, so they load once per activity
	 * creation, not on every resume.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.info("PINVergessen", "onActivityCreated()");

		// load control questions when first time called
		loadControlQuestions();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Logger.info("PINVergessen", "onAttach()");
		
	}

	public void onResume() {
		super.onResume();

		Logger.info("PINVergessen", "onResume");

		// handle PIN erinnern feature
		SharedPreferences pref = PreferenceStore.getPreferences();
		mobile = pref.getString("REG_MOB", "");

		mobileInput = (EditText) findActivityViewById(R.id.inputMob);
		if (mobile.length() != 0) {
			mobileInput.setText(mobile);
		}
		// The number can be edited only when none is stored.
		mobileInput.setEnabled(mobile.length() == 0);

		mobileInput.setOnKeyListener(this);
		
		answerInput = (EditText) findActivityViewById(R.id.inputAntwort);
		answerInput.setOnKeyListener(this);
		
		questionView = (TextView) findActivityViewById(R.id.tvFrage);
		questionView.setOnClickListener(this);
		questionView.setOnFocusChangeListener(this);

		submitButton = (Button) findActivityViewById(R.id.btn_Submit);
		submitButton.setOnClickListener(this);

		showMessage(getString(R.string.title_PIN_vergessen));
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Logger.info("PINVergessen", "onCreateView");
		
		return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
	}


	@SuppressWarnings("rawtypes")
	@Override
	public void onDataAvailable(String qs) {

		// popError reads and clears the stored error. Any error is shown as a dialog, and the
		// response is then not processed.
		String qsResultErr = ErrorStore.popError();
		Logger.info("PINVergessen", "onDataAvailable(" + qs + ") = "
				+ (TextUtils.isEmpty(qsResultErr) ? "OK" : qsResultErr));
		if (StringUtils.isNotEmpty(qsResultErr)) {
			super.showErrorDialog(qsResultErr, qsResultErr);
		} else {
			if (qs.equals("generic.FetchControlQuestionProcess")) {
				// response control questions
				HashMap qMap = ErrorStore.getControlQuestions();
				if (qMap != null && qMap.size() > 0) {
					// The arrays are resized to the map's size; a null or empty map leaves the
					// previous arrays in place.
					questionIds = new String[qMap.size()];
					questionTexts = new String[qMap.size()];
					
					fillQuestions(qMap, questionIds, questionTexts);
				}
			} else if (qs.equals("web.RetrieveNewPinProzess")) {
				String msg = getString(R.string.info_pin_per_sms);
				
		        // remove locally stored PIN when exists
		        SharedPreferences pref = PreferenceStore.getPreferences();
		        String storedPin = pref.getString("STORED_PIN", "");
		        // The stored PIN is blanked to "" rather than removed, so later reads get the
		        // empty string.
		        if (storedPin.length() > 0) {
		        	SharedPreferences.Editor edit = pref.edit();
		        	edit.putString("STORED_PIN", "");
		        	edit.commit();
		        }

		        
				AppDialog.showOnceDialog(getActivity(), 
						getString(R.string.title_Informations), 
						msg, R.drawable.ic_dialog_info, R.string.polish_command_ok, new PinSentClickListener(this), false, null);
			}
		}
	}


	/**
	 *  Listener and context menu	
	 */
	@Override
	public void onClick(View v) {
		// onClick also runs from onFocusChange and onKey. Any view other than the question text is
		// treated as submit: it is validated first, then the request is sent.
		if (v.getId() == R.id.tvFrage) {
			// context menu for questions 
			questionDialog = AppDialog.showContextMenuByTexts(getActivity(), questionTexts,
					new int [questionTexts.length], null, this);
			questionDialog.show();
		} else if (TextUtils.isEmpty(selectedQuestion)) {
			showErrorDialog(getString(R.string.err_Frage_waehlen), "");
		} else {
			String xml = "<getNewPIN><mob>" + 
					escapeXml(mobileInput.getText().toString()) +
					"</mob>";
			
			// The question ID is sent with a "BF_" prefix. Mobile number and answer are escaped,
			// so an answer of "A&B" is sent as "A&amp;B".
			xml += "<question>BF_" + selectedQuestion + "</question>";
			xml += "<answer>" + escapeXml(answerInput.getText().toString()) + "</answer>";
			xml += "</getNewPIN>";
			
			RequestHelper.sendRequest(this, getActivity(), "web.RetrieveNewPinProzess", 
					xml, null, null, null, true, true, true, false);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Logger.error("PINVergessen", "onFocusChange: " + v.getId() + " / " + hasFocus);
		// Focus reaching the question text opens the menu just as a click would.
		if (v == questionView && hasFocus) {
			onClick(v);
		}
	}

	@Override
	public void onDialogAction(Dialog dlg, int pos, int posInParent, String name) {
		if (dlg == questionDialog) {
			// pos indexes questionIds, relying on the menu listing questionTexts in the same
			// order. The dialog is dismissed whichever dialog called.
			selectedQuestion = questionIds[pos];
			
			questionView.setText(name);
			
			// set focus to answer inputField
			answerInput.requestFocus();
		}
		
		dlg.dismiss();	
	}
	
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false; 
		
		// Only key-down of Enter or search is consumed: on the answer field it submits, on the
		// number field it opens the question menu.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
			if (v.getId() == answerInput.getId()) {
				onClick(submitButton);
				result = true;
			} else if (v.getId() == mobileInput.getId()) {
				onClick(questionView);
				result = true;
			} 
		}
		
		return result;
	}

	/**
	 * Screen name of this fragment
	 */
	@Override
	protected String getScreenName() {
		return "PINVergessen";
	}
	
	
	private void loadControlQuestions() {
		String xml = "<orgId>" + ActiveKvpHolder.kvpId
				+ "</orgId>";
		// start controlQuestion Task
		RequestHelper.sendRequest(this, getActivity(), "generic.FetchControlQuestionProcess", 
				xml, null, null, null, true, true, true, false);
		
	}
	
	private void fillQuestions(Map qMap, String[] questionIds, String[] questionTexts) {
		int i = 0;
		// Each key is read once and its text fetched by that key, which keeps IDs and texts
		// aligned. The order is the map's iteration order.
		for (Iterator iter = qMap.keySet().iterator(); iter.hasNext(); i++) {
			String key = (String) iter.next();
			questionIds[i] = key;
			questionTexts[i] = (String) qMap.get(key);
		}
	}

	// escapes user input for use inside the request XML
	private static String escapeXml(String text) {
		// "&" is replaced first so the entities added later are not escaped again: "<" becomes
		// "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
