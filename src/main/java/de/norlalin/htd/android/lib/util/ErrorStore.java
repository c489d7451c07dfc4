/*
 * Holds, as static state, the outcome of the latest server request and the data items that answers
 * have delivered. An answer is turned into a Result by parse, or by Result.failed when no answer
 * came; this can run on any thread because it only fills the new Result. apply or applySearch then
 * copies the Result into the static fields under the class lock. The error, message and result
 * code are replaced on every apply, while each data item changes only when an answer contains it.
 * Some answers also write to RegionDatabase, the preferences or the catalogue, using the context
 * from setContext or, where a fallback is coded, AppInitializer.getAppContext().
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.abo.AboResult;
import de.norlalin.htd.android.lib.logpay.payment.PaymentResponse;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketResponseParser;

/**
 * Result of the last request (static). The error texts are never null ("" = no error). The data
 * getters keep their value until an answer that carries that item arrives (or reset()).
 * <p>
 * The answer of the server: {@code <htdResponse process="P" resultCode="C" error="E" message="M">PAYLOAD</htdResponse>};
 * payload elements read here: {@code <organisation id name info url overrideUrl inactive subregions/>},
 * {@code templateVersion}, {@code regionType}, {@code aboManagement}, {@code customerStatus}, {@code balance},
 * {@code idToSend}, {@code webUrl}, {@code success}, {@code customerUpdated}, {@code registrationOk},
 * {@code userOrgId} (login answer: stored as "pkvp"), {@code text token url} (web.FetchSubscriptionProcess: AboResult),
 * {@code <controlQuestion id="K">text</controlQuestion>}; the value types read the rest of it themselves.
 */
public final class ErrorStore {

	/**
	 * Application context kept by setContext; it is null until then, and storeNewTickets,
	 * storeDownload and the purchase branch of applyData fall back to
	 * AppInitializer.getAppContext() in that case.
	 */
	private static Context context;

	private static String errorMessage = "";
	/**
	 * Unlike errorMessage this may be null; it is overwritten from Result.message on every apply.
	 */
	private static String lastMessage;
	private static String resultCode = "";

	/**
	 * Replaced only when an answer carries organisation elements or comes from the list process;
	 * getOrganisations hands out this vector itself, and apply swaps in a new vector rather than
	 * changing it.
	 */
	private static Vector<RegionItem> organisations = new Vector<RegionItem>();
	/**
	 * Written only by applySearch, which replaces it on every search, with an empty vector when
	 * the answer had no organisations.
	 */
	private static Vector<RegionItem> foundOrganisations = new Vector<RegionItem>();
	private static String currentTemplateVersion = "";
	private static RegionType regionType = RegionType.UNKNOWN;
	private static boolean logpayFlag;
	private static CustomerStatus customerStatus = CustomerStatus.UNKNOWN;
	private static boolean aboManagementAvailable;
	private static String balanceText = "";
	/**
	 * Keyed by the controlQuestion id attribute and valued by the element text; each answer that
	 * has questions replaces the whole map, so nothing is merged.
	 */
	private static HashMap<String, String> controlQuestions = new HashMap<String, String>();
	private static CountryList countryList;
	private static RegisterResponse registerResponse;
	private static UserData userData;
	private static boolean success;
	private static boolean customerUpdated;
	private static boolean registrationOk;
	private static PaymentInfo paymentInfo;
	private static PaymentResponse paymentResponse;
	private static String idToSend = "";
	private static String webUrl = "";
	private static PriceInfo priceInfo;
	private static SubscriptionTexts subscriptionTexts;
	private static AboResult aboResult;

	private ErrorStore() {
	}

	/**
	 * The answer to one request, parsed in the background; ErrorStore takes it over on the main thread.
	 */
	public static final class Result {
		/**
		 * Never null, because a null process becomes ""; parse and applyData compare it with fixed
		 * process names to decide which items to build.
		 */
		final String process;
		/**
		 * May be null, as in failed results; it is only compared when the process is
		 * generic.ChangeUserDataProcess.
		 */
		final String mode;
		String error = "";
		String message;
		String resultCode = "";
		/** the htdResponse element, null after a network error */
		Element root;
		/**
		 * Stays null when the answer had no organisation and was not the list process, which tells
		 * apply to keep the stored list; an empty vector clears the stored list instead.
		 */
		Vector<RegionItem> organisations;
		HashMap<String, String> controlQuestions;
		/**
		 * Set only for the direct payment checkout process, and then also for failed requests.
		 */
		PaymentResponse paymentResponse;

