// Stand-in for the ticket shop server's purchase side: the price request (generic.PreisAuskunftProzess: price, filter
// menu, valid-from, multi-ride fields) and the purchase (generic.TicketErwerbsProzess, logpay.LogpayTicketPurchaseProcess).
// Prices, menus and rides: stubs/data/purchase.txt; titles from the catalogue shop-tarif-<kvp>.xml.
// Billing: a purchase answers "not paid" unless a test's own call set StandInServer.setPaid(true); a paid answer carries
// the tickets (TicketResponseParser's format), which also go to the user's ticket store (ShopProcesses.addTicket).
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchaseProcesses
{
	private static final AtomicInteger number = new AtomicInteger(1000);

	private PurchaseProcesses()
	{
	}

	public static void register(StandInServer p_Server)
	{
		Processes.add("generic.PreisAuskunftProzess", PurchaseProcesses::price);
		Processes.add("generic.TicketErwerbsProzess", r -> {
			AccountProcesses.signedIn(r);
			if (!StandInServer.isPaid())
			{
				throw new Processes.Failure("NOT_PAID", "Die Zahlung wurde nicht ausgeführt.");
			}
			return tickets(r);
		});
		Processes.add("logpay.LogpayTicketPurchaseProcess", r -> {
			PaymentProcesses.pay(r);
			return tickets(r);
		});
	}

	/** The selection of a request: [0] ticket id, [1..6] options of kinds 0..5, [7..11] filters 0..4 (-1 = none). */
	private static int[] selection(Processes.Envelope p_Request)
	{
		int[] l_Sel = new int[12];
		java.util.Arrays.fill(l_Sel, -1);
		l_Sel[0] = Integer.parseInt(p_Request.text("ticketId").isEmpty() ? "-1" : p_Request.text("ticketId"));
		for (String[] l_Kind : new String[][] { { "option", "tag", "1" }, { "filter", "idx", "7" } })
		{
			NodeList l_List = p_Request.root.getElementsByTagName(l_Kind[0]);
			for (int i = 0; i < l_List.getLength(); i++)
			{
				Element l_E = (Element) l_List.item(i);
				l_Sel[Integer.parseInt(l_Kind[2]) + Integer.parseInt(l_E.getAttribute(l_Kind[1]))] = Integer.parseInt(l_E.getTextContent().trim());
			}
		}
		return l_Sel;
	}

	private static List<String[]> rows(String p_Kind, int p_Kvp)
	{
		List<String[]> l_Rows = new ArrayList<String[]>();
		for (String l_Line : StandInServer.data("purchase.txt").split("\n"))
		{
			String[] l_Row = l_Line.trim().split(";", -1);
			if (l_Row[0].equals(p_Kind) && l_Row.length > 1 && l_Row[1].equals(String.valueOf(p_Kvp)))
			{
				l_Rows.add(l_Row);
			}
		}
		return l_Rows;
	}

	/** The price row of the selection (no area chosen: the ticket's first row), or null when the ticket is not sold. */
	private static String[] priceRow(int p_Kvp, int[] p_Sel)
	{
		for (String[] l_Row : rows("price", p_Kvp))
		{
			if (l_Row[2].equals(String.valueOf(p_Sel[0])) && (l_Row[3].equals("*") || p_Sel[3] == -1 || l_Row[3].equals(String.valueOf(p_Sel[3]))))
			{
				return l_Row;
			}
		}
		return null;
	}

	/** The menu the selection must answer first, or null. */
	private static String[] menu(int p_Kvp, int[] p_Sel)
	{
		for (String[] l_Row : rows("menu", p_Kvp))
		{
			boolean l_Ticket = l_Row[2].equals("*") || l_Row[2].equals(String.valueOf(p_Sel[0]));
			String[] l_When = l_Row[3].split("=");
			boolean l_Asked = l_Row[3].equals("-") || p_Sel[1 + Integer.parseInt(l_When[0])] == Integer.parseInt(l_When[1]);
			if (l_Ticket && l_Asked && p_Sel[7 + Integer.parseInt(l_Row[4])] == -1)
			{
				return l_Row;
			}
		}
		return null;
	}

	private static int cents(String[] p_Row, int[] p_Sel)
	{
		int l_Cents = Integer.parseInt(p_Row[4]);
		return p_Sel[4] == 1 ? l_Cents / 2 : l_Cents;
	}

	private static String money(int p_Cents)
	{
		return String.format("%d,%02d", p_Cents / 100, p_Cents % 100);
	}

	/** Start of validity: now, or today + the days of the time filter. */
	private static Calendar validFrom(int[] p_Sel)
	{
		Calendar l_Cal = Calendar.getInstance();
		if (p_Sel[9] > 0)
		{
			l_Cal.add(Calendar.DAY_OF_MONTH, p_Sel[9]);
			l_Cal.set(Calendar.HOUR_OF_DAY, 0);
			l_Cal.set(Calendar.MINUTE, 0);
			l_Cal.set(Calendar.SECOND, 0);
		}
		return l_Cal;
	}

	private static String price(Processes.Envelope r) throws Exception
	{
		int[] l_Sel = selection(r);
		String[] l_Menu = menu(r.kvp, l_Sel);
		if (l_Menu != null)
		{
			return "<preis available=\"true\"><menu title=\"" + Processes.Xml.escape(l_Menu[6]) + "\" information=\""
					+ Processes.Xml.escape(l_Menu[7]) + "\" mask=\"" + l_Menu[5] + "\" paramIndex=\"" + l_Menu[4] + "\"/></preis>";
		}
		String[] l_Row = priceRow(r.kvp, l_Sel);
		if (l_Row == null)
		{
			return "<preis available=\"false\"/>";
		}
		String l_Price = money(cents(l_Row, l_Sel));
		List<String[]> l_Fee = rows("fee", r.kvp);
		StringBuilder l_Sb = new StringBuilder("<preis available=\"true\" validFrom=\"");
		l_Sb.append(l_Sel[9] > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(validFrom(l_Sel).getTime()) : "");
		l_Sb.append("\" tariffHint=\"").append(Processes.Xml.escape(optionTitle(r.kvp, 2, l_Sel[3]))).append("\" price=\"").append(l_Price);
		l_Sb.append("\" currency=\"EUR\" serviceFee=\"").append(l_Fee.isEmpty() ? "" : l_Fee.get(0)[2]).append("\">");
		for (String[] l_Rides : rows("rides", r.kvp))
		{
			if (l_Rides[2].equals(String.valueOf(l_Sel[0])))
			{
				l_Sb.append("<field key=\"21\">").append(l_Rides[3]).append("</field><field key=\"22\">").append(l_Rides[3]).append("</field>");
			}
		}
		return l_Sb.append("</preis>").toString();
	}

	/** The bought tickets (one per purchase), also kept in the user's ticket store. */
	private static String tickets(Processes.Envelope r) throws Exception
	{
		int[] l_Sel = selection(r);
		String[] l_Row = priceRow(r.kvp, l_Sel);
		if (l_Row == null || menu(r.kvp, l_Sel) != null)
		{
			throw new Processes.Failure("ERR", "Dieses Ticket kann so nicht gekauft werden.");
		}
		SimpleDateFormat l_Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
		Calendar l_From = validFrom(l_Sel);
		String l_Valid = l_Format.format(l_From.getTime());
		l_From.add(Calendar.MINUTE, Integer.parseInt(l_Row[5]));
		String l_Title = ticketTitle(r.kvp, l_Sel[0]);
		String l_Area = optionTitle(r.kvp, 2, l_Sel[3]);
		StringBuilder l_Sb = new StringBuilder("<ticket id=\"T" + r.kvp + "-" + number.incrementAndGet() + "\" kvp=\"" + r.kvp);
		l_Sb.append("\" title=\"").append(Processes.Xml.escape(l_Title)).append("\" validFrom=\"").append(l_Valid);
		l_Sb.append("\" validTo=\"").append(l_Format.format(l_From.getTime())).append("\" price=\"").append(money(cents(l_Row, l_Sel)));
		l_Sb.append(" EUR\"><text>").append(Processes.Xml.escape(l_Title + "\n" + l_Area + "\n" + optionTitle(r.kvp, 3, l_Sel[4]))).append("</text>");
		for (String[] l_Rides : rows("rides", r.kvp))
		{
			if (l_Rides[2].equals(String.valueOf(l_Sel[0])))
			{
				l_Sb.append("<item attributes=\"x#01=").append(Processes.Xml.escape(l_Title)).append("#02=").append(Processes.Xml.escape(l_Area));
				l_Sb.append("\" total=\"").append(l_Rides[3]).append("\" used=\"0\"/>");
			}
		}
		String l_Ticket = l_Sb.append("</ticket>").toString();
		ShopProcesses.addTicket(r.uid, l_Ticket);
		return "<tickets>" + l_Ticket + "</tickets>";
	}

	private static Element catalogue(int p_Kvp) throws Exception
	{
		return Processes.Xml.parse(ShopProcesses.catalogue(p_Kvp));
	}

	private static String ticketTitle(int p_Kvp, int p_Id) throws Exception
	{
		NodeList l_List = catalogue(p_Kvp).getElementsByTagName("ticket");
		for (int i = 0; i < l_List.getLength(); i++)
		{
			if (((Element) l_List.item(i)).getAttribute("id").equals(String.valueOf(p_Id)))
			{
				return ((Element) l_List.item(i)).getAttribute("title");
			}
		}
		return "";
	}

	private static String optionTitle(int p_Kvp, int p_Kind, int p_Value) throws Exception
	{
		NodeList l_List = catalogue(p_Kvp).getElementsByTagName("options");
		for (int i = 0; i < l_List.getLength(); i++)
		{
			Element l_Options = (Element) l_List.item(i);
			NodeList l_Values = l_Options.getElementsByTagName("value");
			for (int k = 0; k < l_Values.getLength() && l_Options.getAttribute("tag").equals(String.valueOf(p_Kind)); k++)
			{
				if (((Element) l_Values.item(k)).getAttribute("id").equals(String.valueOf(p_Value)))
				{
					return ((Element) l_Values.item(k)).getAttribute("title");
				}
			}
		}
		return "";
	}
}
