package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Dialog class that can be used to display messages.
 * 
 * An AppDialog instance is first created with the createDialog() method,
 * which only sets the title and the layout. Then the concrete dialog
 * initialization (such as messages, buttons, various controls for the dialog)
 * is added by the static show...() methods.
 */
public class AppDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set in the show...() methods; onClick compares the clicked view against these to choose
	 * BUTTON_POSITIVE, NEGATIVE or NEUTRAL.
	 */
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;
	private DialogInterface.OnClickListener buttonListener;
	private DatePickCallback dateCallback;
	/**
	 * Package-visible so the context menu item listeners can reach the callback; it must be
	 * non-null before an item is tapped.
	 */
	ContextMenuCallback contextMenuCallback;

	/**
	 * Holds the "don't show again" box in one-time dialogs, or the save-PIN box in
	 * showPinSaveDialog.
	 */
	CheckBox optionCheckBox;
	private CheckBox agbCheckBox;
	/**
	 * Only changed by onCheckedChanged, so a dialog without the option box always reports
	 * shouldShowAgain() as true.
	 */
	private boolean optionChecked = false;
	private boolean agbAccepted = false;

	// PIN entry
	private EditText pinField1;
	/* package */ EditText pinField2;
	private EditText pinField3;

	/*
	 * Flag to determine if dialog should be dismissed when one of the buttons
	 * are clicked
	 */
	public boolean dismissOnClick = true;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AppDialog(Context context) {
		super(context);
		dismissOnClick = true;
	}

	/**
	 * Android method invoked when one of the dialog buttons is clicked or
	 * tapped.
	 */
	@Override
	public void onClick(View v) {

		// Only the three stored buttons are mapped. Any other view using this dialog as its click
		// listener gets no callback, but the dialog is still dismissed.
		if (buttonListener != null) {
			if (v == positiveButton)
				buttonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			else if (v == negativeButton)
				buttonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			else if (v == neutralButton)
				buttonListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
		}
		// Set dismissOnClick to false to keep the dialog open after a button press, for example to
		// check the PIN before closing.
		if (dismissOnClick)
			dismiss();
	}

	/**
	 * Create a standard dialog, potentially with a title. No message, buttons,
	 * or other elements are added; this will be done in a separate step by
	 * calling one of the appropriate show...() methods as well as by adding
	 * other elements to the dialog
	 * 
	 * @param context
	 * @param title
	 *            Titel of the Dialog
	 * @param layoutId
	 * @return it's an AppDialog
	 */
	private static AppDialog createDialog(final Context context, final String title, final int layoutId) {

		AppDialog dialog = new AppDialog(context);
		// A null or empty title removes the title bar entirely rather than showing an empty one.
		if (StringUtils.isNotEmpty(title)) {
			dialog.setTitle(title);
		} else {
			// Android requires window features to be requested before setContentView, so this must
			// stay above it.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(layoutId);

		// Sets the dim (transparency) of the background of the dialog
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Only a light dim (0.1 of 1.0), so the screen behind stays visible.
		lp.dimAmount = 0.1f;
		dialog.getWindow().setAttributes(lp);

		return dialog;
	}

	/**
	 * Show a dialog that has one EditText field to enter the PIN
	 * 
	 * @param context
	 * @param listener
	 * @param cancelSupported
	 * @return
	 */
	public static AppDialog showPinDialog(final Context context, DialogInterface.OnClickListener listener,
			boolean cancelSupported) {

		// Explanation PIN text
		AppDialog dialog = createMessageDialog(context,
				context.getString(R.string.enter_pin_dialog_title),
				context.getString(R.string.pin_expl), -1,
				R.string.polish_command_ok, -1, listener, cancelSupported);

		// 1. PIN eingeben
		dialog.pinField2 = dialog.findViewById(R.id.htd_dialog_edittext_2);
		// The single PIN goes into pinField2 so getPinField2() returns it here and in
		// showPinSaveDialog alike.
		dialog.pinField2.setVisibility(View.VISIBLE);
		dialog.pinField2.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
		dialog.pinField2.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField2.setHint(R.string.lbl_PIN);
		// Limits the PIN to 6 characters. setMaxLength replaces any input filters defined in the
		// layout.
		setMaxLength(dialog.pinField2, 6);

		dialog.show();
		return dialog;
	}

	/**
	 * Show a dialog to change the PIN. Three fields are presented to the user:
	 * old PIN, new PIN, confirmation of new PIN
	 * 
	 * @param context
	 * @param listener
	 * @param cancelSupported
	 * @return AppDialog
	 */
	public static AppDialog showChangePinDialog(final Context context,
			DialogInterface.OnClickListener listener, boolean cancelSupported) {

		AppDialog dialog = createMessageDialog(context,
				context.getString(R.string.menu_PinAendern),
				context.getString(R.string.hint_PIN_aendern), -1,
				R.string.polish_command_ok, -1, listener, cancelSupported);

		// 1. alte PIN
		dialog.pinField1 = dialog.findViewById(R.id.htd_dialog_edittext_1);
		dialog.pinField1.setVisibility(View.VISIBLE);
		dialog.pinField1.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
		dialog.pinField1.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField1.setHint(R.string.lbl_AltePIN);
		setMaxLength(dialog.pinField1, 6);

		// 2. neue PIN
		dialog.pinField2 = dialog.findViewById(R.id.htd_dialog_edittext_2);
		dialog.pinField2.setVisibility(View.VISIBLE);
		dialog.pinField2.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
		dialog.pinField2.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField2.setHint(R.string.lbl_NeuePIN);
		setMaxLength(dialog.pinField2, 6);

		// 3. neue PIN
		dialog.pinField3 = dialog.findViewById(R.id.htd_dialog_edittext_3);
		dialog.pinField3.setVisibility(View.VISIBLE);
		dialog.pinField3.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
		dialog.pinField3.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField3.setHint(R.string.lbl_NeuePIN2);
		setMaxLength(dialog.pinField3, 6);

		// This is the same dialog_button2 view that buildMessageDialog stored as negativeButton.
		// Taps reach the listener as BUTTON_NEGATIVE even when cancelSupported had hidden it.
		Button b = dialog.findViewById(R.id.dialog_button2);
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.polish_command_cancel);
		b.setOnClickListener(dialog);

		dialog.show();

		return dialog;
	}

	public static AppDialog showSavePinDialog(final Context context,
			DialogInterface.OnClickListener listener, boolean cancelSupported) {

		AppDialog dialog = createMessageDialog(context,
				context.getString(R.string.menu_PinSpeichern),
				context.getString(R.string.hint_PIN_speichern), -1,
				R.string.polish_command_ok, -1, listener, cancelSupported);

		// 1. PIN eingeben
		dialog.pinField1 = dialog.findViewById(R.id.htd_dialog_edittext_1);
		dialog.pinField1.setVisibility(View.VISIBLE);
		dialog.pinField1.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
		dialog.pinField1.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField1.setHint(R.string.lbl_PIN);
		setMaxLength(dialog.pinField1, 6);

		dialog.show();
		return dialog;
	}

	/**
	 * Show a dialog to enter the PIN and potentially save it. This dialog
	 * comprises: EditText field for the PIN, a CheckBox to determine if the
	 * PIN should be saved or not, and the buttons OK and Cancel.
	 * 
	 * @param context
	 * @param listener
	 * @param cancelSupported
	 * @return AppDialog
	 */
	public static AppDialog showPinSaveDialog(final Context context,
			DialogInterface.OnClickListener listener, boolean cancelSupported) {

		// Handed to PinSaveListener, which becomes the button listener below.
		final SharedPreferences preferences = PreferenceStore.getPreferences();

		// Build 1st stage dialog, that is an empty dialog
		AppDialog dialog = createDialog(context,
				context.getString(R.string.enter_pin_dialog_title),
				R.layout.htd_dialog_pin_with_save);

		// Internal close listener
		PinSaveListener closeListener = new PinSaveListener(listener, dialog, preferences);

		// Add PIN EditText field
		dialog.pinField2 = dialog.findViewById(R.id.htd_dialog_edittext_1);
		dialog.pinField2.setVisibility(View.VISIBLE);
		dialog.pinField2.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
		dialog.pinField2.setTransformationMethod(new PasswordTransformationMethod());
		dialog.pinField2.setHint(R.string.lbl_PIN);
		setMaxLength(dialog.pinField2, 6);

		// cancelSupported only controls the back key and outside taps; the Cancel button is always
		// wired.
		dialog.setCancelable(cancelSupported);
		dialog.setCanceledOnTouchOutside(cancelSupported);

		// CheckBox to indicate whether we want PIN to be saved
		dialog.optionCheckBox = dialog.findViewById(R.id.htd_dialog_chk);
		dialog.optionCheckBox.setVisibility(View.VISIBLE);
		dialog.optionCheckBox.setText(R.string.menu_PinSpeichern);
		applyCheckBoxPadding(context, dialog.optionCheckBox);

		// Cancel/Save buttons
		dialog.positiveButton = dialog.findViewById(R.id.dialog_button1);
		dialog.negativeButton = dialog.findViewById(R.id.dialog_button2);
		dialog.negativeButton.setText(R.string.polish_command_cancel);

		// Clicks go through closeListener, not straight to the caller's listener.
		dialog.buttonListener = closeListener;
		dialog.positiveButton.setOnClickListener(dialog);
		dialog.negativeButton.setOnClickListener(dialog);

		dialog.show();

		return dialog;
	}

	public static AppDialog showSavePinExitDialog(final Context context,
			DialogInterface.OnClickListener listener, boolean cancelSupported) {

		AppDialog dialog = createMessageDialog(context,
				context.getString(R.string.menu_PinSpeichern),
				context.getString(R.string.msg_PinSpeichernBeenden), -1,
				R.string.polish_command_ok, -1, listener, cancelSupported);

		dialog.show();
		return dialog;
	}

	/**
	 * Shows a Dialog with text and two buttons
	 * 
	 * @param context
	 * @param title
	 * @param text
	 * @param imageId
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static AppDialog showIconDialog(final Context context, final int title, final int text, final int imageId,
			DialogInterface.OnClickListener listener, boolean cancelSupported) {

		AppDialog dlg = createMessageDialog(context,
				context.getString(title),
				context.getString(text), R.drawable.ic_dialog_info,
				R.string.polish_command_ok, -1, listener, cancelSupported);

		// Same view as negativeButton, so it is shown with the cancel text even when
		// cancelSupported is false.
		Button b2 = dlg.findViewById(R.id.dialog_button2);
		b2.setText(R.string.polish_command_cancel);
		b2.setVisibility(View.VISIBLE);
		b2.setOnClickListener(dlg);
		dlg.show();
		return dlg;
	}

	/**
	 * Shows a Dialog with text + info icon and one button
	 * 
	 * @param context
	 * @param title
	 * @param text
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static Dialog showInfoDialog(final Context context, final int title, final int text,
			final int text_ok, DialogInterface.OnClickListener listener, boolean cancelSupported) {

		return showTextDialogWithButton(context, title, context.getString(text),
				R.drawable.ic_dialog_info, text_ok, listener, cancelSupported);
	}

	/**
	 * Shows an Dialog with text + icon and one button
	 * 
	 * @param context
	 * @param title
	 * @param text
	 * @param imageId
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static Dialog showIconMessageDialog(final Context context, final int title, final int text,
			final int imageId, final int text_ok, DialogInterface.OnClickListener listener, boolean cancelSupported) {

		return showTextDialogWithButton(context, title, context.getString(text),
				imageId, text_ok, listener, cancelSupported);
	}

	/**
	 * Shows an Dialog with text and one button
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static Dialog showTextDialog(final Context context, final int title, final String message,
			final int text_ok, DialogInterface.OnClickListener listener, boolean cancelSupported) {

		return showTextDialogWithButton(context, title, message, R.drawable.ic_dialog_info, text_ok, listener,
				cancelSupported);
	}

	/**
	 * Shows an Dialog with text + icon and one button
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param imageId
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static Dialog showTextDialogWithButton(final Context context,
			final int title, final String message, final int imageId,
			final int text_ok, DialogInterface.OnClickListener listener, boolean cancelSupported) {

		return showTitledDialog(context, context.getString(title), message,
				imageId, text_ok, listener, cancelSupported);
	}

	/**
	 * Shows a Dialog with a String as title
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param imageId
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @return Dialog
	 */
	public static Dialog showTitledDialog(final Context context,
			final String title, final String message, final int imageId,
			final int text_ok, DialogInterface.OnClickListener listener, boolean cancelSupported) {
		Dialog dlg;

		// Passing -1 for the cancel text means a cancelable dialog gets the default cancel label.
		dlg = createMessageDialog(context, title, message, imageId,
				text_ok, -1, listener, cancelSupported);
		dlg.show();
		return dlg;
	}

	public static Dialog showTitledDialogWithIcon(final Context context,
			final String title, final String message, final int imageId,
			final int text_ok, final int text_cancel, DialogInterface.OnClickListener listener,
			boolean cancelSupported) {
		Dialog dlg;

		dlg = createMessageDialog(context, title, message, imageId,
				text_ok, text_cancel, listener, cancelSupported);
		dlg.show();
		return dlg;
	}

	/**
	 * If the preference key is already set in the shared preferences, nothing
	 * will be shown and null is returned. Otherwise an informational dialog
	 * with a "don't show again" option will be shown to the user.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param imageId
	 * @param text_ok
	 * @param listener
	 * @param cancelSupported
	 * @param prefKey
	 * @return
	 */
	public static Dialog showOnceDialog(final Context context, final String title,
			final String message, final int imageId, final int text_ok,
			DialogInterface.OnClickListener listener, boolean cancelSupported, final String prefKey) {
		// A large image id of 0 means none, because only positive ids are displayed.
		return showOnceDialogWithIcon(context, title, message, imageId,
				text_ok, listener, cancelSupported, prefKey, 0);
	}

	public static Dialog showOnceDialogWithIcon(final Context context, final String title,
			final String message, final int imageId, final int text_ok,
			DialogInterface.OnClickListener listener, boolean cancelSupported, final String prefKey,
			final int largeImageId) {

		// Returns null when the preference key is already set; callers must check before using the
		// result.
		Dialog dialog = buildMessageDialog(context, title, message, imageId,
				text_ok, -1, listener, cancelSupported, prefKey, largeImageId);

		if (dialog != null)
			dialog.show();

		return dialog;
	}

	public static Dialog showMessageById(final Context context, int messageId) {

		return showMessageByIdWithListener(context, messageId, null);
	}

	/**
	 * Always call this method to show messages contained in message catalog
	 * 
	 * @param context
	 *            Current context
	 * @param messageId
	 *            Message ID in message catalog
	 * @param listener
	 * @return Dialog
	 */
	public static Dialog showMessageByIdWithListener(final Context context, int messageId,
			DialogInterface.OnClickListener listener) {

		Dialog dialog = null;

		MessageCatalog mc = MessageCatalog.getInstance();

		// Yields null, and shows nothing, if no catalog instance exists yet.
		String msg = (mc == null) ? null : mc.getMessage(messageId);

		if (StringUtils.isNotEmpty(msg)) {

			// Wraps the caller's listener so that a checked "don't show again" box is stored
			// before the caller is notified.
			MessageDismissListener messageListener = new MessageDismissListener(messageId, listener);

			// Not cancelable, so the only way out is the OK button, which goes through
			// messageListener. The key must match the one MessageDismissListener writes, e.g. id
			// 42 gives "msg42".
			dialog = showOnceDialog(context,
					context.getString(R.string.title_Informations), msg,
					R.drawable.ic_dialog_info, R.string.polish_command_ok,
					messageListener, false, MessageDismissListener.PREFKEY_PREFIX + messageId);
		}

		return dialog;
	}

	/**
	 * Build a context menu from a vector of localized text IDs
	 * 
	 * @param context
	 * @param elements
	 * @param textIds
	 * @param title
	 * @param cb
	 * @return AppDialog
	 */
	public static AppDialog showContextMenuFromVectors(final Context context,
			Vector elements, Vector textIds, final String title,
			ContextMenuCallback cb) {

		final int size = elements.size();
		int[] ids = new int[size];
		int[] tids = new int[size];

		int cnt = 0;
		// Every element must be an Integer, or the cast throws ClassCastException.
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Integer i = (Integer) it.next();
			ids[cnt] = i.intValue();
			tids[cnt] = 0;
			cnt++;
		}
		return showContextMenuByIds(context, ids, tids, title, cb);
	}

	/**
	 * Build - but do not show - a dialog that contains a list of menu entries.
	 * The given menuTextIds are used as localized menu texts. Each time a menu
	 * entry is clicked or tapped, the corresponding onDialogAction() method of
	 * the callback will be invoked.
	 * 
	 * @param context
	 * @param menuTextIds - holds the IDs of the localized texts for the menu
	 *            entries
	 * @param menuCmd
	 * @param title - this string is displayed as info text of the dialog
	 * @param callback - callback object that will be notified if a menu entry
	 *            has been selected
	 * @return the dialog object
	 */
	public static AppDialog showContextMenuByIds(final Context context,
			final int[] menuTextIds, final int[] menuCmd, final String title,
			final ContextMenuCallback callback) {

		// No title is passed, so the window has no title bar; the title argument goes into the
		// info text instead.
		AppDialog dialog = createDialog(context, null, R.layout.htd_dialog_contextmenu);

		// Not shown here; the caller must call show(). Tapping outside closes the menu.
		dialog.setCanceledOnTouchOutside(true);

		TextView tv = dialog.findViewById(R.id.contextmenu_info);
		if (StringUtils.isNotEmpty(title)) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		} else
			tv.setVisibility(View.GONE);

		ListView listView = dialog.findViewById(R.id.lv_contextmenu);
		de.norlalin.htd.android.lib.config.ConfigLoader.applyTo(context, listView);

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menuTextIds.length; i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("title", context.getText(menuTextIds[i]));
			list.add(data);
		}
		ListAdapter adapter = new SimpleAdapter(context, list,
				R.layout.item_contextmenu, new String[] { "title" },
				new int[] { R.id.txt_title });

		listView.setAdapter(adapter);

		// The callback receives the text resource id of the tapped entry as its item id.
		listView.setOnItemClickListener(new ContextMenuIndexListener(dialog, menuTextIds));

		dialog.contextMenuCallback = callback;

		return dialog;
	}

	/**
	 * Build - but do not show - a context menu from the given texts
	 * 
	 * @param context
	 * @param menuTexts
	 * @param images
	 * @param title
	 * @param callback
	 * @return
	 */
	public static AppDialog showContextMenuByTexts(final Context context,
			final String[] menuTexts, final int[] images, final String title,
			ContextMenuCallback callback) {

		AppDialog dialog = createDialog(context, context
				.getString(R.string.polish_command_select),
				R.layout.htd_dialog_contextmenu);

		dialog.setCanceledOnTouchOutside(true);

		TextView tv = dialog.findViewById(R.id.contextmenu_info);
		if ((title == null) || (title.length() == 0)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}

		ListView listView = dialog.findViewById(R.id.lv_contextmenu);
		de.norlalin.htd.android.lib.config.ConfigLoader.applyTo(context, listView);

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String menuText : menuTexts) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("title", menuText);
			list.add(data);
		}
		ListAdapter adapter = new SimpleAdapter(context, list, R.layout.item_contextmenu,
				new String[] { "title" }, new int[] { R.id.txt_title });

		listView.setAdapter(adapter);

		// The callback receives the position as both index and item id, plus the entry text.
		listView.setOnItemClickListener(new ContextMenuTextListener(dialog, menuTexts));

		dialog.contextMenuCallback = callback;

		return dialog;
	}

	/**
	 * Create a message dialog without a "don't show again" option and without
	 * a large image
	 * 
	 * @param context current context
	 * @param title
	 * @param message
	 * @param imageId
	 * @param okBtnId ID of localized text for the dialog OK button
	 * @param cancelBtnId ID of localized text for the dialog Cancel button
	 * @param listener instance of an OnClickListener that will be notified if
	 *            any of the dialog buttons is pressed
	 * @param cancelable whether the dialog can be cancelled
	 * @return AppDialog
	 */
	private static AppDialog createMessageDialog(final Context context,
			final String title, final CharSequence message, final int imageId,
			final int okBtnId, final int cancelBtnId,
			DialogInterface.OnClickListener listener, boolean cancelable) {

		return buildMessageDialog(context, title, message, imageId, okBtnId,
				cancelBtnId, listener, cancelable, null, 0);
	}

	/**
	 * Build a date/time dialog; the buttons of the dialog depend on the
	 * parameters specified
	 * 
	 * @param context
	 * @param title
	 * @param txt
	 * @param fields
	 * @param times
	 * @param min
	 * @param max
	 * @param isCancelable
	 * @param callback
	 * @return the dialog object
	 */
	@SuppressWarnings("deprecation")
	public static AppDialog showDatePickDialog(final Context context,
			final String title, final String txt, final boolean[] fields,
			final boolean[] times, Calendar min, final Calendar max,
			final boolean isCancelable, final DatePickCallback callback) {

		AppDialog dialog = createDialog(context, title, R.layout.htd_dialog_datepick);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(isCancelable);

		TextView tv = dialog.findViewById(R.id.htd_dialog_msg);
		DatePicker dp = dialog.findViewById(R.id.datepick_htd1);
		TimePicker tp = dialog.findViewById(R.id.timepick_htd1);

		tp.setIs24HourView(true);
		// A null min makes the pickers start at the current date and time.
		if (min == null)
			min = Calendar.getInstance();
		dp.updateDate(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(min.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(min.get(Calendar.MINUTE));

		if ((txt == null) || (txt.length() == 0)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(txt);
		}

		// fields is {year, month, day}. null hides the whole date picker, all false hides it too,
		// and any other length leaves it fully visible.
		if (fields == null) {
			dp.setVisibility(View.GONE);
		} else {
			if (fields.length == 3) {
				if (fields[0] || fields[1] || fields[2]) {
					// Hide the single date spinners via the picker's private fields
					try {
						// The single spinners are private fields whose names differ between
						// platform versions, so both known names are checked. If none match,
						// nothing is hidden and the exceptions are ignored.
						Field[] allFields = dp.getClass().getDeclaredFields();
						for (Field field : allFields) {
							if ((field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner"))
									&& !fields[0]) {
								field.setAccessible(true);
								((View) field.get(dp)).setVisibility(View.GONE);
							} else if ((field.getName().equals("mMonthPicker") || field.getName().equals("mMonthSpinner"))
									&& !fields[1]) {
								field.setAccessible(true);
								((View) field.get(dp)).setVisibility(View.GONE);
							} else if ((field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner"))
									&& !fields[2]) {
								field.setAccessible(true);
								((View) field.get(dp)).setVisibility(View.GONE);
							}
						}
					} catch (SecurityException sE) {
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				} else {
					dp.setVisibility(View.GONE);
				}
			}
		}

		// times is {hour, minute, third}. Only hour and minute can be hidden; the third flag only
		// counts toward keeping the picker visible.
		if (times == null) {
			tp.setVisibility(View.GONE);
		} else {
			if (times.length == 3) {
				if (times[0] || times[1] || times[2]) {
					// Hide the single time spinners via the picker's private fields
					try {
						Field[] allFields = tp.getClass().getDeclaredFields();
						for (Field field : allFields) {
							if (field.getName().equals("mHourPicker") && !times[0]) {
								field.setAccessible(true);
								((View) field.get(tp)).setVisibility(View.GONE);
							} else if ((field.getName().equals("mMinutePicker")) && !times[1]) {
								field.setAccessible(true);
								((View) field.get(tp)).setVisibility(View.GONE);
							}
						}
					} catch (SecurityException sE) {
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				} else {
					tp.setVisibility(View.GONE);
				}
			}
		}

		dialog.positiveButton = dialog.findViewById(R.id.dialog_button1);

		// The confirm button uses its own listener, not this dialog's onClick, so dismissOnClick
		// has no effect. Whether the dialog closes is up to the callback.
		dialog.positiveButton.setOnClickListener(new DatePickConfirmListener(dialog, callback));

		dialog.negativeButton = dialog.findViewById(R.id.dialog_button2);
		// The cancel button exists only when isCancelable; it is hidden otherwise.
		dialog.negativeButton.setVisibility(isCancelable ? View.VISIBLE : View.GONE);

		dialog.negativeButton.setOnClickListener(new DatePickCancelListener(dialog));

		dialog.dateCallback = callback;

		return dialog;
	}

	/**
	 * Build - but do not show! - a message dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param iconId
	 * @param okBtnId
	 * @param cancelBtnId
	 * @param listener
	 * @param isCancelable
	 * @param preferenceKey
	 * @param largeImageId
	 * @return AppDialog, or null if the preference key is already set
	 */
	private static AppDialog buildMessageDialog(final Context context,
			final String title, final CharSequence message, final int iconId,
			final int okBtnId, final int cancelBtnId, DialogInterface.OnClickListener listener,
			boolean isCancelable, final String preferenceKey,
			final int largeImageId) {

		AppDialog dialog;

		// A null message throws here. Messages over 256 characters get the scrolling layout.
		if (message.length() > 256) {
			dialog = createDialog(context, title, R.layout.htd_dialog_blue_scroll);
		} else {
			dialog = createDialog(context, title, R.layout.htd_dialog_blue);
		}

		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCancelable);

		TextView tv1 = dialog.findViewById(R.id.htd_dialog_text_1);
		tv1.setText(message);

		ImageView iv = dialog.findViewById(R.id.htd_dialog_image);
		// Only positive resource ids are shown; callers pass 0 or -1 for "none".
		if (largeImageId > 0) {
			ImageView largeIv = dialog.findViewById(R.id.htd_dialog_largeimage);
			largeIv.setImageResource(largeImageId);
			largeIv.setVisibility(View.VISIBLE);
		}
		// The small icon is dropped for messages of 800 characters or more, to leave room for the
		// text.
		if (iconId > 0
				&& message.length() < 800) {
			iv.setImageResource(iconId);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		dialog.positiveButton = dialog.findViewById(R.id.dialog_button1);
		// An okBtnId of 0 or below hides the positive button.
		if (okBtnId > 0) {
			dialog.positiveButton.setVisibility(View.VISIBLE);
			dialog.positiveButton.setText(okBtnId);
		} else {
			dialog.positiveButton.setVisibility(View.GONE);
		}

		// A non-cancelable dialog never gets a cancel button. A cancelable one gets cancelBtnId if
		// it is positive, otherwise the default cancel text.
		final int cancelBtn = isCancelable ? ((cancelBtnId > 0) ? cancelBtnId
				: R.string.polish_command_cancel) : -1;

		dialog.negativeButton = dialog.findViewById(R.id.dialog_button2);
		if (cancelBtn > 0) {
			dialog.negativeButton.setVisibility(View.VISIBLE);
			dialog.negativeButton.setText(cancelBtn);
		} else {
			dialog.negativeButton.setVisibility(View.GONE);
		}

		// Only visible buttons are routed through onClick.
		if (listener != null) {
			dialog.buttonListener = listener;
			if (dialog.positiveButton.getVisibility() == View.VISIBLE)
				dialog.positiveButton.setOnClickListener(dialog);
			if (dialog.negativeButton.getVisibility() == View.VISIBLE)
				dialog.negativeButton.setOnClickListener(dialog);
		} else {
			// Without a listener, the buttons simply close the dialog.
			dialog.positiveButton.setOnClickListener(new DialogCloseListener(dialog));
			dialog.negativeButton.setOnClickListener(new DialogCloseListener(dialog));
		}

		// The check runs after the dialog is built; when the key is already true, the built dialog
		// is dropped and null is returned.
		if (StringUtils.isNotEmpty(preferenceKey)) {
			SharedPreferences preferences = PreferenceStore.getPreferences();
			boolean wasShown = preferences.getBoolean(preferenceKey, false);
			if (wasShown)
				return null;
			// Checking this box makes shouldShowAgain() return false, which the button listener
			// can store under the key.
			dialog.optionCheckBox = dialog.findViewById(R.id.htd_dialog_chk_ShowFuthermore);
			dialog.optionCheckBox.setVisibility(View.VISIBLE);
			dialog.optionCheckBox.setOnCheckedChangeListener(dialog);
			applyCheckBoxPadding(context, dialog.optionCheckBox);
		}

		return dialog;
	}

	/**
	 * Shows a progress dialog with the "Working" text
	 * 
	 * @param context
	 * @return Dialog, or null if not in default mode
	 */
	public static Dialog showWorkingDialog(Context context) {
		String msg = context.getString(R.string.msg_Working);
		return showProgressDialog(context, msg);
	}

	/**
	 * Shows a progress dialog with the "Updating" text
	 * 
	 * @param context
	 * @return Dialog, or null if not in default mode
	 */
	public static Dialog showUpdatingDialog(Context context) {
		String msg = context.getString(R.string.msg_Updating);
		return showProgressDialog(context, msg);
	}

	/**
	 * Generic method to show progress dialogs with an animated image and the
	 * given text; no detailed progress information is displayed
	 * 
	 * @param context
	 * @param msg
	 * @return Dialog, or null if not in default mode
	 */
	private static Dialog showProgressDialog(Context context, String msg) {

		Dialog progress = null;

		// Outside default mode, no dialog is created and null is returned, so callers must
		// null-check before dismissing.
		if (HTDActivity.useDefaultMode) {

			String dlgTitle = context.getString(R.string.msg_BitteWarten);
			progress = createDialog(context, dlgTitle, R.layout.htd_progress_dialog_blue);

			// Progress dialogs cannot be dismissed with the back key; the caller must dismiss
			// them.
			progress.setCancelable(false);

			TextView tv = progress.findViewById(R.id.htd_progress_dialog_text);
			tv.setText(msg);

			ImageView iv = progress.findViewById(R.id.htd_progress_dialog_image);

			// Starting the progress animation of the icon
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.htd_progress_dialog_animation);
			iv.startAnimation(animation);

			progress.show();

		}
		return progress;
	}

	/**
	 * Get the first PIN field (PIN or old PIN)
	 * 
	 * @return EditText
	 */
	public EditText getPinField1() {
		return pinField1;
	}

	/**
	 * Get the second PIN field (PIN or new PIN)
	 * 
	 * @return EditText
	 */
	public EditText getPinField2() {
		return pinField2;
	}

	/**
	 * Get the third PIN field (confirmation of the new PIN)
	 * 
	 * @return EditText
	 */
	public EditText getPinField3() {
		return pinField3;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Reads both boxes instead of buttonView, so one handler serves the option box and the AGB
		// box.
		if (optionCheckBox != null)
			optionChecked = optionCheckBox.isChecked();

		if (agbCheckBox != null)
			agbAccepted = agbCheckBox.isChecked();
	}

	/**
	 * True until the "don't show again" box has been checked.
	 */
	public boolean shouldShowAgain() {
		return !optionChecked;
	}

	public boolean isAgbAccepted() {
		return agbAccepted;
	}

	/**
	 * Replaces every existing input filter on the view with just this length limit.
	 */
	private static void setMaxLength(TextView textView, int maxLengthOfText) {

		InputFilter maxLength = new InputFilter.LengthFilter(maxLengthOfText);
		textView.setFilters(new InputFilter[] { maxLength });
	}

	public static void showInfoOnce(final Context context) {

		final de.norlalin.htd.android.lib.config.ConfigFlags configFlags = new de.norlalin.htd.android.lib.config.ConfigFlags(context);

		// Shown only when the config flag is enabled and the catalog has a non-empty info text;
		// after the user opts out, the fixed key suppresses it.
		if (configFlags.isEnabled("showDialogTextBeforeBuyFromInfo")) {

			String msg = MessageCatalog.getInstance(context).getInfoText();

			if (!StringUtils.isEmpty(msg)) {
				showOnceDialog(
						context,
						context.getString(R.string.title_Informations), msg,
						R.drawable.ic_dialog_info, R.string.polish_command_ok,
						new InfoDialogListener(), false,
						"DO_NOT_SHOW_VBA_SOFORT");
			}
		}
	}

	public static AppDialog showAgbDialog(final Context context, AgbInfo agbInfo,
			DialogInterface.OnClickListener listener) {

		// Built without createDialog, so a title is always set, regardless of the title text.
		AppDialog dialog = null;
		dialog = new AppDialog(context);
		dialog.setTitle(context.getString(R.string.menu_AGB));
		dialog.setContentView(R.layout.htd_dialog_confirm_agb);

		// Set a low dim (transparency) of the background of the dialog
		final float DIM_FACTOR = 0.1f;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = DIM_FACTOR;
		dialog.getWindow().setAttributes(lp);

		((TextView) dialog.findViewById(R.id.htd_dialog_text_1)).setText(agbInfo.getText());

		TextView uri = dialog.findViewById(R.id.htd_dialog_text_url);
		uri.setText(agbInfo.getUrl());

		// Taps on the URL text are handled by AgbUrlListener.
		uri.setOnClickListener(new AgbUrlListener(agbInfo, context));

		dialog.agbCheckBox = dialog.findViewById(R.id.htd_dialog_chk_accept_agb);
		dialog.agbCheckBox.setOnCheckedChangeListener(dialog);
		applyCheckBoxPadding(context, dialog.agbCheckBox);

		dialog.positiveButton = dialog.findViewById(R.id.dialog_button1);
		// Only the positive button is wired. The listener gets BUTTON_POSITIVE and can check
		// isAgbAccepted(); then the dialog is dismissed.
		dialog.positiveButton.setOnClickListener(dialog);

		// With a null listener, the button only dismisses the dialog.
		if (listener != null)
			dialog.buttonListener = listener;

		dialog.show();
		return dialog;
	}

	/**
	 * Adds to the existing left padding, so calling it twice on one box doubles the extra space.
	 */
	private static void applyCheckBoxPadding(final Context context, CheckBox checkBox) {

		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels with rounding, e.g. density 1.5 gives (int)(15 + 0.5) = 15 px.
		int lpx = (int) (10 * scale + 0.5f);
		int paddingLeft = checkBox.getPaddingLeft() + lpx;
		checkBox.setPadding(paddingLeft, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
	}

}
