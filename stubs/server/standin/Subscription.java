// Stand-in for the subscription side: the shop processes web.FetchSubscriptionTextsProcess (form texts, tariff terms URL) and
// web.FetchSubscriptionProcess (the user's subscription state, or a bearer token and the registration URL), and the
// subscription endpoint (JSON POST of abo.RegisterUserTask) under /abo/, the tariff terms page and the chip card picture.
// Regions and known cards: stubs/data/subscription.properties; the login: AccountProcesses.
package standin;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class Subscription
{
	private static final Properties data = new Properties();
	/** bearer token -> uid it was handed to */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	/** uid -> state of the registered subscription ("success" = active, "in_work") */
	private static final Map<String, String> states = new HashMap<String, String>();
	/** chip card -> uid that registered it */
	private static final Map<String, String> cards = new HashMap<String, String>();

	public static void register(final StandInServer p_Server) throws IOException
	{
		data.load(new StringReader(StandInServer.data("subscription.properties")));
		Processes.add("web.FetchSubscriptionTextsProcess", new Processes.Process()
		{
			@Override
			public String answer(Processes.Envelope p_Request) throws Exception
			{
				String l_Region = region(p_Request);
				return "<url>" + Processes.Xml.escape(p_Server.url("/abo/tarif?kvp=" + p_Request.kvp)) + "</url><introText>"
						+ Processes.Xml.escape(data.getProperty(l_Region + "intro")) + "</introText><infoText>"
						+ Processes.Xml.escape(data.getProperty(l_Region + "info")) + "</infoText>";
			}
		});
		Processes.add("web.FetchSubscriptionProcess", new Processes.Process()
		{
			@Override
			public String answer(Processes.Envelope p_Request) throws Exception
			{
				region(p_Request);
				String l_Uid = AccountProcesses.signedIn(p_Request).mobile;
				synchronized (Subscription.class)
				{
					String l_State = states.get(l_Uid);
					if (l_State != null)
					{
						return "<text>" + ("success".equals(l_State) ? "Ihr Abo ist aktiv." : "Ihr Abo ist in Bearbeitung.") + "</text>";
					}
					String l_Token = UUID.randomUUID().toString();
					tokens.put(l_Token, l_Uid);
					return "<text>Sie haben noch kein Abo aktiviert.</text><token>" + l_Token + "</token><url>"
							+ Processes.Xml.escape(p_Server.url("/abo/registrierung")) + "</url>";
				}
			}
		});
		// the chip card picture that the tariff catalogues name (text REFTYPE_CHIP_CARD_IMAGE)
		p_Server.route("/htd/chipkarte.png", r -> {
			BufferedImage l_Card = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
			Graphics2D l_G = l_Card.createGraphics();
			l_G.setColor(new Color(0x2E7D32));
			l_G.fillRect(0, 0, 320, 200);
			l_G.setColor(new Color(0xFFD54F));
			l_G.fillRoundRect(30, 60, 60, 45, 10, 10);
			l_G.dispose();
			ByteArrayOutputStream l_Out = new ByteArrayOutputStream();
			ImageIO.write(l_Card, "png", l_Out);
			return new StandInServer.Response(200, "image/png", l_Out.toByteArray());
		});
		p_Server.route("/abo/", new StandInServer.Handler()
		{
			@Override
			public StandInServer.Response handle(StandInServer.Request p_Request) throws Exception
			{
				if (p_Request.path.equals("/abo/tarif"))
				{
					return StandInServer.Response.html("<html><body><p>" + Processes.Xml.escape(data.getProperty("region." + p_Request.query.get("kvp") + ".terms", ""))
							+ "</p></body></html>");
				}
				return registration(p_Request);
			}
		});
	}

	/** The data key prefix of the request's region; a region without subscriptions is refused. */
	private static String region(Processes.Envelope p_Request) throws Processes.Failure
	{
		String l_Prefix = "region." + p_Request.kvp + ".";
		if (data.getProperty(l_Prefix + "intro") == null)
		{
			throw new Processes.Failure("NO_ABO", "In dieser Region werden keine Abos angeboten.");
		}
		return l_Prefix;
	}

	private static StandInServer.Response registration(StandInServer.Request p_Request) throws Exception
	{
		String l_Auth = p_Request.headers.get("Authorization");
		String l_Uid;
		synchronized (Subscription.class)
		{
			l_Uid = l_Auth == null || !l_Auth.startsWith("Bearer ") ? null : tokens.get(l_Auth.substring(7));
		}
		if (!"POST".equals(p_Request.method) || l_Uid == null)
		{
			return error(401, "invalid_token", "Die Sitzung ist abgelaufen. Bitte \u00f6ffnen Sie die Aboverwaltung erneut.");
		}
		JSONObject l_Body = new JSONObject(p_Request.body);
		String l_Card = l_Body.optString("chipCardNumber");
		String l_Birthday = l_Body.optString("birthday");
		if (!l_Card.matches("[0-9]{16}"))
		{
			return error(400, "invalid_card", "Die Chipkartennummer muss 16 Ziffern haben.");
		}
		if (!ibanValid(l_Body.optString("iban")))
		{
			return error(400, "invalid_iban", "Die IBAN ist ung\u00fcltig.");
		}
		Date l_Date;
		try
		{
			SimpleDateFormat l_Format = new SimpleDateFormat("yyyy-MM-dd");
			l_Format.setLenient(false);
			l_Date = l_Format.parse(l_Birthday);
		}
		catch (ParseException e)
		{
			l_Date = null;
		}
		if (l_Date == null || l_Date.after(new Date()))
		{
			return error(400, "invalid_birthday", "Das Geburtsdatum ist ung\u00fcltig.");
		}
		String l_OnFile = data.getProperty("card." + l_Card);
		if (l_OnFile != null && !l_OnFile.equals(l_Birthday))
		{
			return error(400, "birthday_mismatch", "Das Geburtsdatum passt nicht zum Abo dieser Chipkarte.");
		}
		String l_State = l_OnFile != null ? "success" : "in_work";
		synchronized (Subscription.class)
		{
			String l_Owner = cards.get(l_Card);
			if (l_Owner != null && !l_Owner.equals(l_Uid))
			{
				return error(409, "card_taken", "Diese Chipkarte ist bereits einem anderen Konto zugeordnet.");
			}
			cards.put(l_Card, l_Uid);
			states.put(l_Uid, l_State);
		}
		return StandInServer.Response.text(200, "application/json", new JSONObject().put("status", l_State)
				.put("message", l_OnFile != null ? "Ihr Abo ist freigeschaltet." : "Ihre Anmeldung ist eingegangen und wird gepr\u00fcft.").toString());
	}

	/** ISO 13616: 15 to 34 letters and digits, country letters first, check digits so that the number mod 97 is 1. */
	private static boolean ibanValid(String p_Iban)
	{
		String l_Iban = p_Iban.replace(" ", "").toUpperCase();
		if (!l_Iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))
		{
			return false;
		}
		StringBuilder l_Digits = new StringBuilder();
		for (char c : (l_Iban.substring(4) + l_Iban.substring(0, 4)).toCharArray())
		{
			l_Digits.append(Character.digit(c, 36));
		}
		return new BigInteger(l_Digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}

	private static StandInServer.Response error(int p_Status, String p_Error, String p_Description) throws Exception
	{
		return StandInServer.Response.text(p_Status, "application/json", new JSONObject().put("error", p_Error).put("error_description", p_Description).toString());
	}
}