		Result(String p_Process, String p_Mode) {
			process = p_Process == null ? "" : p_Process;
			mode = p_Mode;
		}

		public String getProcess() {
			return process;
		}

		public String getError() {
			return error;
		}

		public Element getRoot() {
			return root;
		}

		/**
		 * A request that got no answer; the error text is set, so the caller does not go on.
		 */
		public static Result failed(String p_Process, String p_Text) {
			Result r = new Result(p_Process, null);
			// The optional cause is appended in parentheses, so a text "timeout" yields the fixed
			// error followed by " (timeout)".
			r.error = "Keine Verbindung zum Server" + (p_Text == null ? "" : " (" + p_Text + ")");
			r.message = r.error;
			// For the direct payment checkout an empty checkoutPaymentResponse is parsed, so apply
			// replaces the stored payment response instead of leaving the previous one; if even
			// that parse throws, only a warning is logged and the field stays null.
			if (r.process.equals("logpay.CheckoutLogpayDirectPaymentProcess")) {
				try {
					r.paymentResponse = new PaymentResponse(XmlUtils.parse("<checkoutPaymentResponse/>"));
				} catch (Exception e) {
					Logger.warn("ErrorStore", e.toString());
				}
			}
			return r;
		}
	}

	/**
	 * Parses an answer of the server (any thread).
	 */
	public static Result parse(String p_Process, String p_Mode, String p_Answer) {
		Result r = new Result(p_Process, p_Mode);
		try {
			// Any exception from here on ends in the generic unreadable-answer error below; fields
			// set before the failure, such as root, stay on the Result, so applyData still reads
			// that root.
			Element root = (Element) XmlUtils.parse(p_Answer);
			r.root = root;
			// DOM getAttribute returns "" for a missing attribute, so error is "" when the server
			// reports none.
			r.error = root.getAttribute("error");
			// an error answer without a notice of its own tells its error, as a failed request does
			r.message = root.hasAttribute("message") ? root.getAttribute("message") : r.error.length() > 0 ? r.error : null;
			// Interned, so equal codes share one String instance.
			r.resultCode = root.getAttribute("resultCode").intern();
			List<Element> orgs = XmlUtils.findAll(root, "organisation");
			// The list process always gets a vector, even an empty one, so an empty server list
			// clears the stored organisations; other processes without organisation elements leave
			// it null and keep the stored list.
			if (!orgs.isEmpty() || r.process.equals("generic.ListOrganisationProzess")) {
				r.organisations = new Vector<RegionItem>();
				for (Element e : orgs) {
					// A missing or non-numeric id becomes 0, and inactive is true only for the
					// exact text "true".
					r.organisations.add(new RegionItem(parseInt(e.getAttribute("id"), 0), e.getAttribute("name"),
							e.getAttribute("info"), e.getAttribute("url"), e.getAttribute("overrideUrl"),
							e.getAttribute("subregions"), "true".equals(e.getAttribute("inactive")), false));
				}
			}
			List<Element> questions = XmlUtils.findAll(root, "controlQuestion");
			if (!questions.isEmpty()) {
				r.controlQuestions = new HashMap<String, String>();
				for (Element e : questions) {
					r.controlQuestions.put(e.getAttribute("id"), XmlUtils.getText(e));
				}
			}
			if (r.process.equals("logpay.CheckoutLogpayDirectPaymentProcess")) {
				r.paymentResponse = new PaymentResponse(root);
			}
		} catch (Exception e) {
			// The fixed text below replaces error and message; resultCode keeps whatever was read
			// before the failure, or "" if reading stopped earlier.
			Logger.warn("ErrorStore", p_Process + ": unreadable answer: " + e);
			r.error = "Fehlerhafte Antwort des Servers";
			r.message = r.error;
		}
		return r;
	}

