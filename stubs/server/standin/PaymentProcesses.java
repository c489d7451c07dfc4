// Stand-in for the ticket shop's payment provider (billing): the user's payment methods (list, favourite, delete), adding
// one through the provider's payment web page (confirm / cancel), the credit card direct checkout with its 3-D page that
// ends in CCDPSuccess.html or CCDPFail.html, and the check whether a mobile number is a customer. Data: stubs/data/payment.txt.
// Billing: a checkout page is paid only after a test's own call set StandInServer.setPaid(true); otherwise it fails.
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PaymentProcesses
{
	/** One stored payment method of a user. */
	private static final class Method
	{
		final String id;
		final String type;
		final String details;
		boolean favorite;

		Method(String p_Id, String p_Type, String p_Details)
		{
			id = p_Id;
			type = p_Type;
			details = p_Details;
		}
	}

	/** A credit card direct checkout; paid stays null until its page was submitted. */
	private static final class Checkout
	{
		final String number;
		final String md5;
		final int org;
		Boolean paid;

		Checkout(String p_Number, String p_Md5, int p_Org)
		{
			number = p_Number;
			md5 = p_Md5;
			org = p_Org;
		}
	}

	private static StandInServer server;
	private static final Map<String, List<Method>> methods = new HashMap<String, List<Method>>();
	/** mobile number -> LOGPAY_CREDIT_CARD_DIRECT for the customers a paid checkout made */
	private static final Map<String, String> customers = new HashMap<String, String>();
	/** kundeId of an open payment page -> {user, method type, organisation name} */
	private static final Map<String, String[]> pages = new HashMap<String, String[]>();
	private static final Map<String, Checkout> checkouts = new HashMap<String, Checkout>();
	private static int next = 100;

	private PaymentProcesses()
	{
	}

	public static synchronized void register(StandInServer p_Server)
	{
		server = p_Server;
		Processes.add("web.FetchPaymentMethodsProcess", PaymentProcesses::fetch);
		Processes.add("logpay.SelectFavoritePaymentMethodProcess", r -> {
			synchronized (PaymentProcesses.class)
			{
				Method l_Method = method(r, r.text("paymentMethodId"));
				for (Method l_Other : methodsOf(r))
				{
					l_Other.favorite = l_Other == l_Method;
				}
			}
			return "";
		});
		Processes.add("web.DeletePaymentMethodProcess", r -> {
			synchronized (PaymentProcesses.class)
			{
				methodsOf(r).remove(method(r, r.text("paymentMethodId")));
			}
			return "";
		});
		Processes.add("logpay.CheckoutCustomerMethodProcess", PaymentProcesses::openPage);
		Processes.add("web.AddPaymentMethodProcess", PaymentProcesses::openPage);
		Processes.add("generic.ConfirmCustomerProcess", PaymentProcesses::confirm);
		Processes.add("logpay.CancelCustomerProcess", r -> {
			synchronized (PaymentProcesses.class)
			{
				pages.remove(r.text("kundeId"));
			}
			return "";
		});
		Processes.add("logpay.CheckoutLogpayDirectPaymentProcess", PaymentProcesses::checkoutDirect);
		Processes.add("web.CheckMobileNumberProcess", r -> {
			String l_Number = r.text("mobilePhone");
			if (l_Number.isEmpty())
			{
				throw new Processes.Failure("ERR", "Keine Mobilnummer angegeben");
			}
			String l_Type = paymentTypeOf(l_Number);
			return l_Type == null ? "" : "<paymentType>" + l_Type + "</paymentType>";
		});
		p_Server.route("/pay/", PaymentProcesses::page);
	}

	/** The payment type of a customer's number: a direct checkout's, else that of the sign-in side's user; null for none. */
	private static synchronized String paymentTypeOf(String p_Number)
	{
		AccountProcesses.User l_User = AccountProcesses.user(p_Number);
		if (customers.containsKey(p_Number) || l_User == null)
		{
			return customers.get(p_Number);
		}
		return l_User.mno ? "BEZ_MNO_BILLING" : "PAY_PROCESS_NEW_LOGPAY";
	}

	/**
	 * The payment of a purchase ({@code logpayPaymethodId} of the user, or a paid {@code logpayCreditCardDirectPaymentId}):
	 * throws the answer "not paid" unless it is the user's and billing is set paid.
	 */
	public static synchronized void pay(Processes.Envelope p_Request) throws Processes.Failure
	{
		String l_Direct = p_Request.text("logpayCreditCardDirectPaymentId");
		if (l_Direct.isEmpty())
		{
			method(p_Request, p_Request.text("logpayPaymethodId"));
		}
		else if (!checkouts.containsKey(l_Direct) || !Boolean.TRUE.equals(checkouts.get(l_Direct).paid))
		{
			throw new Processes.Failure("NOT_PAID", "Die Kreditkartenzahlung wurde nicht ausgeführt");
		}
		if (!StandInServer.isPaid())
		{
			throw new Processes.Failure("NOT_PAID", "Die Zahlung wurde nicht ausgeführt");
		}
	}

	private static List<Method> methodsOf(Processes.Envelope p_Request) throws Processes.Failure
	{
		return methods.computeIfAbsent(AccountProcesses.signedIn(p_Request).mobile, k -> new ArrayList<Method>());
	}

	private static synchronized Method method(Processes.Envelope p_Request, String p_Id) throws Processes.Failure
	{
		for (Method l_Method : methodsOf(p_Request))
		{
			if (l_Method.id.equals(p_Id))
			{
				return l_Method;
			}
		}
		throw new Processes.Failure("ERR", "Unbekanntes Zahlungsmittel " + p_Id);
	}

	private static synchronized String fetch(Processes.Envelope p_Request) throws Processes.Failure
	{
		StringBuilder l_Sb = new StringBuilder("<paymentMethods>");
		boolean l_Debit = false;
		boolean l_Prepaid = false;
		for (Method l_Method : methodsOf(p_Request))
		{
			l_Debit |= l_Method.type.equals("POSTDD");
			l_Prepaid |= l_Method.type.equals("PREPAY");
			l_Sb.append("<paymentMethod><id>").append(l_Method.id).append("</id><type>").append(l_Method.type).append("</type><favorite>")
					.append(l_Method.favorite).append("</favorite>").append(l_Method.details).append("</paymentMethod>");
		}
		return l_Sb.append("<prepaidBalance>").append(rows("prepaid").get(0)[1]).append("</prepaidBalance><directDebitAllowed>")
				.append(l_Debit).append("</directDebitAllowed><prepaidActive>").append(l_Prepaid).append("</prepaidActive></paymentMethods>").toString();
	}

	/** Checkout (new customer: also the customer id) or add: opens a payment page for the method type. */
	private static synchronized String openPage(Processes.Envelope p_Request) throws Exception
	{
		String l_Type = p_Request.text("logpayPaymentMethod");
		if (rows("method").stream().noneMatch(row -> row[1].equals(l_Type)))
		{
			throw new Processes.Failure("ERR", "Zahlungsart " + l_Type + " wird nicht angeboten");
		}
		String l_KundeId = "K" + next++;
		pages.put(l_KundeId, new String[] { AccountProcesses.signedIn(p_Request).mobile, l_Type, orgName(p_Request.kvp) });
		String l_Url = server.url("/pay/method?kundeId=" + l_KundeId);
		return (p_Request.process.startsWith("logpay.") ? "<idToSend>" + l_KundeId + "</idToSend>" : "") + "<webUrl>"
				+ Processes.Xml.escape(l_Url) + "</webUrl>";
	}

	private static synchronized String confirm(Processes.Envelope p_Request) throws Exception
	{
		String[] l_Page = pages.get(p_Request.text("kundeId"));
		if (l_Page == null || !l_Page[2].equalsIgnoreCase(URLDecoder.decode(p_Request.text("orgName"), "UTF-8")))
		{
			throw new Processes.Failure("ERR", "Die Zahlungsseite ist abgelaufen");
		}
		pages.remove(p_Request.text("kundeId"));
		StringBuilder l_Details = new StringBuilder();
		for (String[] l_Row : rows("method"))
		{
			if (l_Row[1].equals(l_Page[1]) && !l_Row[2].isEmpty())
			{
				l_Details.append('<').append(l_Row[2]).append("><holder>").append(Processes.Xml.escape(l_Page[0])).append("</holder>");
				for (int i = 3; i < l_Row.length; i++)
				{
					String[] l_Kv = l_Row[i].split("=", 2);
					l_Details.append('<').append(l_Kv[0]).append('>').append(Processes.Xml.escape(l_Kv[1])).append("</").append(l_Kv[0]).append('>');
				}
				l_Details.append("</").append(l_Row[2]).append('>');
			}
		}
		List<Method> l_Methods = methods.computeIfAbsent(l_Page[0], k -> new ArrayList<Method>());
		Method l_Method = new Method(String.valueOf(next++), l_Page[1], l_Details.toString());
		l_Methods.add(l_Method);
		return "";
	}

	private static synchronized String checkoutDirect(Processes.Envelope p_Request) throws Exception
	{
		// the provider keeps the number as the sign-in side does (without spaces, dashes, slashes); it is the account alias
		String l_Number = AccountProcesses.key(p_Request.text("mobilePhone"));
		if (l_Number.isEmpty() || !p_Request.text("email").contains("@"))
		{
			throw new Processes.Failure("ERR", "Mobilnummer und E-Mail-Adresse sind nötig");
		}
		String l_Id = "P" + next++;
		String l_Md5 = md5(l_Number + l_Id);
		checkouts.put(l_Id, new Checkout(l_Number, l_Md5, Integer.parseInt(p_Request.text("orgId"))));
		return "<checkoutPaymentResponse><paymentId>" + l_Id + "</paymentId><accountAlias>" + Processes.Xml.escape(l_Number)
				+ "</accountAlias><accountMd5>" + l_Md5 + "</accountMd5><redirectUrl>"
				+ Processes.Xml.escape(server.url("/pay/ccdp?paymentId=" + l_Id)) + "</redirectUrl></checkoutPaymentResponse>";
	}

	/** The provider's pages: payment method page, its confirm/cancel targets, the checkout page and its end pages. */
	private static synchronized StandInServer.Response page(StandInServer.Request p_Request) throws Exception
	{
		String l_Page = p_Request.path.substring("/pay/".length());
		String l_KundeId = p_Request.query.getOrDefault("kundeId", "");
		String l_PaymentId = p_Request.query.getOrDefault("paymentId", "");
		if (l_Page.equals("method") && pages.containsKey(l_KundeId))
		{
			String l_Query = "?kundeId=" + l_KundeId + "&orgName=" + URLEncoder.encode(pages.get(l_KundeId)[2], "UTF-8") + "&portalName=mobile";
			return html("Zahlungsmittel " + pages.get(l_KundeId)[1], "<a id=\"confirm\" href=\"" + server.url("/pay/confirm" + l_Query)
					+ "\">Bestätigen</a> <a id=\"cancel\" href=\"" + server.url("/pay/cancel" + l_Query) + "\">Abbrechen</a>");
		}
		if (l_Page.equals("ccdp") && checkouts.containsKey(l_PaymentId))
		{
			return html("Kreditkarte (3-D Secure)", "<a id=\"pay\" href=\"" + server.url("/pay/ccdp/submit?paymentId=" + l_PaymentId)
					+ "\">Bezahlen</a> <a id=\"cancel\" href=\"" + server.url("/pay/CCDPFail.html?paymentId=" + l_PaymentId) + "\">Abbrechen</a>");
		}
		if (l_Page.equals("ccdp/submit") && checkouts.containsKey(l_PaymentId))
		{
			Checkout l_Checkout = checkouts.get(l_PaymentId);
			l_Checkout.paid = StandInServer.isPaid();
			if (l_Checkout.paid && (paymentTypeOf(l_Checkout.number) == null || customers.containsKey(l_Checkout.number)))
			{
				// the checkout's login: alias = that number, credential = accountMd5 (generic.FreischaltenProzess)
				customers.put(l_Checkout.number, "LOGPAY_CREDIT_CARD_DIRECT");
				AccountProcesses.addUser(l_Checkout.number, l_Checkout.md5, l_Checkout.org, false);
			}
			String l_Next = server.url("/pay/" + (l_Checkout.paid ? "CCDPSuccess.html" : "CCDPFail.html") + "?paymentId=" + l_PaymentId);
			return html(l_Checkout.paid ? "Bezahlt" : "Nicht bezahlt", "<a id=\"next\" href=\"" + l_Next + "\">Weiter</a>");
		}
		if (l_Page.equals("confirm") || l_Page.equals("cancel") || l_Page.equals("CCDPSuccess.html") || l_Page.equals("CCDPFail.html"))
		{
			return html(l_Page, "");
		}
		return StandInServer.Response.text(404, "text/html", "<html><body>Unbekannte Zahlungsseite</body></html>");
	}

	private static StandInServer.Response html(String p_Title, String p_Body)
	{
		return StandInServer.Response.html("<html><head><title>" + Processes.Xml.escape(p_Title) + "</title></head><body><h1>"
				+ Processes.Xml.escape(p_Title) + "</h1>" + p_Body + "</body></html>");
	}

	private static String orgName(int p_Kvp)
	{
		for (String[] l_Org : ShopProcesses.organisations())
		{
			if (l_Org[0].equals(String.valueOf(p_Kvp)))
			{
				return l_Org[1];
			}
		}
		return "Organisation " + p_Kvp;
	}

	private static List<String[]> rows(String p_Kind)
	{
		List<String[]> l_Rows = new ArrayList<String[]>();
		for (String l_Line : StandInServer.data("payment.txt").split("\n"))
		{
			if (l_Line.startsWith(p_Kind + ";"))
			{
				l_Rows.add(l_Line.trim().split(";", -1));
			}
		}
		return l_Rows;
	}

	private static String md5(String p_Text) throws Exception
	{
		StringBuilder l_Sb = new StringBuilder();
		for (byte l_B : java.security.MessageDigest.getInstance("MD5").digest(p_Text.getBytes("UTF-8")))
		{
			l_Sb.append(String.format("%02x", l_B));
		}
		return l_Sb.toString();
	}
}
