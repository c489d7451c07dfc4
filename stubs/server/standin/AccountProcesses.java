// Stand-in for the ticket shop server's sign-in side: login with PIN, control questions, PIN forgotten, PIN by SMS (with its
// result codes), registration, personal data and address, control medium, change PIN, organisation features, customer
// state and balance. Users live in memory (registered through the app or by a PIN request); the "SMS" with a PIN is kept
// per number (lastSms). Questions, countries, control media and the organisations' features: stubs/data/account.txt.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AccountProcesses
{
	/** One customer. data: the personal data under the element names the app reads and sends. */
	public static final class User
	{
		public final String mobile;
		public final int org;
		/** true: signed up by a PIN request for mobile billing; false: registered with the payment provider */
		public final boolean mno;
		/** SHA-256 hex of the PIN */
		String pinHash;
		String question = "";
		String answer = "";
		int sms;
		String lastSms;
		public int balanceCents;
		final Map<String, String> data = new LinkedHashMap<String, String>();

		User(String p_Mobile, int p_Org, boolean p_Mno)
		{
			mobile = p_Mobile;
			org = p_Org;
			mno = p_Mno;
		}

		public String get(String p_Field)
		{
			String l_Value = data.get(p_Field);
			return l_Value == null ? "" : l_Value;
		}
	}

	private static final List<String> FIELDS = Arrays.asList("salutation", "name", "surname", "birthDate", "email", "street",
			"houseNumber", "postCode", "place", "country", "mediumCode", "mediumNumber", "mediumValidity");
	private static final Map<String, User> users = new HashMap<String, User>();
	private static final Random random = new Random();

	private AccountProcesses()
	{
	}

	public static void register(StandInServer p_Server)
	{
		Processes.add("generic.FetchControlQuestionProcess", r -> {
			StringBuilder l_Sb = new StringBuilder();
			for (String[] l_Row : StandInServer.rows("account.txt", "question"))
			{
				l_Sb.append("<controlQuestion id=\"").append(l_Row[1]).append("\">").append(Processes.Xml.escape(l_Row[2])).append("</controlQuestion>");
			}
			return l_Sb.toString();
		});
		Processes.add("generic.FreischaltenProzess", r -> "<userOrgId>" + signedIn(r).org + "</userOrgId>");
		Processes.add("web.NewRegisterProcess", AccountProcesses::newRegister);
		Processes.add("web.RetrieveNewPinProzess", AccountProcesses::retrieveNewPin);
		Processes.add("web.RequestPINProcess", AccountProcesses::requestPin);
		Processes.add("web.RegisterProzess", r -> {
			org(Integer.parseInt(r.text("kvpId")));
			StringBuilder l_Sb = new StringBuilder();
			for (String[] l_Row : StandInServer.rows("account.txt", "country"))
			{
				l_Sb.append("<country key=\"").append(l_Row[1]).append("\">").append(Processes.Xml.escape(l_Row[2])).append("</country>");
			}
			for (String[] l_Row : StandInServer.rows("account.txt", "medium"))
			{
				l_Sb.append("<controlMedium key=\"").append(l_Row[1]).append("\">").append(Processes.Xml.escape(l_Row[2])).append("</controlMedium>");
			}
			return l_Sb.toString();
		});
		Processes.add("generic.ChangeUserDataProcess", r -> {
			User l_User = signedIn(r);
			synchronized (AccountProcesses.class)
			{
				if ("setUserData".equals(r.mode))
				{
					copyFields(r.root, l_User);
					return "";
				}
				StringBuilder l_Sb = new StringBuilder("<userData>");
				for (String l_Field : FIELDS)
				{
					l_Sb.append('<').append(l_Field).append('>').append(Processes.Xml.escape(l_User.get(l_Field))).append("</").append(l_Field).append('>');
				}
				return l_Sb.append("</userData>").toString();
			}
		});
		Processes.add("web.SetCustomerProcess", r -> {
			User l_User = signedIn(r);
			if (!r.text("email").isEmpty() && !r.text("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			{
				throw new Processes.Failure("INVALID_EMAIL", "Die E-Mail-Adresse ist ungültig.");
			}
			synchronized (AccountProcesses.class)
			{
				copyFields(r.root, l_User);
			}
			return "<success>true</success><customerUpdated>true</customerUpdated>";
		});
		Processes.add("generic.ChangePinProzess", r -> {
			User l_User = signedIn(r);
			String l_New = r.text("changePin");
			if (!l_New.matches("[0-9a-f]{64}"))
			{
				throw new Processes.Failure("ERR", "Die neue PIN ist ungültig.");
			}
			l_User.pinHash = l_New;
			return "";
		});
		Processes.add("web.FetchOrganisationFeaturesProcess", r -> {
			String l_UserOrg = r.text("userOrgId");
			String[] l_Org = findOrg(Integer.parseInt(l_UserOrg.isEmpty() ? r.text("orgId") : l_UserOrg));
			return "<regionType>" + (l_Org == null ? "NOTLOGPAY" : l_Org[2]) + "</regionType><aboManagement>"
					+ (l_Org != null && "true".equals(l_Org[4])) + "</aboManagement>";
		});
		Processes.add("web.CheckCustomerRegisteredProcess", r -> {
			User l_User = user(r.uid);
			if (l_User == null)
			{
				return "<customerStatus>NOT_REGISTERED</customerStatus>";
			}
			return "<customerStatus>" + (signedIn(r).mno ? "IS_MNO" : "REGISTERED") + "</customerStatus>";
		});
		Processes.add("web.CheckUserCompletedProcess", r -> {
			User l_User = signedIn(r);
			if (l_User.get("street").isEmpty() || l_User.get("postCode").isEmpty() || l_User.get("place").isEmpty())
			{
				throw code("NEW");
			}
			return "";
		});
		Processes.add("generic.GetKontostandProzess", r -> {
			User l_User = signedIn(r);
			return "<balance>" + String.format("%d,%02d €", l_User.balanceCents / 100, l_User.balanceCents % 100) + "</balance>";
		});
	}

	/** The user of that number, or null. */
	public static synchronized User user(String p_Mobile)
	{
		return users.get(key(p_Mobile));
	}

	/** The PIN that the stand-in last "sent" by SMS to the number, or null. */
	public static synchronized String lastSms(String p_Mobile)
	{
		User l_User = users.get(key(p_Mobile));
		return l_User == null ? null : l_User.lastSms;
	}

	/** Adds a customer with this credential (e.g. one the payment side creates), replacing one of the same number. */
	public static synchronized User addUser(String p_Mobile, String p_Pin, int p_Org, boolean p_Mno)
	{
		User l_User = new User(key(p_Mobile), p_Org, p_Mno);
		l_User.pinHash = sha256(p_Pin);
		users.put(l_User.mobile, l_User);
		return l_User;
	}

	/**
	 * The user whom the request's uid and credential sign in. The credential is the PIN (login, PIN dialogs) or its SHA-256
	 * hex (what the app keeps as session credential).
	 */
	public static synchronized User signedIn(Processes.Envelope p_Request) throws Processes.Failure
	{
		User l_User = users.get(key(p_Request.uid));
		if (l_User == null)
		{
			throw new Processes.Failure("UNKNOWN_USER", "Diese Mobilfunknummer ist nicht registriert.");
		}
		if (!l_User.pinHash.equals(p_Request.pin) && !l_User.pinHash.equals(sha256(p_Request.pin)))
		{
			throw new Processes.Failure("PIN_WRONG", "Die eingegebene PIN ist falsch.");
		}
		return l_User;
	}

	private static String newRegister(Processes.Envelope r) throws Processes.Failure
	{
		String l_Mobile = key(r.text("mobilePhone"));
		if (!l_Mobile.matches("\\+?[0-9]{10,15}"))
		{
			throw new Processes.Failure("INVALID_MOBILE_NUMBER", "Die Mobilfunknummer ist ungültig.");
		}
		String[] l_Org = org(Integer.parseInt(r.text("orgId")));
		if (!"LOGPAY".equals(l_Org[2]))
		{
			throw new Processes.Failure("ERR", "Für diese Region ist keine Registrierung in der App möglich.");
		}
		String l_Question = question(r.text("controlQuestion"));
		if (l_Question == null || r.text("controlAnswer").isEmpty())
		{
			throw new Processes.Failure("ERR", "Bitte wählen Sie eine Kontrollfrage und geben Sie eine Antwort ein.");
		}
		synchronized (AccountProcesses.class)
		{
			if (users.containsKey(l_Mobile))
			{
				throw new Processes.Failure("USER_EXISTS", "Diese Mobilfunknummer ist bereits registriert.");
			}
			User l_User = new User(l_Mobile, Integer.parseInt(l_Org[1]), false);
			l_User.question = l_Question;
			l_User.answer = r.text("controlAnswer");
			copyFields(r.root, l_User);
			users.put(l_Mobile, l_User);
			sendPin(l_User);
		}
		return "<registrationOk>true</registrationOk>";
	}

	private static String retrieveNewPin(Processes.Envelope r) throws Processes.Failure
	{
		synchronized (AccountProcesses.class)
		{
			User l_User = users.get(key(r.text("mob")));
			if (l_User == null)
			{
				throw new Processes.Failure("UNKNOWN_USER", "Diese Mobilfunknummer ist nicht registriert.");
			}
			if (!l_User.question.equals(question(r.text("question"))) || !l_User.answer.equalsIgnoreCase(r.text("answer")))
			{
				throw new Processes.Failure("WRONG_ANSWER", "Kontrollfrage oder Antwort stimmen nicht.");
			}
			sendPin(l_User);
		}
		return "";
	}

	/** Answers with a result code only (RequestPinFragment reads the code, not the error text). */
	private static String requestPin(Processes.Envelope r) throws Processes.Failure
	{
		String l_Mobile = key(r.text("mob"));
		if (!l_Mobile.matches("\\+?[0-9]{10,15}"))
		{
			throw code("INVALID_MOBILE_NUMBER");
		}
		if (!l_Mobile.matches("(\\+49|0049|0)1[5-7][0-9]+"))
		{
			// not a German mobile number: the SMS cannot be delivered
			throw code("SMS_NOT_SEND");
		}
		String[] l_Org = findOrg(Integer.parseInt(r.text("kvp")));
		if (l_Org == null)
		{
			throw code("SYSTEM_ERROR");
		}
		if (!"true".equals(l_Org[3]))
		{
			throw code("UNSUPPORTED_MNO_BILLING_ORGANIZATION");
		}
		synchronized (AccountProcesses.class)
		{
			User l_User = users.get(l_Mobile);
			if (l_User != null && !l_User.mno)
			{
				throw code("USER_REGISTERED_NON_MNO");
			}
			if (l_User == null)
			{
				l_User = new User(l_Mobile, Integer.parseInt(l_Org[1]), true);
				users.put(l_Mobile, l_User);
			}
			if (l_User.sms >= Integer.parseInt(StandInServer.rows("account.txt", "limit").get(0)[2]))
			{
				throw code("SMS_LIMIT");
			}
			sendPin(l_User);
		}
		throw code("PIN_SENT");
	}

	/** An answer whose result code is not OK but that carries no error text. */
	private static Processes.Failure code(String p_Code)
	{
		return new Processes.Failure(p_Code, "");
	}

	private static void sendPin(User p_User)
	{
		String l_Pin = String.format("%04d", random.nextInt(10000));
		p_User.pinHash = sha256(l_Pin);
		p_User.lastSms = l_Pin;
		p_User.sms++;
	}

	private static void copyFields(Element p_Root, User p_User)
	{
		for (Node l_Node = p_Root.getFirstChild(); l_Node != null; l_Node = l_Node.getNextSibling())
		{
			if (l_Node instanceof Element && ((Element) l_Node).getElementsByTagName("*").getLength() > 0)
			{
				copyFields((Element) l_Node, p_User);
			}
			else if (l_Node instanceof Element && FIELDS.contains(l_Node.getNodeName()))
			{
				p_User.data.put(l_Node.getNodeName(), l_Node.getTextContent().trim());
			}
		}
	}

	/** Registration sends the question's id, PIN forgotten sends "BF_" + id; null when there is no such question. */
	private static String question(String p_Key)
	{
		String l_Key = p_Key.startsWith("BF_") ? p_Key.substring(3) : p_Key;
		for (String[] l_Row : StandInServer.rows("account.txt", "question"))
		{
			if (l_Row[1].equals(l_Key))
			{
				return l_Key;
			}
		}
		return null;
	}

	private static String[] findOrg(int p_Id)
	{
		for (String[] l_Row : StandInServer.rows("account.txt", "org"))
		{
			if (Integer.parseInt(l_Row[1]) == p_Id)
			{
				return l_Row;
			}
		}
		return null;
	}

	private static String[] org(int p_Id) throws Processes.Failure
	{
		String[] l_Org = findOrg(p_Id);
		if (l_Org == null)
		{
			throw new Processes.Failure("ERR", "Unbekannte Organisation " + p_Id);
		}
		return l_Org;
	}

	static String key(String p_Mobile)
	{
		return p_Mobile == null ? "" : p_Mobile.replaceAll("[\\s\\-/]", "");
	}

	static String sha256(String p_Text)
	{
		try
		{
			StringBuilder l_Sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest((p_Text == null ? "" : p_Text).getBytes(StandardCharsets.UTF_8)))
			{
				l_Sb.append(String.format("%02x", b & 0xff));
			}
			return l_Sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