	/**
	 * Trims before parsing; a null text (NullPointerException) and a non-numeric text both give
	 * the default, so " 12 " gives 12 and "x" gives p_Default.
	 */
	private static int parseInt(String p_Text, int p_Default) {
		try {
			return Integer.parseInt(p_Text.trim());
		} catch (RuntimeException e) {
			return p_Default;
		}
	}

	/**
	 * Takes over the result of a request (main thread).
	 */
	public static synchronized void apply(Result r) {
		// Status first, then organisations, then data items; being synchronized, these writes do
		// not interleave with reset, popError or another apply.
		applyStatus(r);
		if (r.organisations != null) {
			organisations = r.organisations;
		}
		applyData(r);
	}

	/**
	 * Takes over the result of an organisation search: the organisations go to getFoundOrganisations.
	 */
	public static synchronized void applySearch(Result r) {
		applyStatus(r);
		foundOrganisations = r.organisations != null ? r.organisations : new Vector<RegionItem>();
		applyData(r);
	}

	private static void applyStatus(Result r) {
		// Null error and resultCode become "" so the getters keep their never-null rule.
		errorMessage = r.error == null ? "" : r.error;
		lastMessage = r.message;
		resultCode = r.resultCode == null ? "" : r.resultCode;
	}

	/**
	 * Control questions and the payment response come from the Result, and every other item is
	 * read from root, so with no root (a failed request) only those two can change.
	 */
	private static void applyData(Result r) {
		if (r.controlQuestions != null) {
			controlQuestions = r.controlQuestions;
		}
		if (r.paymentResponse != null) {
			paymentResponse = r.paymentResponse;
		}
		Element root = r.root;
		if (root == null) {
			return;
		}
		String s;
		// findText gives null for an absent element, which keeps the previous value; only a
		// non-null result overwrites.
		if ((s = XmlUtils.findText(root, "templateVersion")) != null) {
			currentTemplateVersion = s;
		}
		if ((s = XmlUtils.findText(root, "regionType")) != null) {
			// An unknown name does not keep the previous type but stores UNKNOWN; the same holds
			// for customerStatus below.
			try {
				regionType = RegionType.valueOf(s);
			} catch (IllegalArgumentException e) {
				regionType = RegionType.UNKNOWN;
			}
		}
		if ((s = XmlUtils.findText(root, "aboManagement")) != null) {
			// Any text other than exactly "true" stores false; the same rule applies to the other
			// boolean items below.
			aboManagementAvailable = "true".equals(s);
		}
		if ((s = XmlUtils.findText(root, "customerStatus")) != null) {
			try {
				customerStatus = CustomerStatus.valueOf(s);
			} catch (IllegalArgumentException e) {
				customerStatus = CustomerStatus.UNKNOWN;
			}
		}
		if ((s = XmlUtils.findText(root, "balance")) != null) {
			balanceText = s;
		}
		if ((s = XmlUtils.findText(root, "idToSend")) != null) {
			idToSend = s;
		}
		if ((s = XmlUtils.findText(root, "webUrl")) != null) {
			webUrl = s;
		}
		if ((s = XmlUtils.findText(root, "success")) != null) {
			success = "true".equals(s);
		}
		if ((s = XmlUtils.findText(root, "customerUpdated")) != null) {
			customerUpdated = "true".equals(s);
		}
		if ((s = XmlUtils.findText(root, "registrationOk")) != null) {
			registrationOk = "true".equals(s);
		}
		if (r.process.equals("generic.FreischaltenProzess") && (s = XmlUtils.findText(root, "userOrgId")) != null) {
			// the user's organisation, read as "pkvp" by the account and payment screens
			RegionDatabase.getInstance(context).setValue("pkvp", s);
		}
		// The country list is rebuilt for any process whose answer contains a country element, not
		// just one process.
		if (XmlUtils.find(root, "country") != null) {
			countryList = new CountryList(root);
		}
		if (r.process.equals("web.RegisterProzess")) {
			registerResponse = new RegisterResponse(root);
		}
		if (r.process.equals("generic.ChangeUserDataProcess") && "getUserData".equals(r.mode)) {
			userData = new UserData(root);
		}
		if (r.process.equals("web.FetchSubscriptionTextsProcess")) {
			subscriptionTexts = new SubscriptionTexts(root);
		}
		if (r.process.equals("web.FetchSubscriptionProcess")) {
			aboResult = new AboResult(XmlUtils.findText(root, "token"), XmlUtils.findText(root, "url"),
					XmlUtils.findText(root, "text"));
		}
		if (r.process.equals("web.FetchPaymentMethodsProcess")) {
			paymentInfo = new PaymentInfo(root);
		}
		if (r.process.equals("generic.PreisAuskunftProzess")) {
			priceInfo = new PriceInfo(root);
		}
		if (r.process.equals("generic.TicketErwerbsProzess") || r.process.equals("logpay.LogpayTicketPurchaseProcess")) {
			// a paid purchase carries the bought tickets
			for (Object t : new TicketResponseParser(root).getTickets()) {
				// Every parsed ticket is handed to addTicket here; no comparison with the stored
				// ticket ids is made, unlike in storeNewTickets.
				RegionDatabase.getInstance(context != null ? context : AppInitializer.getAppContext()).addTicket((Ticket) t);
			}
		}
		if (r.process.equals("generic.TarifVersionProzess") || r.process.equals("generic.DownloadProzess")) {
			storeDownload(root);
		}
		if (r.process.equals("generic.SyncTicketStoreProzess")) {
			storeNewTickets(root);
		}
	}

