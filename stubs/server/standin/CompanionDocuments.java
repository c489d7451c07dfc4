// Stand-in for the companion's plain documents at the hosts that DSW21AppConfig names: the remote config document
// (RemoteConfig, path /37521.cbin) with the network plans, the plans themselves and the online help page
// (HelpForm_OnlineHelpURL, path /32407.html). Built from stubs/data/companion-documents.txt.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class CompanionDocuments implements StandInServer.Handler
{
	public static void register(StandInServer p_Server)
	{
		CompanionDocuments l_Documents = new CompanionDocuments();
		p_Server.route("/37521.cbin", l_Documents);
		p_Server.route("/netzplaene/", l_Documents);
		p_Server.route("/32407.html", l_Documents);
	}

	/** The lines of the data file with that kind, split at | (the kind left out). */
	private static List<String[]> entries(String p_Kind)
	{
		List<String[]> l_Entries = new ArrayList<String[]>();
		for (String l_Line : StandInServer.data("companion-documents.txt").split("\n"))
		{
			if (l_Line.startsWith(p_Kind + "|"))
			{
				l_Entries.add(l_Line.substring(p_Kind.length() + 1).trim().split("\\|"));
			}
		}
		return l_Entries;
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request p_Request)
	{
		StringBuilder l_Out = new StringBuilder();
		if (p_Request.path.equals("/37521.cbin"))
		{
			// the plans' addresses on the host the app asked
			l_Out.append("<remoteConfig><networkPlans>");
			for (String[] l_Plan : entries("plan"))
			{
				l_Out.append("<networkPlan name=\"").append(Processes.Xml.escape(l_Plan[0])).append("\" url=\"http://")
						.append(Processes.Xml.escape(p_Request.headers.get("Host"))).append(Processes.Xml.escape(l_Plan[1])).append("\"/>");
			}
			return StandInServer.Response.xml(l_Out.append("</networkPlans></remoteConfig>").toString());
		}
		if (p_Request.path.equals("/32407.html"))
		{
			for (String[] l_Paragraph : entries("help"))
			{
				l_Out.append("<p>").append(Processes.Xml.escape(l_Paragraph[0])).append("</p>");
			}
			return StandInServer.Response.html("<html><body><h1>Hilfe</h1>" + l_Out + "</body></html>");
		}
		for (String[] l_Plan : entries("plan"))
		{
			if (l_Plan[1].equals(p_Request.path))
			{
				return StandInServer.Response.html("<html><body><h1>" + Processes.Xml.escape(l_Plan[0]) + "</h1></body></html>");
			}
		}
		return StandInServer.Response.text(404, "text/plain", "no document " + p_Request.path);
	}
}
