/*
 * Drives account flows end to end against StandInServer. Each test starts the shop activity with
 * ShopStartTest.startShop(57) and acts on the fragment currently in main_view_group through small
 * helpers (view, text, type, click). Results are checked on screen, in AccountProcesses' records
 * and in PreferenceStore and RegionDatabase. Asynchronous work is awaited with
 * ShopStartTest.waitFor and main-looper idling, and dialogs are always reached through
 * ShadowDialog.getLatestDialog, so every dialog helper acts on the newest dialog only. Two flows
 * point ApiConfig at an unreachable address so that one request fails; everything between that and
 * reconnect sees no server.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static de.norlalin.htd.android.lib.ShopStartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserAddressFragment;
import de.norlalin.htd.android.lib.logpay.settings.RegistrationFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangePersonalDataFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserKMFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.sys4.lib.CryptoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountProcesses;
import standin.StandInServer;

/** Login, PIN forgotten, PIN by SMS, registration, personal data, settings, from HTDActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
	/**
	 * The activity under test; every screen helper reads fragments and views through it, so
	 * startShop must set it before any helper runs.
	 */
	private HTDActivity a;

	@After
	public void quiet() throws Exception
	{
		// Runs after every test, passed or failed, and leaves the cleanup to ShopStartTest.quiet.
		ShopStartTest.quiet();
	}

	/** A new user registers (control question, terms), logs in with the PIN sent, changes name, address and control medium. */
	@Test
	public void registerLoginAndChangeNameAndAddress() throws Exception
	{
		a = ShopStartTest.startShop(57);
		register("01701110001");
		// The PIN used is the last SMS AccountProcesses recorded for that number, which is the one
		// sent at registration; false leaves it unsaved.
		login("01701110001", AccountProcesses.lastSms("01701110001"), false);

		// Opening personal data asks for the PIN again; the last SMS is still the registration
		// PIN, since nothing has sent another yet.
		openPersonalData(AccountProcesses.lastSms("01701110001"));
		assertEquals("Muster", text(R.id.edit_lastname));
		// The e-mail field is read-only on this form, while the names can be edited.
		assertFalse(view(R.id.edit_email).isEnabled());
		type(R.id.edit_firstname, "Eva");
		click(R.id.button_action);
		// Saving returns to SettingsFragment, and only after that is the server record checked for
		// the new first name.
		waitFor(() -> current() instanceof SettingsFragment);
		assertEquals("Eva", AccountProcesses.user("01701110001").get("name"));

		openPersonalData(AccountProcesses.lastSms("01701110001"));
		// the country list not fetched (no connection): the address is saved all the same
		ApiConfig.setBaseUrl("http://127.0.0.1:1/htd/register.flow");
		click(R.id.button_address);
		// reconnect closes the connection error and restores the server before the street is
		// saved, so the save request reaches it even though the countries were never loaded.
		reconnect();
		type(R.id.edit_street, "Kaiweg");
		click(R.id.button_action);
		waitFor(() -> current() instanceof ChangePersonalDataFragment);
		// Waits for the save request's working dialog to close before reading the record.
		settle();
		assertEquals("Kaiweg", AccountProcesses.user("01701110001").get("street"));
		click(R.id.button_address);
		// Opened again with the server reachable, the country spinner fills; a count above one
		// means the fetched countries are in and not just a first entry.
		waitFor(() -> current() instanceof ChangeUserAddressFragment && ((Spinner) view(R.id.spinner_country)).getCount() > 1);
		type(R.id.edit_street, "Hafenstraße");
		type(R.id.edit_number, "7");
		type(R.id.edit_zipcode, "44135");
		type(R.id.edit_city, "Nordhafen");
		((Spinner) view(R.id.spinner_country)).setSelection(1);
		click(R.id.button_action);
		waitFor(() -> current() instanceof ChangePersonalDataFragment);
		AccountProcesses.User user = AccountProcesses.user("01701110001");
		// Joins street, house number, post code, place and country into one string, so a single
		// assertion covers all five fields.
		assertEquals("Hafenstraße 7, 44135 Nordhafen DE", user.get("street") + " " + user.get("houseNumber") + ", "
				+ user.get("postCode") + " " + user.get("place") + " " + user.get("country"));

		openSettings(R.string.item_safety);
		settingsItem(R.string.spinner_control_medium_header);
		// Changing the control medium also asks for the PIN first, through the same dialog as
		// personal data.
		enterPin(AccountProcesses.lastSms("01701110001"));
		waitFor(() -> current() instanceof ChangeUserKMFragment && ((Spinner) view(R.id.spinner_control_medium)).getCount() > 1);
		settle();
		Spinner media = (Spinner) view(R.id.spinner_control_medium);
		// Selects by label, so the test does not depend on where Kundenkarte sits in the fetched
		// list.
		for (int i = 0; i < media.getCount(); i++)
		{
			if (media.getItemAtPosition(i).toString().equals("Kundenkarte"))
			{
				media.setSelection(i);
			}
		}
		type(R.id.edit_control_medium_number, "7081 4411");
		click(R.id.button_action);
		waitFor(() -> current() instanceof SettingsFragment);
		// The record stores the code behind the Kundenkarte label together with the number typed.
		assertEquals("KM_KUNDENKARTE 7081 4411", user.get("mediumCode") + " " + user.get("mediumNumber"));
	}

	/** The PIN sent at registration logs in and is saved; PIN forgotten (control question) sends a new one that logs in. */
	@Test
	public void loginSavePinAndRecoverForgottenPin() throws Exception
	{
		a = ShopStartTest.startShop(57);
		String question = register("01701110002");
		String pin = AccountProcesses.lastSms("01701110002");
		// true ticks save PIN, so the PIN is stored under STORED_PIN, as the next assertion
		// checks.
		login("01701110002", pin, true);
		assertEquals(pin, PreferenceStore.getPreferences().getString("STORED_PIN", ""));

		openSettings(R.string.item_safety);
		settingsItem(R.string.title_PIN_vergessen);
		waitFor(() -> current() instanceof PinForgotFragment);
		settle();
		assertEquals("01701110002", text(R.id.inputMob));
		// PIN forgotten takes the number from the signed-in user and locks the field.
		assertFalse(view(R.id.inputMob).isEnabled());
		// Tapping the question field opens a dialog of questions; the row containing the question
		// chosen at registration is tapped.
		click(R.id.tvFrage);
		ListView questions = ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
		for (int i = 0; i < questions.getCount(); i++)
		{
			if (questions.getItemAtPosition(i).toString().contains(question))
			{
				shadowOf(questions).performItemClick(i);
			}
		}
		type(R.id.inputAntwort, "Bello");
		click(R.id.btn_Submit);
		// Success means a new PIN went out by SMS. The stored PIN is then empty, and the default
		// "x" makes the assertion fail if the key were missing instead of cleared.
		waitFor(() -> a.getString(R.string.info_pin_per_sms).equals(dialogText()));
		assertEquals("", PreferenceStore.getPreferences().getString("STORED_PIN", "x"));
		okDialog();
		waitFor(() -> current() instanceof LoginFragment);
		// The new PIN from the latest SMS, not the earlier one, now logs in.
		login("01701110002", AccountProcesses.lastSms("01701110002"), false);
	}

	/** App settings number, the lists logged out and in, change PIN, logout, login with the new PIN, delete data. */
	@Test
	public void settingsChangePinLogoutAndDeleteData() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// Creates the user with PIN 1357 directly in AccountProcesses, skipping the registration
		// screens.
		AccountProcesses.addUser("01701110003", "1357", 57, false);
		openSettings(R.string.title_app_cfg);
		waitFor(() -> current() instanceof AppConfigFragment);
		// A number saved in the app settings is filled into the login form, as the assertion after
		// opening login checks.
		type(R.id.appcfg_mobile_number, "01701110003");
		click(R.id.appcfg_save);
		openSettings(R.string.btn_login);
		waitFor(() -> current() instanceof LoginFragment);
		assertEquals("01701110003", text(R.id.inputMob));
		login("01701110003", "1357", true);

		openSettings(R.string.item_safety);
		settingsItem(R.string.menu_PinAendern);
		// From the values typed, field 1 takes the current PIN and fields 2 and 3 take the new one
		// twice.
		Dialog pinDialog = ShadowDialog.getLatestDialog();
		((EditText) pinDialog.findViewById(R.id.htd_dialog_edittext_1)).setText("1357");
		((EditText) pinDialog.findViewById(R.id.htd_dialog_edittext_2)).setText("8642");
		((EditText) pinDialog.findViewById(R.id.htd_dialog_edittext_3)).setText("8642");
		pinDialog.findViewById(R.id.dialog_button1).performClick();
		waitFor(() -> a.getString(R.string.msg_PinGeaendert).equals(dialogText()));
		assertEquals("8642", PreferenceStore.getPreferences().getString("STORED_PIN", ""));
		// SVERSION_CODE holds CryptoManager's encrypted form of the new PIN, recomputed here from
		// 8642 for the comparison.
		assertEquals(new CryptoManager("8642").getEncrypted(), PreferenceStore.getPreferences().getString("SVERSION_CODE", ""));
		okDialog();

		openSettings(R.string.menu_Logout);
		// Logout leads to HomeFragment; logging in again with 8642 then shows that the server took
		// the new PIN as well.
		waitFor(() -> current() instanceof HomeFragment);
		openSettings(R.string.btn_login);
		waitFor(() -> current() instanceof LoginFragment);
		login("01701110003", "8642", false);

		openSettings(R.string.item_other_settings);
		assertTrue(text(R.id.text_version).endsWith(" 1.0.0"));
		settingsItem(R.string.menu_DatenLoeschen);
		// Confirming the delete dialog clears the stored number and the uid and leads back to
		// region selection.
		okDialog();
		waitFor(() -> current() instanceof RegionSelectionFragment);
		assertEquals("", PreferenceStore.getPreferences().getString("REG_MOB", ""));
		assertEquals("", RegionDatabase.getInstance(a).getValue("uid"));
		// the regions as on a first start, one of them chosen and downloaded again
		assertEquals(0, RegionDatabase.getInstance(a).getRegionCount());
		// The list offers the regions of a first start; tapping the region by its label downloads
		// it again, leaving one region and an active kvp of 57.
		ListView regions = a.findViewById(R.id.main_listview);
		waitFor(() -> ShopStartTest.row(regions, "Stadtwerke Nordhafen") >= 0);
		shadowOf(regions).performItemClick(ShopStartTest.row(regions, "Stadtwerke Nordhafen"));
		waitFor(() -> PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1) == 57 && RegionDatabase.getInstance(a).getRegionCount() == 1);
	}

	/** A wrong PIN shows the server's text and leaves the user logged out. */
	@Test
	public void wrongPinIsRefusedWithServerText() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// The server holds PIN 1111 while 2222 is typed.
		AccountProcesses.addUser("01701110004", "1111", 57, false);
		openSettings(R.string.btn_login);
		waitFor(() -> current() instanceof LoginFragment);
		type(R.id.inputMob, "01701110004");
		type(R.id.inputPin, "2222");
		click(R.id.btn_login);
		// The dialog shows the server's own message, and neither the uid nor REG_MOB is set.
		waitFor(() -> "Die eingegebene PIN ist falsch.".equals(dialogText()));
		assertEquals("", RegionDatabase.getInstance(a).getValue("uid"));
		assertEquals("", PreferenceStore.getPreferences().getString("REG_MOB", ""));
	}

	/** No control question chosen: registration shows the field error, PIN forgotten the dialog; nothing is sent. */
	@Test
	public void missingControlQuestionIsReported() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// Question position 0 leaves none chosen; the field error appears and no user record is
		// created.
		fillRegistration("01701110005", "max@example.org", 0);
		click(R.id.button_action);
		assertEquals(a.getString(R.string.lbl_frage_waehlen), text(R.id.control_quest_error));
		assertNull(AccountProcesses.user("01701110005"));
		// With -1 the questions are never loaded, and the same field error still blocks sending.
		fillRegistration("01701110005", "max@example.org", -1);
		click(R.id.button_action);
		assertEquals(a.getString(R.string.lbl_frage_waehlen), text(R.id.control_quest_error));
		assertNull(AccountProcesses.user("01701110005"));

		openSettings(R.string.item_safety);
		settingsItem(R.string.title_PIN_vergessen);
		waitFor(() -> current() instanceof PinForgotFragment);
		settle();
		// Without a chosen question, PIN forgotten reports the missing choice in a dialog rather
		// than as a field error.
		type(R.id.inputMob, "01701110005");
		type(R.id.inputAntwort, "Bello");
		click(R.id.btn_Submit);
		assertEquals(a.getString(R.string.err_Frage_waehlen), dialogText());
	}

	/** An invalid e-mail address stops the registration before anything is sent. */
	@Test
	public void invalidEmailStopsRegistration() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// An address with no dot after the @ fails the check, showing a field error before any
		// request.
		fillRegistration("01701110006", "max@beispiel", 1);
		click(R.id.button_action);
		assertEquals(a.getString(R.string.err_email_invalid), text(R.id.email_error));
		assertNull(AccountProcesses.user("01701110006"));
	}

	/** web.RequestPINProcess: each result code leads to its text; PIN_SENT to the login, where the PIN sent logs in. */
	@Test
	public void requestPinResultCodes() throws Exception
	{
		a = ShopStartTest.startShop(57);
		AccountProcesses.addUser("01701110007", "1234", 57, false);
		// Each pair is a number and the name of the string resource expected in reply: a number
		// too short, one that reaches the SMS limit, and the user created above, who uses another
		// method.
		String[][] cases = { { "0170111", "pin_code_invalid_number" }, { "02311234567", "sms_limit_error" },
				{ "01701110007", "mno_user_has_different_method" } };
		for (String[] c : cases)
		{
			requestPin(c[0]);
			// Resolves the resource name to its id at run time, so the cases can stay in one table
			// of strings.
			int id = a.getResources().getIdentifier(c[1], "string", a.getPackageName());
			// id is a new local on each pass, which makes it effectively final as the lambda
			// requires.
			waitFor(() -> a.getString(id).equals(dialogText()));
			okDialog();
		}
		// With the active kvp at 33 the same kind of request answers with the wrong-tariff text;
		// it is set back to 57 before the next case.
		PreferenceStore.getPreferences().edit().putInt("ACTIVE_KVP", 33).commit();
		requestPin("01701110008");
		waitFor(() -> a.getString(R.string.pin_code_wrong_tariff).equals(dialogText()));
		okDialog();

		PreferenceStore.getPreferences().edit().putInt("ACTIVE_KVP", 57).commit();
		// The fragment gets one number as its argument, but another is typed; the login screen
		// then shows the typed number.
		requestPin("01701110009", "01701110008"); // the number given is corrected in the field
		waitFor(() -> current() instanceof LoginFragment);
		assertEquals(a.getString(R.string.msg_login_with_pin), text(R.id.login_expl_ext));
		assertEquals("01701110008", text(R.id.inputMob));
		login("01701110008", AccountProcesses.lastSms("01701110008"), false);
		// Three more requests for the same number end in the SMS limit error; each pass waits for
		// either the login screen or a dialog before the next request.
		for (int i = 0; i < 3; i++)
		{
			requestPin("01701110008");
			waitFor(() -> current() instanceof LoginFragment || dialogText() != null);
		}
		waitFor(() -> a.getString(R.string.sms_limit_error).equals(dialogText()));
	}

	// ------------------------------------------------------------------ steps

	/** Shows the PIN request screen for the number as the phone payment does (PaymentSelectionFragment.openMobileNumber). */
	private void requestPin(String p_Number) throws Exception
	{
		// Uses the same number as the fragment argument and in the field.
		requestPin(p_Number, p_Number);
	}

	/** As above for the number given, then the number typed into the field. */
	private void requestPin(String p_Given, String p_Number) throws Exception
	{
		Bundle args = new Bundle();
		args.putString("mobile_number", p_Given);
		RequestPinFragment f = new RequestPinFragment();
		f.setArguments(args);
		a.replaceFragment(f);
		// Lets the fragment transaction commit, so the form's views exist before typing.
		idle();
		type(R.id.htd_frag_request_pin_telefonnummer, p_Number);
		((CheckBox) view(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
		((CheckBox) view(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
		// Checks that the button is enabled once the boxes are ticked, so a disabled button fails
		// here rather than as a click that does nothing.
		assertTrue(view(R.id.htd_frag_request_pin_btn).isEnabled());
		click(R.id.htd_frag_request_pin_btn);
	}

	/** Konto -> registration (880); fills the form; question 0 = none chosen, -1 = none, the questions not fetched (no connection). */
	private void fillRegistration(String p_Mobile, String p_Email, int p_Question) throws Exception
	{
		// For -1 the address is broken before the form opens, so its question request fails;
		// reconnect restores the address while the form stays open.
		if (p_Question < 0)
		{
			ApiConfig.setBaseUrl("http://127.0.0.1:1/htd/register.flow");
		}
		openSettings(R.string.polish_command_registrieren);
		if (p_Question < 0)
		{
			reconnect();
		}
		// With a reachable server the wait also needs the question spinner filled past its first
		// entry; for -1 the spinner is not waited on.
		waitFor(() -> current() instanceof RegistrationFragment && (p_Question < 0 || ((Spinner) view(R.id.spinner_control_quest)).getCount() > 1));
		((Spinner) view(R.id.spinner_anrede)).setSelection(1);
		type(R.id.edit_firstname, "Erika");
		type(R.id.edit_lastname, "Muster");
		// The birth date is set through the picker dialog the field opens; DatePicker months count
		// from 0, so 4 is May.
		click(R.id.edit_birth_date);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datepick_htd1)).updateDate(1990, 4, 17);
		picker.findViewById(R.id.dialog_button1).performClick();
		type(R.id.edit_email, p_Email);
		type(R.id.inputMob, p_Mobile);
		((Spinner) view(R.id.spinner_control_quest)).setSelection(p_Question);
		type(R.id.edit_control_quest, "Bello");
		((CheckBox) view(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
		((CheckBox) view(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
	}

	/** Registers the number through the app, up to the login screen it leads to; returns the control question chosen. */
	private String register(String p_Mobile) throws Exception
	{
		fillRegistration(p_Mobile, "erika@example.org", 1);
		// Reads the chosen question before submitting, since the form is replaced afterwards.
		String question = ((Spinner) view(R.id.spinner_control_quest)).getSelectedItem().toString();
		click(R.id.button_action);
		// Registration reports success in a dialog; confirming it leads on to the login screen
		// with the number filled in.
		waitFor(() -> a.getString(R.string.msg_register_success).equals(dialogText()));
		okDialog();
		waitFor(() -> current() instanceof LoginFragment);
		assertEquals(p_Mobile, text(R.id.inputMob));
		return question;
	}

	/** Waits for the error of the request sent while the server was set unreachable, closes it and connects again. */
	private void reconnect() throws Exception
	{
		// String.valueOf turns a missing dialog into "null", so the check keeps polling instead of
		// throwing.
		waitFor(() -> String.valueOf(dialogText()).startsWith("Keine Verbindung"));
		okDialog();
		// Restores the base URL to the register.flow address of the running test server.
		ApiConfig.setBaseUrl(StandInServer.start().url("/htd/register.flow"));
	}

	/** Konto (the settings list; its entry fetches the region's features first) -> the entry with that label. */
	private void openSettings(int p_Label) throws Exception
	{
		// Finds the Konto row by item id rather than position; every matching row is tapped.
		ListView drawer = a.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
		{
			if (MenuBuilder.getItemId(drawer.getItemAtPosition(i)) == R.id.btn_Konto)
			{
				shadowOf(drawer).performItemClick(i);
			}
		}
		// The features fetch behind Konto must finish before the settings list can be searched.
		waitFor(() -> current() instanceof SettingsFragment);
		settingsItem(p_Label);
	}

	private void settingsItem(int p_Label) throws Exception
	{
		// Idles first, so a list still being built is complete before it is searched.
		idle();
		ListView list = (ListView) view(R.id.main_listview);
		for (int i = 0; i < list.getCount(); i++)
		{
			// Matches by label prefix, since entries may carry more text after the label; the
			// first match is tapped and the method returns.
			if (list.getItemAtPosition(i).toString().startsWith(a.getString(p_Label)))
			{
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// Reached only when no entry starts with that label, which fails the test with the label
		// missing.
		fail("no entry " + a.getString(p_Label));
	}

	/** Konto -> personal data -> PIN dialog -> the form, loaded. */
	private void openPersonalData(String p_Pin) throws Exception
	{
		openSettings(R.string.lbl_personal_data);
		enterPin(p_Pin);
		// Waits for the first name to be filled, that is, for the form's data to load and not just
		// for the fragment to appear.
		waitFor(() -> current() instanceof ChangePersonalDataFragment && text(R.id.edit_firstname).length() > 0);
	}

	private void enterPin(String p_Pin) throws Exception
	{
		// Works on the newest dialog and fills only its second field with the PIN.
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.htd_dialog_edittext_2)).setText(p_Pin);
		pin.findViewById(R.id.dialog_button1).performClick();
		idle();
	}

	/** On the login screen: logs in and waits until it is left (home, or back). */
	private void login(String p_Mobile, String p_Pin, boolean p_Save) throws Exception
	{
		type(R.id.inputMob, p_Mobile);
		type(R.id.inputPin, p_Pin);
		((CheckBox) view(R.id.htd_frag_loginregister_savepin)).setChecked(p_Save);
		click(R.id.btn_login);
		// Any fragment other than LoginFragment counts, since login may go home or back; after
		// that both the preference and the database must hold the number.
		waitFor(() -> !(current() instanceof LoginFragment));
		assertEquals(p_Mobile, PreferenceStore.getPreferences().getString("REG_MOB", ""));
		assertEquals(p_Mobile, RegionDatabase.getInstance(a).getValue("uid"));
	}

	// ------------------------------------------------------------------ screen access

	private Fragment current()
	{
		// The fragment now shown in main_view_group; every screen helper goes through it.
		return a.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	private View view(int p_Id)
	{
		// Looks only inside the current fragment's view, so callers idle or wait until the right
		// fragment is shown first.
		return current().getView().findViewById(p_Id);
	}

	private String text(int p_Id)
	{
		return ((TextView) view(p_Id)).getText().toString();
	}

	private void type(int p_Id, String p_Text)
	{
		((TextView) view(p_Id)).setText(p_Text);
	}

	private void click(int p_Id) throws Exception
	{
		view(p_Id).performClick();
		// Runs the work the click queued on the main looper before returning.
		idle();
	}

	private static String dialogText()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when there is no dialog, it is closed, or it has no htd_dialog_text_1 view,
		// so waits on dialogText keep polling.
		View msg = d == null || !d.isShowing() ? null : d.findViewById(R.id.htd_dialog_text_1);
		return msg instanceof TextView ? ((TextView) msg).getText().toString() : null;
	}

	private void okDialog() throws Exception
	{
		// Presses the first button of the newest dialog and lets the result run.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		idle();
	}

	/** Waits until the request running with its working dialog has finished. */
	private void settle() throws Exception
	{
		// Done when the newest dialog is gone or closed, that is, when the working dialog has
		// disappeared.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void idle()
	{
		// Runs everything already queued on the main looper, so posted UI work finishes before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