	/** Ticket store sync: the tickets not stored yet are stored, and a notification tells of them. */
	private static void storeNewTickets(Element root) {
		Context c = context != null ? context : AppInitializer.getAppContext();
		RegionDatabase db = RegionDatabase.getInstance(c);
		// The known ids are read once, before any ticket of this answer is added.
		Vector<String> known = db.getTicketIds();
		boolean added = false;
		for (Object o : new TicketResponseParser(root).getTickets()) {
			Ticket t = (Ticket) o;
			if (!known.contains(t.getTicketId())) {
				added |= db.addTicket(t);
			}
		}
		// One notification per answer, shown only if at least one addTicket call returned true.
		if (added) {
			NotificationHelper.getInstance(c).showNotification(c.getString(R.string.notify_new_ticket));
		}
	}

	/**
	 * Tariff version and download answers: {@code <version kvpId>V</version>} goes to the catalogue (the server's
	 * version); {@code <tarifData kvpId version>catalogue</tarifData>} to RegionDatabase and ACTIVE_TM_VERSION (the
	 * installed version) with ACTIVE_KVP (a downloaded region becomes the active one); {@code <styleInfo>} text,
	 * {@code <template>}/{@code <logo>} base64 images and {@code <fileList>} to the region's files.
	 */
	private static void storeDownload(Element root) {
		Context c = context != null ? context : AppInitializer.getAppContext();
		RegionDatabase db = RegionDatabase.getInstance(c);
		Element e;
		// A missing or unreadable kvpId gives -1, which matches only when
		// ActiveKvpHolder.current() is also -1.
		if ((e = XmlUtils.find(root, "version")) != null && parseInt(e.getAttribute("kvpId"), -1) == ActiveKvpHolder.current()) {
			MessageCatalog.getInstance(c).setTarifVersion(XmlUtils.getText(e));
		}
		if ((e = XmlUtils.find(root, "tarifData")) != null) {
			// Without a kvpId the tariff data are stored for the active kvp.
			int kvp = parseInt(e.getAttribute("kvpId"), ActiveKvpHolder.current());
			db.storeTariffData(kvp, XmlUtils.getText(e));
			// Only data for the active kvp update ACTIVE_TM_VERSION and ACTIVE_KVP; commit writes
			// them synchronously.
			if (kvp == ActiveKvpHolder.current()) {
				PreferenceStore.getPreferences().edit().putString("ACTIVE_TM_VERSION", e.getAttribute("version")).putInt("ACTIVE_KVP", kvp).commit();
			}
		}
		// Pairs of values: the even index holds the element name and the following odd index holds
		// the file type that storeFile receives.
		String[] files = { "styleInfo", "style", "template", "template", "logo", "logo", "fileList", "filelist" };
		for (int i = 0; i < files.length; i += 2) {
			if ((e = XmlUtils.find(root, files[i])) != null) {
				String text = XmlUtils.getText(e);
				// i == 2 and i == 4 are the template and logo pairs, whose text is base64 and is
				// decoded to bytes; styleInfo and fileList are stored as their UTF-8 bytes. A
				// missing kvpId again means the active kvp.
				db.storeFile(parseInt(e.getAttribute("kvpId"), ActiveKvpHolder.current()), files[i + 1],
						i == 2 || i == 4 ? Base64.decode(text, Base64.DEFAULT) : text.getBytes(Charset.forName("UTF-8")));
			}
		}
	}

