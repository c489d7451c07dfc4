/*
 * Tests of subscription registration in the shop. startShop starts the shop through
 * companionIntent with a chosen start function. formFor registers a user, stores that user's uid
 * and credentials, and opens the settings' subscription entry up to the registration form. send
 * presses the form's action button, waits for a new dialog and returns its text. The tests cover
 * the path through login with a scanned card, the order of the form's checks, the endpoint's
 * answer kinds, and a region that offers no subscriptions.
 */
package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.*;
import static de.norlalin.htd.android.lib.ShopStartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ShopStartTest;
import de.norlalin.htd.android.lib.abo.scanner.BarcodeCaptureActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.util.ParamBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountProcesses;

/** Subscription screen, registration form with scan, the endpoint's answer; the form's checks; the answer kinds. */
@RunWith(RobolectricTestRunner.class)
public class AboJobsTest
{
	/**
	 * Set by startShop; all helpers read the screen from it.
	 */
	private HTDActivity activity;

	/** The shop as the companion starts it for the kvp, with the start function (0: home). */
	private void startShop(int p_Kvp, int p_StartFunction) throws Exception
	{
		Intent intent = ShopStartTest.companionIntent(p_Kvp);
		((ExternalConnector) intent.getSerializableExtra("EXTERNAL_CONNECTOR")).setStartFunction(p_StartFunction);
		activity = ShopStartTest.startShop(intent, p_Kvp);
	}

	private Fragment screen()
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	/** Waits for the registration form with its fetched texts. */
	private View form() throws Exception
	{
		// The intro text is shown only once the form's texts have been fetched, so the fragment
		// alone is not enough.
		waitFor(() -> screen() instanceof AboRegisterFragment && screen().getView().findViewById(R.id.text_intro).isShown());
		return screen().getView();
	}

	/** A logged-in user (uid and credentials as the login stores them) opens the subscription entry of the settings. */
	private View formFor(String p_Mobile) throws Exception
	{
		// The user is added on the server side with PIN 1234 for region 57.
		AccountProcesses.addUser(p_Mobile, "1234", 57, false);
		startShop(57, 0);
		// Stores uid and credentials as the login does, so no login screen is needed.
		RegionDatabase.getInstance(activity).setValue("uid", p_Mobile);
		ParamBuilder.storeCredentials(activity, p_Mobile, "1234");
		openSubscriptionEntry();
		return form();
	}

	private void openSubscriptionEntry() throws Exception
	{
		// Opens the settings screen; the subscription row appears only later.
		activity.switchToMenuItem(R.id.btn_Konto);
		// the entry comes with the answer of the feature check
		waitFor(() -> screen() instanceof SettingsFragment && subscriptionEntry() >= 0);
		shadowOf((ListView) screen().getView().findViewById(R.id.main_listview)).performItemClick(subscriptionEntry());
	}

	private int subscriptionEntry()
	{
		// row gives -1 until that entry is in the list, which the wait in openSubscriptionEntry
		// relies on.
		return ShopStartTest.row((ListView) screen().getView().findViewById(R.id.main_listview), activity.getString(R.string.title_abo_management));
	}

	private static void type(View p_Root, int p_Id, String p_Text)
	{
		((TextView) p_Root.findViewById(p_Id)).setText(p_Text);
	}

	private static void pickBirthDate(View p_Form, int p_Year, int p_Month, int p_Day)
	{
		p_Form.findViewById(R.id.edit_birth_date).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onBackPressed(); // not cancelable: only its button closes it
		assertTrue(dialog.isShowing());
		((DatePicker) dialog.findViewById(R.id.datepick_htd1)).updateDate(p_Year, p_Month, p_Day);
		dialog.findViewById(R.id.dialog_button1).performClick();
	}

