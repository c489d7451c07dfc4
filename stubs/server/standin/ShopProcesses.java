// Stand-in for the ticket shop server's start processes: organisation list (all, by text, nearest to a location), tariff
// version, the download chain (tariff catalogue, style info, template, logo, file list, template version), ticket store
// sync and news. Organisations: stubs/data/shop-organisations.txt; catalogues: shop-tarif-<kvp>.xml; news: shop-news.txt.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ShopProcesses
{
	private static StandInServer server;
	/** Tickets the shop keeps per user id (XML of each ticket), returned by the ticket store sync; other areas add to it. */
	private static final Map<String, List<String>> tickets = new LinkedHashMap<String, List<String>>();

	private ShopProcesses()
	{
	}

	public static void register(StandInServer p_Server)
	{
		server = p_Server;
		Processes.add("generic.ListOrganisationProzess", ShopProcesses::listOrganisations);
		Processes.add("generic.TarifVersionProzess", r -> {
			int l_Kvp = kvpOf(first(r), r);
			return "<version kvpId=\"" + l_Kvp + "\">" + Processes.Xml.escape(attr(catalogue(l_Kvp), "version")) + "</version>";
		});
		Processes.add("generic.DownloadProzess", ShopProcesses::download);
		Processes.add("generic.SyncTicketStoreProzess", r -> {
			StringBuilder l_Sb = new StringBuilder("<tickets>");
			synchronized (tickets)
			{
				for (String l_Ticket : tickets.getOrDefault(r.uid, new ArrayList<String>()))
				{
					l_Sb.append(l_Ticket);
				}
			}
			return l_Sb.append("</tickets>").toString();
		});
		Processes.add("web.ManageNewsProcess", r -> {
			if (r.root.getTextContent().trim().isEmpty())
			{
				throw new Processes.Failure("ERR", "Keine Mobilnummer angegeben");
			}
			StringBuilder l_Sb = new StringBuilder("<news>");
			StringBuilder l_Text = new StringBuilder();
			for (String[] l_News : rows("shop-news.txt"))
			{
				if (Integer.parseInt(l_News[0]) == r.kvp)
				{
					l_Sb.append("<item date=\"").append(l_News[1]).append("\">").append(Processes.Xml.escape(l_News[2])).append("</item>");
					l_Text.append(l_News[1]).append(": ").append(l_News[2]).append('\n');
				}
			}
			Processes.setMessage(l_Text.toString().trim()); // the app shows the news as the answer's notice
			return l_Sb.append("</news>").toString();
		});
	}

	/** Adds a ticket (its XML) to the user's ticket store. */
	public static void addTicket(String p_Uid, String p_TicketXml)
	{
		synchronized (tickets)
		{
			tickets.computeIfAbsent(p_Uid, k -> new ArrayList<String>()).add(p_TicketXml);
		}
	}

	/** The organisations of the data file: id;name;info;subregions;latitude;longitude;inactive;style */
	public static List<String[]> organisations()
	{
		return rows("shop-organisations.txt");
	}

	/** The tariff catalogue of an organisation, with the stand-in's address filled in. */
	public static String catalogue(int p_Kvp) throws Processes.Failure
	{
		try
		{
			return StandInServer.data("shop-tarif-" + p_Kvp + ".xml").replace("{base}", server.url("")).trim();
		}
		catch (IllegalArgumentException e)
		{
			throw new Processes.Failure("ERR", "Für die Organisation " + p_Kvp + " gibt es keinen Tarif");
		}
	}

	private static String listOrganisations(Processes.Envelope p_Request)
	{
		String l_Search = p_Request.text("search");
		if ("inf".equals(p_Request.mode) && p_Request.root.getElementsByTagName("*").getLength() == 0)
		{
			l_Search = p_Request.root.getTextContent().trim();
		}
		List<String[]> l_Found = new ArrayList<String[]>();
		String[] l_Nearest = null;
		double l_Best = Double.MAX_VALUE;
		boolean l_Gps = p_Request.text("latitude").length() > 0;
		for (String[] l_Org : organisations())
		{
			if (l_Gps)
			{
				double l_Lat = Double.parseDouble(p_Request.text("latitude")) - Double.parseDouble(l_Org[4]);
				double l_Lon = Double.parseDouble(p_Request.text("longitude")) - Double.parseDouble(l_Org[5]);
				if (!Boolean.parseBoolean(l_Org[6]) && l_Lat * l_Lat + l_Lon * l_Lon < l_Best)
				{
					l_Best = l_Lat * l_Lat + l_Lon * l_Lon;
					l_Nearest = l_Org;
				}
			}
			else if (l_Search.isEmpty() || (l_Org[1] + ";" + l_Org[2] + ";" + l_Org[3]).toLowerCase().contains(l_Search.toLowerCase()))
			{
				l_Found.add(l_Org);
			}
		}
		if (l_Nearest != null)
		{
			l_Found.add(l_Nearest);
		}
		StringBuilder l_Sb = new StringBuilder("<organisations>");
		for (String[] l_Org : l_Found)
		{
			l_Sb.append("<organisation id=\"").append(l_Org[0]).append("\" name=\"").append(Processes.Xml.escape(l_Org[1]))
					.append("\" info=\"").append(Processes.Xml.escape(l_Org[2])).append("\" url=\"").append(server.url("/htd/register.flow"))
					.append("\" overrideUrl=\"\" inactive=\"").append(l_Org[6]).append("\" subregions=\"")
					.append(Processes.Xml.escape(l_Org[3])).append("\"/>");
		}
		return l_Sb.append("</organisations>").toString();
	}

	private static String download(Processes.Envelope p_Request) throws Exception
	{
		Element l_Item = first(p_Request);
		if (l_Item == null)
		{
			throw new Processes.Failure("ERR", "Kein Download angegeben");
		}
		int l_Kvp = kvpOf(l_Item, p_Request);
		String l_Kind = l_Item.getTagName();
		String l_Head = " kvpId=\"" + l_Kvp + "\"";
		String[] l_Org = organisation(l_Kvp);
		switch (l_Kind)
		{
			case "downloadTarife":
				String l_Catalogue = catalogue(l_Kvp);
				return "<tarifData" + l_Head + " version=\"" + attr(l_Catalogue, "version") + "\"><![CDATA[" + l_Catalogue + "]]></tarifData>";
			case "downloadStyleInfo":
				return "<styleInfo" + l_Head + ">" + Processes.Xml.escape(l_Org[7].replace(',', '\n')) + "</styleInfo>";
			case "downloadTemplate":
			case "downloadLogo":
				String l_Tag = l_Kind.substring(8).toLowerCase();
				int l_Width = Integer.parseInt(l_Item.getAttribute("width"));
				int l_Height = Integer.parseInt(l_Item.getAttribute("height"));
				return "<" + l_Tag + l_Head + " width=\"" + l_Width + "\" height=\"" + l_Height + "\">"
						+ image(l_Width, l_Height, l_Org[7], "logo".equals(l_Tag)) + "</" + l_Tag + ">";
			case "downloadFileList":
				StringBuilder l_Sb = new StringBuilder("<fileList" + l_Head + ">");
				Matcher l_Urls = Pattern.compile("url=\"([^\"]+)\"").matcher(catalogue(l_Kvp));
				List<String> l_Seen = new ArrayList<String>();
				while (l_Urls.find())
				{
					if (!l_Seen.contains(l_Urls.group(1)))
					{
						l_Seen.add(l_Urls.group(1));
						l_Sb.append("<file type=\"html\">").append(l_Urls.group(1)).append("</file>");
					}
				}
				return l_Sb.append("</fileList>").toString();
			case "downloadVersionTemplate":
				return "<templateVersion>" + attr(catalogue(l_Kvp), "version") + "-" + l_Org[7].hashCode() + "</templateVersion>";
			default:
				throw new Processes.Failure("ERR", "Unbekannter Download " + l_Kind);
		}
	}

	/** A PNG in the organisation's main colour (logo: with a light band), base64 */
	private static String image(int p_Width, int p_Height, String p_Style, boolean p_Logo) throws Exception
	{
		Matcher l_Color = Pattern.compile("mainColor=#([0-9A-Fa-f]{6})").matcher(p_Style);
		Color l_Main = l_Color.find() ? new Color(Integer.parseInt(l_Color.group(1), 16)) : Color.GRAY;
		BufferedImage l_Image = new BufferedImage(Math.max(1, p_Width), Math.max(1, p_Height), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < l_Image.getHeight(); y++)
		{
			for (int x = 0; x < l_Image.getWidth(); x++)
			{
				boolean l_Band = p_Logo && y > l_Image.getHeight() / 3 && y < 2 * l_Image.getHeight() / 3;
				l_Image.setRGB(x, y, l_Band ? 0xFFFFFFFF : l_Main.getRGB());
			}
		}
		ByteArrayOutputStream l_Out = new ByteArrayOutputStream();
		ImageIO.write(l_Image, "png", l_Out);
		return Base64.getEncoder().encodeToString(l_Out.toByteArray());
	}

	private static String[] organisation(int p_Kvp) throws Processes.Failure
	{
		for (String[] l_Org : organisations())
		{
			if (Integer.parseInt(l_Org[0]) == p_Kvp)
			{
				return l_Org;
			}
		}
		throw new Processes.Failure("ERR", "Unbekannte Organisation " + p_Kvp);
	}

	/** The first content element of the request, or null */
	private static Element first(Processes.Envelope p_Request)
	{
		NodeList l_Children = p_Request.root.getChildNodes();
		for (int i = 0; i < l_Children.getLength(); i++)
		{
			if (l_Children.item(i) instanceof Element)
			{
				return (Element) l_Children.item(i);
			}
		}
		return null;
	}

	private static int kvpOf(Element p_Item, Processes.Envelope p_Request)
	{
		return p_Item != null && p_Item.hasAttribute("kvpId") ? Integer.parseInt(p_Item.getAttribute("kvpId")) : p_Request.kvp;
	}

	private static String attr(String p_Xml, String p_Name)
	{
		Matcher l_M = Pattern.compile(" " + p_Name + "=\"([^\"]*)\"").matcher(p_Xml);
		return l_M.find() ? l_M.group(1) : "";
	}

	private static List<String[]> rows(String p_File)
	{
		List<String[]> l_Rows = new ArrayList<String[]>();
		for (String l_Line : StandInServer.data(p_File).split("\n"))
		{
			if (!l_Line.trim().isEmpty() && !l_Line.startsWith("#"))
			{
				l_Rows.add(l_Line.trim().split(";", -1));
			}
		}
		return l_Rows;
	}
}