	/** Keeps the application context, in which downloads and tickets are stored. */
	public static void setContext(Context p_Context) {
		// Only the application context is kept, so a passed activity is not held by this static
		// field.
		context = p_Context == null ? null : p_Context.getApplicationContext();
	}

	/**
	 * Clears everything (logout).
	 */
	public static synchronized void reset() {
		// Every field returns to its initial value, with texts at "" rather than null; the context
		// is left unchanged.
		errorMessage = "";
		lastMessage = null;
		resultCode = "";
		organisations = new Vector<RegionItem>();
		foundOrganisations = new Vector<RegionItem>();
		currentTemplateVersion = "";
		regionType = RegionType.UNKNOWN;
		logpayFlag = false;
		customerStatus = CustomerStatus.UNKNOWN;
		aboManagementAvailable = false;
		balanceText = "";
		controlQuestions = new HashMap<String, String>();
		countryList = null;
		registerResponse = null;
		userData = null;
		success = false;
		customerUpdated = false;
		registrationOk = false;
		paymentInfo = null;
		paymentResponse = null;
		idToSend = "";
		webUrl = "";
		priceInfo = null;
		subscriptionTexts = null;
		aboResult = null;
	}

	/** @return the error text of the last request, "" when there was none */
	public static String getErrorMessage() {
		return errorMessage;
	}

	/** @return the error text of the last request and clears it */
	public static synchronized String popError() {
		// Synchronized with apply, so an error that is applied between the read and the clear
		// cannot be wiped unseen.
		String l_Error = errorMessage;
		errorMessage = "";
		return l_Error;
	}

	/** @return the message of the last request (failed update or notice), null when there was none */
	public static String getLastMessage() {
		return lastMessage;
	}

	/** @return the result code, one of the ResponseCode instances when it is one of them */
	public static String getResultCode() {
		return resultCode;
	}

	/**
	 * Raw Vector of RegionItem; callers get the stored vector itself.
	 */
	public static Vector getOrganisations() {
		return organisations;
	}

	public static Vector getFoundOrganisations() {
		return foundOrganisations;
	}

	public static String getCurrentTemplateVersion() {
		return currentTemplateVersion;
	}

	public static RegionType getRegionType() {
		return regionType;
	}

	public static void setRegionType(RegionType p_Type) {
		// Null is stored as UNKNOWN, so getRegionType never returns null.
		regionType = p_Type == null ? RegionType.UNKNOWN : p_Type;
	}

	public static void setLogpayFlag(boolean p_Flag) {
		logpayFlag = p_Flag;
	}

	public static CustomerStatus getCustomerStatus() {
		return customerStatus;
	}

	public static boolean isAboManagementAvailable() {
		return aboManagementAvailable;
	}

	public static String getBalanceText() {
		return balanceText;
	}

	/**
	 * Returns the stored map itself, not a copy.
	 */
	public static HashMap<String, String> getControlQuestions() {
		return controlQuestions;
	}

	public static CountryList getCountryList() {
		return countryList;
	}

	public static RegisterResponse getRegisterResponse() {
		return registerResponse;
	}

	public static UserData getUserData() {
		return userData;
	}

	public static boolean isSuccess() {
		return success;
	}

	public static boolean isCustomerUpdated() {
		return customerUpdated;
	}

	public static boolean isRegistrationOk() {
		return registrationOk;
	}

	public static PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	public static PaymentResponse getPaymentResponse() {
		return paymentResponse;
	}

	public static String getIdToSend() {
		return idToSend;
	}

	public static String getWebUrl() {
		return webUrl;
	}

	public static PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public static SubscriptionTexts getSubscriptionTexts() {
		return subscriptionTexts;
	}

	public static AboResult getAboResult() {
		return aboResult;
	}
}
