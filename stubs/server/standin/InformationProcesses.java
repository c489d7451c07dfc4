// Stand-in for the ticket shop server's journey information: ext.AuskunftsAnfrageProzess (a trip sent by the journey
// planner) and generic.AuskunftProzess (a trip an information app stored under a reference). Both answer with the kvp, the
// trip and a ticket offer from the kvp's catalogue: the requested ticket if the catalogue has it, else its first; the price
// level from the destination (stubs/data/information.txt).
package standin;

import org.w3c.dom.Element;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InformationProcesses
{
	private InformationProcesses()
	{
	}

	public static void register(StandInServer p_Server)
	{
		Processes.add("ext.AuskunftsAnfrageProzess", r -> {
			Element l_Auskunft = (Element) r.root.getElementsByTagName("auskunft").item(0);
			Element l_Trip = l_Auskunft == null ? null : (Element) l_Auskunft.getElementsByTagName("trip").item(0);
			if (l_Trip == null)
			{
				throw new Processes.Failure("ERR", "Die Anfrage enthält keine Verbindung");
			}
			Element l_Ticket = (Element) l_Auskunft.getElementsByTagName("ticket").item(0);
			int l_Kvp = l_Auskunft.hasAttribute("kvp") ? Integer.parseInt(l_Auskunft.getAttribute("kvp")) : r.kvp;
			return answer(l_Kvp, l_Trip.getAttribute("origin"), l_Trip.getAttribute("destination"), l_Trip.getAttribute("departure"),
					l_Trip.getAttribute("lines"), l_Ticket == null ? "" : l_Ticket.getAttribute("name"));
		});
		Processes.add("generic.AuskunftProzess", r -> {
			for (String[] l_Row : StandInServer.rows("information.txt", "ref"))
			{
				if (l_Row[1].equals(r.text("ref")))
				{
					return answer(Integer.parseInt(l_Row[2]), l_Row[3], l_Row[4], l_Row[5], l_Row[6], l_Row[7]);
				}
			}
			throw new Processes.Failure("ERR", "Zur Referenz " + r.text("ref") + " liegt keine Auskunft vor");
		});
	}

	private static String answer(int p_Kvp, String p_Origin, String p_Destination, String p_Departure, String p_Lines, String p_Ticket)
			throws Processes.Failure
	{
		String l_Catalogue = ShopProcesses.catalogue(p_Kvp);
		Matcher l_Tickets = Pattern.compile("<ticket id=\"\\d+\" title=\"([^\"]*)\"[^>]* options=\"(\\d+),").matcher(l_Catalogue);
		String l_Title = null;
		String l_Product = null;
		while (l_Tickets.find() && !p_Ticket.equals(l_Title))
		{
			if (l_Title == null || p_Ticket.equals(l_Tickets.group(1)))
			{
				l_Title = l_Tickets.group(1);
				l_Product = l_Tickets.group(2);
			}
		}
		String l_Level = "0";
		for (String[] l_Row : StandInServer.rows("information.txt", "zone"))
		{
			if (Integer.parseInt(l_Row[1]) == p_Kvp && p_Destination.contains(l_Row[2]))
			{
				l_Level = l_Row[3];
			}
		}
		Matcher l_Area = Pattern.compile("<options tag=\"2\">.*?<value id=\"" + l_Level + "\" title=\"([^\"]*)\"").matcher(l_Catalogue);
		String l_Offer = l_Title + (l_Area.find() ? ", " + l_Area.group(1) : "");
		return "<kvp>" + p_Kvp + "</kvp><trip origin=\"" + Processes.Xml.escape(p_Origin) + "\" destination=\""
				+ Processes.Xml.escape(p_Destination) + "\" departure=\"" + Processes.Xml.escape(p_Departure) + "\" lines=\""
				+ Processes.Xml.escape(p_Lines) + "\"/><offer title=\"" + Processes.Xml.escape(l_Offer) + "\" params=\"2,1,3\" options=\""
				+ l_Product + ",0," + l_Level + ",0,-1,-1\"/>";
	}
}
