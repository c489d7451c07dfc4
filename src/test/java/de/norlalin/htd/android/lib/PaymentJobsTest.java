/*
 * Drives HTDActivity under Robolectric through payment flows: adding, favouring and removing
 * payment methods from the account menu, paying for a ticket with the favourite method or with
 * mobile billing, the credit-card direct checkout, and the menu entries that lead to payment
 * screens. Each test starts the shop with ShopStartTest.startShop and then acts on whatever
 * fragment sits in main_view_group, through frag(), list(), row() and click(). Server answers are
 * set before the action that needs them, through StandInServer.setPaid and
 * AccountProcesses.addUser. Every asynchronous step is awaited with waitFor, which reports the
 * current screen and dialog when it times out.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.payment.CreditCardDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentPhoneFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserAddressFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChoosePaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentAdapter;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.logpay.settings.model.Payment;
import de.norlalin.htd.android.lib.pauswahl.MobilePaymentPurchaseFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;
import de.norlalin.htd.android.lib.util.ParamBuilder;
import de.norlalin.htd.android.lib.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AccountProcesses;
import standin.StandInServer;

/** Payment methods, paying at purchase, the payment menu targets, against the stand-in (kvp 57). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest
{
	/**
	 * Activity under test, assigned at the start of each test; frag(), list(), row() and login()
	 * all read it, so no helper may run before startShop has returned.
	 */
	private HTDActivity a;

	/**
	 * Runs ShopStartTest.quiet after every test, whether it passed or failed.
	 */
	@After
	public void quiet() throws Exception
	{
		ShopStartTest.quiet();
	}

	@Test
	public void methodAddedThroughPageFavouredUsedAtPurchaseDeleted_cancelledPageAddsNone() throws Exception
	{
		a = ShopStartTest.startShop(57);
		login("01761112233");
		a.switchToMenuItem(R.id.btn_Konto);
		// The settings list fills asynchronously, so the wait also needs the payment-methods row;
		// until it exists row() returns -1 and click() would fail its assertion.
		waitFor(() -> frag() instanceof SettingsFragment && row(R.string.item_payment_methods) >= 0);
		click(row(R.string.item_payment_methods));
		waitFor(() -> frag() instanceof PaymentMethodsFragment);
		frag().getView().findViewById(R.id.button_action).performClick();
		waitFor(() -> frag() instanceof ChoosePaymentFragment);
		click(row(R.string.lbl_bez_kk));
		// no address yet: the server answers NEW, the app asks for the address first
		waitFor(() -> dialogText().equals(a.getString(R.string.msg_add_address_first)));
		// dialog_button1 accepts the hint and leads to the address form.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		// A country spinner with more than one entry shows that the country list has loaded, so
		// the form is only filled and sent after that.
		waitFor(() -> frag() instanceof ChangeUserAddressFragment
				&& ((Spinner) frag().getView().findViewById(R.id.spinner_country)).getCount() > 1);
		View form = frag().getView();
		((EditText) form.findViewById(R.id.edit_street)).setText("Hafenweg");
		((EditText) form.findViewById(R.id.edit_number)).setText("4");
		((EditText) form.findViewById(R.id.edit_zipcode)).setText("44135");
		((EditText) form.findViewById(R.id.edit_city)).setText("Nordhafen");
		// After the address is saved the app returns to the choice screen, so the card entry has
		// to be picked a second time.
		form.findViewById(R.id.button_action).performClick();
		waitFor(() -> frag() instanceof ChoosePaymentFragment);

		// the page takes the place of the choice: its end leads back to the list
		click(row(R.string.lbl_bez_kk));
		// The cancel link is handed to the app's WebViewClient, which closes the page and shows
		// the methods list again.
		webPageLink("cancel");
		waitFor(() -> frag() instanceof PaymentMethodsFragment);
		// drain lets pending work finish first; a list with no adapter afterwards shows that the
		// cancelled page stored no method.
		ShopStartTest.drain();
		assertNull(list().getAdapter());
		frag().getView().findViewById(R.id.button_action).performClick();
		waitFor(() -> frag() instanceof ChoosePaymentFragment);
		click(row(R.string.lbl_bez_kk));
		webPageLink("confirm");
		waitFor(() -> frag() instanceof PaymentMethodsFragment && list().getAdapter() != null);
		assertEquals(1, list().getCount());
		// drawn on a row recycled from a balance row, which hid holder and number
		Payment prepaid = new Payment();
		prepaid.setType("PREPAY");
		// The inner PaymentAdapter builds a row for a PREPAY payment, and that row is passed as
		// convertView to the list's own adapter for position 0. The assertions check that reusing
		// it restores the method name, makes the number visible again and sets the plain favourite
		// icon.
		View item = list().getAdapter().getView(0, new PaymentAdapter(a, Arrays.asList(prepaid), false, null).getView(0, null, list()), list());
		assertEquals("KARTE", ((TextView) item.findViewById(R.id.method_name)).getText().toString());
		assertEquals(View.VISIBLE, item.findViewById(R.id.number).getVisibility());
		assertEquals(R.drawable.ic_fav, shadowOf(((android.widget.ImageView) item.findViewById(R.id.fav_btn)).getDrawable()).getCreatedFromResId());

		// a second one, marked favourite
		frag().getView().findViewById(R.id.button_action).performClick();
		waitFor(() -> frag() instanceof ChoosePaymentFragment);
		click(row(R.string.lbl_bez_lev));
		webPageLink("confirm");
		waitFor(() -> frag() instanceof PaymentMethodsFragment && list().getAdapter() != null && list().getCount() == 2);
		// Row 1 is the method just added; its favourite button is clicked. The wait rebuilds the
		// row with a null convertView until its icon is the yellow one, which shows the app has
		// applied the choice.
		list().getAdapter().getView(1, null, list()).findViewById(R.id.fav_btn).performClick();
		waitFor(() -> shadowOf(((android.widget.ImageView) list().getAdapter().getView(1, null, list()).findViewById(R.id.fav_btn))
				.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_yellow);

		// the purchase offers both and pays with the favourite: after the PIN not paid, then paid, the ticket stored and shown
		chooseTicket();
		// Both stored methods are offered. The check on the selected entry shows that the
		// favourite is preselected.
		waitFor(() -> ((Spinner) frag().getView().findViewById(R.id.spinner_select_payment)).getCount() == 2);
		assertTrue(((Spinner) frag().getView().findViewById(R.id.spinner_select_payment)).getSelectedItem().toString().contains("Hafenbank"));
		// Two passes on the same price screen. The first runs with the server set to unpaid and
		// expects the "not carried out" dialog; the second runs with it set to paid and expects
		// PurchasedTicketsFragment. Each pass has its own effectively final paid, so the lambda in
		// waitFor sees the current value.
		for (boolean paid : new boolean[] { false, true })
		{
			StandInServer.setPaid(paid);
			frag().getView().findViewById(R.id.btn_Kaufen).performClick();
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.htd_dialog_edittext_1)).setText("2468");
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
			waitFor(() -> paid ? frag() instanceof PurchasedTicketsFragment : dialogText().contains("nicht ausgeführt"));
		}
		// Only the paid pass stores a ticket, so exactly one id exists and the purchased list
		// shows one row.
		assertEquals(1, RegionDatabase.getInstance(a).getTicketIds().size());
		assertEquals(1, list().getCount());

		a.switchToMenuItem(R.id.btn_Konto);
		waitFor(() -> frag() instanceof SettingsFragment && row(R.string.item_payment_methods) >= 0);
		click(row(R.string.item_payment_methods));
		waitFor(() -> frag() instanceof PaymentMethodsFragment && list().getAdapter() != null);
		// Clicking row 1 narrows the methods screen to that single method and relabels its action
		// button to remove it; the wait checks both.
		click(1);
		waitFor(() -> frag() instanceof PaymentMethodsFragment && list().getCount() == 1
				&& ((TextView) frag().getView().findViewById(R.id.button_action)).getText().toString().equals(a.getString(R.string.lbl_remove_payment_method)));
		frag().getView().findViewById(R.id.button_action).performClick();
		// Confirms the removal in the question dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		waitFor(() -> dialogText().equals(a.getString(R.string.msg_payment_deleted)));
	}

	@Test
	public void phoneNumberCheck_knownNumberLogsIn_unknownRequestsPin() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// The number is registered before it is typed, so the phone check finds it as known.
		AccountProcesses.addUser("01762223344", "5678", 57, true);
		a.switchToMenuItem(R.string.btn_direktkauf);
		waitFor(() -> frag() instanceof PaymentSelectionFragment);
		click(row(R.string.lbl_mobile_billing));
		waitFor(() -> frag() instanceof PaymentPhoneFragment);
		// An unknown number leads to PIN registration, and the number is handed over in the
		// arguments under "mobile_number".
		enterNumber("01769998877");
		waitFor(() -> frag() instanceof RequestPinFragment);
		assertEquals("01769998877", frag().getArguments().getString("mobile_number"));

		a.onBackPressed();
		waitFor(() -> frag() instanceof PaymentSelectionFragment);
		click(row(R.string.lbl_mobile_billing));
		waitFor(() -> frag() instanceof PaymentPhoneFragment);
		enterNumber("01762223344");
		// A known number leads to login instead, with the number handed over under "tel".
		waitFor(() -> frag() instanceof LoginFragment);
		assertEquals("01762223344", frag().getArguments().getString("tel"));

		// logged in, the mobile-billing customer's price shows that payment with its fee, and the purchase goes through the credentials dialog
		((EditText) frag().getView().findViewById(R.id.inputMob)).setText("01762223344");
		((EditText) frag().getView().findViewById(R.id.inputPin)).setText("5678");
		frag().getView().findViewById(R.id.btn_login).performClick();
		// A non-empty session id together with a screen other than LoginFragment means the login
		// has completed.
		waitFor(() -> ParamBuilder.getSessionId(a).length() > 0 && !(frag() instanceof LoginFragment));
		chooseTicket();
		for (boolean paid : new boolean[] { false, true })
		{
			StandInServer.setPaid(paid);
			frag().getView().findViewById(R.id.btn_Kaufen).performClick();
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.htd_dialog_edittext_1)).setText("5678");
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
			// Here the PIN dialog is followed by an AlertDialog. While it shows, the price screen
			// already names mobile billing and shows the fee explanation; its positive button
			// sends the purchase.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			assertEquals(a.getString(R.string.lbl_mobile_billing), ((TextView) frag().getView().findViewById(R.id.text_payment_method)).getText().toString());
			assertEquals(View.VISIBLE, frag().getView().findViewById(R.id.fee_expl).getVisibility());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> paid ? frag() instanceof PurchasedTicketsFragment : dialogText().contains("nicht ausgeführt"));
		}
	}

	@Test
	public void creditCardDirectCheckout_notPaidFails_paidLogsInAndBuys() throws Exception
	{
		a = ShopStartTest.startShop(57);
		chooseTicket();
		// Buying while not logged in leads to the payment selection first.
		frag().getView().findViewById(R.id.btn_Kaufen).performClick();
		waitFor(() -> frag() instanceof PaymentSelectionFragment);
		click(row(R.string.lbl_kk_direct));
		waitFor(() -> frag() instanceof CreditCardDirectPaymentFragment);
		View form = frag().getView();
		((TextView) form.findViewById(R.id.edit_birth_date)).setText("01.02.1990");
		((EditText) form.findViewById(R.id.edit_number)).setText("0176 5554433");
		((EditText) form.findViewById(R.id.edit_email)).setText("kunde@example.org");

		form.findViewById(R.id.button_action).performClick();
		// Before setPaid(true), the page's pay link leads to the failure page, whose next link
		// returns to the form; the result is the URL of the page the pay link led to. No
		// registered number is stored afterwards.
		assertTrue(webPageLink("pay", "next").contains("/CCDPFail.html?"));
		waitFor(() -> frag() instanceof CreditCardDirectPaymentFragment);
		assertEquals("", PreferenceStore.getPreferences().getString("REG_MOB", ""));

		StandInServer.setPaid(true);
		((TextView) frag().getView().findViewById(R.id.edit_birth_date)).setText("01.02.1990");
		frag().getView().findViewById(R.id.button_action).performClick();
		assertTrue(webPageLink("pay", "next").contains("/CCDPSuccess.html?"));
		// back on the form, the checkout's account (its alias the number without the space typed) logs in and buys the ticket
		waitFor(() -> "01765554433".equals(PreferenceStore.getPreferences().getString("REG_MOB", "")));
		waitFor(() -> frag() instanceof PurchasedTicketsFragment && list().getCount() == 1);
	}

	@Test
	public void menuTargets() throws Exception
	{
		a = ShopStartTest.startShop(57);
		// switchToMenuItem takes both string and view ids as menu targets.
		a.switchToMenuItem(R.string.pay_credicard_3d);
		waitFor(() -> frag() instanceof CreditCardDirectPaymentFragment);
		a.switchToMenuItem(R.string.btn_direktkauf);
		// The selection offers four payment ways here.
		waitFor(() -> frag() instanceof PaymentSelectionFragment && list().getCount() == 4);
		AccountProcesses.addUser("01763334455", "1357", 57, true);
		a.switchToMenuItem(R.id.htd_frag_mobilepayment_purchase_btn);
		waitFor(() -> frag() instanceof MobilePaymentPurchaseFragment);
		// MobilePaymentPurchaseFragment shares the number field and button ids used by
		// enterNumber.
		enterNumber("01763334455");
		waitFor(() -> frag() instanceof LoginFragment);
	}

	/** Logs in through the login screen as a user the stand-in knows. */
	private void login(String p_Number) throws Exception
	{
		// Registers the number with PIN 2468, the PIN that the purchase dialogs type later.
		AccountProcesses.addUser(p_Number, "2468", 57, false);
		a.switchToMenuItem(R.id.btn_login);
		waitFor(() -> frag() instanceof LoginFragment);
		((EditText) frag().getView().findViewById(R.id.inputMob)).setText(p_Number);
		((EditText) frag().getView().findViewById(R.id.inputPin)).setText("2468");
		frag().getView().findViewById(R.id.btn_login).performClick();
		waitFor(() -> ParamBuilder.getSessionId(a).length() > 0 && !(frag() instanceof LoginFragment));
	}

	/** Chooses a ticket from the footer up to its price on ProduktReadyFragment. */
	private void chooseTicket() throws Exception
	{
		a.findViewById(R.id.btn_TicketKauf).performClick();
		// Lists load one after another, so each title is awaited before it is clicked.
		for (String title : new String[] { "EinzelTicket", "sofort", "Preisstufe B", "Erwachsener" })
		{
			waitFor(() -> row(title) >= 0);
			click(row(title));
		}
		// The buy button is enabled only once the price has arrived.
		waitFor(() -> frag() instanceof ProduktReadyFragment && frag().getView().findViewById(R.id.btn_Kaufen).isEnabled());
	}

	/**
	 * Types into the phone-number field and presses its button. Used on PaymentPhoneFragment and
	 * MobilePaymentPurchaseFragment, which share these ids.
	 */
	private void enterNumber(String p_Number)
	{
		((EditText) frag().getView().findViewById(R.id.htd_frag_request_pin_telefonnummer)).setText(p_Number);
		frag().getView().findViewById(R.id.htd_frag_request_pin_btn).performClick();
	}

	/**
	 * Waits for the payment page, reads it from the stand-in and follows the links with these ids as the user would (the
	 * last one through the app's own web view client, since the WebView loads nothing here); returns the last link.
	 */
	private String webPageLink(String... p_Ids) throws Exception
	{
		waitFor(() -> frag() instanceof PaymentWebViewFragment);
		WebView web = frag().getView().findViewById(R.id.webView1);
		// Starts from the URL the WebView was last asked to load. For ("pay", "next") it fetches
		// that page, follows its id="pay" href, fetches that page in turn and takes its id="next"
		// href.
		String url = shadowOf(web).getLastLoadedUrl();
		for (String id : p_Ids)
		{
			// The pattern needs the id attribute directly followed by href with one space; group 1
			// is the href value. The whole body is read as one token through the \A delimiter.
			Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
			// The id is the failure message, so a missing link names itself.
			assertTrue(id, m.find());
			url = m.group(1);
		}
		// true means the app's client took the link over itself; otherwise the main looper is
		// idled so that work the call posted runs before returning.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		return url;
	}

	private Fragment frag()
	{
		// Every helper reads the fragment currently placed in main_view_group.
		return a.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	private ListView list()
	{
		return findList(frag().getView());
	}

	/**
	 * Depth-first search that returns the first ListView in child order; null when the tree holds
	 * none.
	 */
	private static ListView findList(View p_View)
	{
		if (p_View instanceof ListView)
		{
			return (ListView) p_View;
		}
		if (p_View instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) p_View).getChildCount(); i++)
			{
				ListView l = findList(((android.view.ViewGroup) p_View).getChildAt(i));
				if (l != null)
				{
					return l;
				}
			}
		}
		return null;
	}

	/** Position of the list row with that text, -1 when there is none. */
	private int row(int p_Text)
	{
		return row(a.getString(p_Text));
	}

	private int row(String p_Text)
	{
		return ShopStartTest.row(list(), p_Text);
	}

	private void click(int p_Row)
	{
		// A negative row means row() found no matching text.
		assertTrue(p_Row >= 0);
		// Clicks with a null view and id 0, so the listener can only rely on the position.
		list().performItemClick(null, p_Row, 0);
	}

	/**
	 * Returns "" when there is no dialog, the latest one is closed, or it has no
	 * htd_dialog_text_1. waitFor conditions can therefore call equals or contains on it without a
	 * null check.
	 */
	private static String dialogText()
	{
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.htd_dialog_text_1);
		return t == null ? "" : t.getText().toString();
	}

	private void waitFor(Callable<Boolean> p_Condition) throws Exception
	{
		try
		{
			ShopStartTest.waitFor(p_Condition);
		}
		catch (AssertionError e)
		{
			// Replaces the timeout error with the fragment and dialog text present at that moment.
			throw new AssertionError("timed out on " + frag() + ", dialog: " + dialogText());
		}
	}
}
