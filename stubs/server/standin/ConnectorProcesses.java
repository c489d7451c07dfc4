// Stand-in for the ticket shop server's processes behind the connector functions without a screen: ticket confirmation
// (generic.TicketBestaetigungProzess, function 11), favourites synchronisation (generic.SyncFavoritenProzess, 60 and 50:
// the user's favourites are kept in memory and merged with those sent) and the ride request (ext.FahrtantragProzess, 70).
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ConnectorProcesses
{
	/** ids of the confirmed tickets */
	public static final Set<String> confirmed = new LinkedHashSet<String>();
	private static final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	public static int rides;

	private ConnectorProcesses()
	{
	}

	public static void register(StandInServer p_Server)
	{
		Processes.add("generic.TicketBestaetigungProzess", r -> {
			String l_Id = r.root.getTextContent().trim();
			if (l_Id.isEmpty())
			{
				throw new Processes.Failure("ERR", "Kein Ticket angegeben");
			}
			synchronized (confirmed)
			{
				confirmed.add(l_Id);
			}
			return "<confirmed>" + Processes.Xml.escape(l_Id) + "</confirmed>";
		});
		Processes.add("generic.SyncFavoritenProzess", r -> {
			if (r.uid.isEmpty())
			{
				throw new Processes.Failure("ERR", "Kein Nutzer angemeldet");
			}
			synchronized (favourites)
			{
				Set<String> l_Kept = favourites.computeIfAbsent(r.uid, k -> new LinkedHashSet<String>());
				NodeList l_Sent = r.root.getElementsByTagName("favorit");
				for (int i = 0; i < l_Sent.getLength(); i++)
				{
					Element l_Fav = (Element) l_Sent.item(i);
					l_Kept.add(l_Fav.getAttribute("kvp") + ";" + l_Fav.getTextContent().trim());
				}
				return "<favoriten>" + Processes.Xml.escape(String.join("\n", l_Kept)) + "</favoriten>";
			}
		});
		Processes.add("ext.FahrtantragProzess", r -> {
			Element l_Trip = (Element) r.root.getElementsByTagName("trip").item(0);
			if (l_Trip == null || l_Trip.getAttribute("origin").isEmpty() || l_Trip.getAttribute("departure").isEmpty())
			{
				throw new Processes.Failure("ERR", "Der Fahrtantrag braucht Start und Abfahrtszeit");
			}
			synchronized (ConnectorProcesses.class)
			{
				return "<fahrtantrag id=\"F-" + (++rides) + "\" departure=\"" + Processes.Xml.escape(l_Trip.getAttribute("departure")) + "\"/>";
			}
		});
	}
}