	/** Sends the form and returns the text of the dialog that shows the endpoint's answer. */
	private String send(View p_Form) throws Exception
	{
		// The previous dialog is remembered so the wait ends only on a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		p_Form.findViewById(R.id.button_action).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.htd_dialog_text_1)).getText().toString();
		// Dismissed so that it no longer counts as showing before the next send.
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	@Test
	public void subscriptionFromStartFunctionAfterLoginWithScannedCard() throws Exception
	{
		AccountProcesses.addUser("01701112233", "4321", 57, false);
		startShop(57, 0);
		// a later start of the shop, its region stored, with the start function "ABO"
		startShop(57, 64);
		// No credentials are stored, so the start function leads to the login screen first.
		waitFor(() -> screen() instanceof LoginFragment);
		type(screen().getView(), R.id.inputMob, "01701112233");
		type(screen().getView(), R.id.inputPin, "4321");
		screen().getView().findViewById(R.id.btn_login).performClick();

		View form = form();
		assertTrue(((TextView) form.findViewById(R.id.text_intro)).getText().toString().startsWith("Aktivieren Sie hier Ihr Abo"));
		// The chip card image arrives later; a width of 320 shows the fetched image is in place.
		waitFor(() -> ((BitmapDrawable) ((ImageView) form.findViewById(R.id.img_chip_card)).getDrawable()).getBitmap().getWidth() == 320);
		form.findViewById(R.id.scan_btn).performClick();
		// The scan starts for a result, and receiveResult feeds a Barcode back as if it had been
		// scanned.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("AutoCapture", false));
		Barcode barcode = new Barcode();
		barcode.displayValue = "4711000012345678";
		shadowOf(activity).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
		assertEquals("4711000012345678", ((TextView) form.findViewById(R.id.edit_card_number)).getText().toString());
		type(form, R.id.edit_iban, "DE89370400440532013000");
		pickBirthDate(form, 1980, 4, 17);
		((CheckBox) form.findViewById(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
		assertEquals("Ihr Abo ist freigeschaltet.", send(form));
	}

	@Test
	public void formChecksCardIbanBirthDateAndTerms() throws Exception
	{
		View form = formFor("01702223344");
		// One press per round shows exactly one error, in this order: empty card, empty IBAN,
		// empty birth date, a date in the future (2999), unaccepted terms; each round then fixes
		// that field.
		int[] errors = {R.id.card_error, R.id.iban_error, R.id.birthday_error, R.id.birthday_error, R.id.agb_error};
		String[] texts = {activity.getString(R.string.err_feld_leer), activity.getString(R.string.err_feld_leer),
				activity.getString(R.string.err_feld_leer), activity.getString(R.string.err_date_incorrect), activity.getString(R.string.err_accept_agb)};
		for (int i = 0; i < errors.length; i++)
		{
			form.findViewById(R.id.button_action).performClick();
			for (int id : new int[] {R.id.card_error, R.id.iban_error, R.id.birthday_error, R.id.agb_error})
			{
				assertEquals("check " + i, id == errors[i], form.findViewById(id).isShown());
			}
			assertEquals(texts[i], ((TextView) form.findViewById(errors[i])).getText().toString());
			if (i == 0)
			{
				type(form, R.id.edit_card_number, "4711000099999999");
			}
			else if (i == 1)
			{
				type(form, R.id.edit_iban, "DE89370400440532013000");
			}
			else if (i == 2)
			{
				pickBirthDate(form, 2999, 0, 1);
			}
			else if (i == 3)
			{
				pickBirthDate(form, 1990, 0, 1);
			}
		}
		// The terms are never accepted, so the form is never sent and no dialog is showing.
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void endpointAnswersErrorWithDescriptionThenInWorkThenStateShown() throws Exception
	{
		View form = formFor("01703334455");
		type(form, R.id.edit_card_number, "4711000099999999");
		// With this IBAN the endpoint answers with an error text; the IBAN typed next is accepted
		// and the request goes into work.
		type(form, R.id.edit_iban, "DE89370400440532013001");
		pickBirthDate(form, 1990, 0, 1);
		((CheckBox) form.findViewById(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
		assertEquals("Die IBAN ist ung\u00fcltig.", send(form));
		type(form, R.id.edit_iban, "DE89370400440532013000");
		assertEquals("Ihre Anmeldung ist eingegangen und wird gepr\u00fcft.", send(form));

		// Reopening the entry now shows AboFragment with the subscription's state instead of the
		// form.
		openSubscriptionEntry();
		waitFor(() -> screen() instanceof AboFragment && "Ihr Abo ist in Bearbeitung.".equals(((TextView) screen().getView()).getText().toString()));
	}

	@Test
	public void regionWithoutSubscriptionsIsRefusedBeforeTheForm() throws Exception
	{
		AccountProcesses.addUser("01704445566", "1234", 12, false);
		startShop(12, 0);
		// The credentials are stored after the first start; the second start with the subscription
		// start function is refused with a message on AboFragment before any form appears.
		ParamBuilder.storeCredentials(activity, "01704445566", "1234");
		RegionDatabase.getInstance(activity).setValue("uid", "01704445566");
		startShop(12, 64);
		waitFor(() -> screen() instanceof AboFragment && ((TextView) screen().getView()).getText().length() > 0);
		assertEquals(activity.getString(R.string.msg_abo_not_offered), ((TextView) screen().getView()).getText().toString());
	}
}
