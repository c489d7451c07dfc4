// Stand-in for the ticket shop's process server (part of StandInServer): reads the request envelope that
// util.RequestHelper.buildEnvelope writes, hands it to the process registered under its name and wraps the answer
// in the response envelope that util.ErrorStore reads. The areas register their processes in their own classes.
// A GET of an .html page under /htd/ (a page the app links to) is answered with a plain page.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Processes implements StandInServer.Handler
{
	/** The request envelope: {@code <htdRequest process mode uid pin kvp lang>CONTENT</htdRequest>}. */
	public static final class Envelope
	{
		public final String process;
		public final String mode;
		public final String uid;
		public final String pin;
		public final int kvp;
		/** the htdRequest element; its children are the content */
		public final Element root;

		Envelope(Element p_Root)
		{
			root = p_Root;
			process = p_Root.getAttribute("process");
			mode = p_Root.getAttribute("mode");
			uid = p_Root.getAttribute("uid");
			pin = p_Root.getAttribute("pin");
			int l_Kvp;
			try
			{
				l_Kvp = Integer.parseInt(p_Root.getAttribute("kvp"));
			}
			catch (NumberFormatException e)
			{
				l_Kvp = 0;
			}
			kvp = l_Kvp;
		}

		/** Text of the first content element of that name, or "" */
		public String text(String p_Tag)
		{
			return Xml.text(root, p_Tag);
		}
	}

	/** One process: returns the payload of a good answer, or throws Failure for an error answer. */
	public interface Process
	{
		String answer(Envelope p_Request) throws Exception;
	}

	/** An error answer: its result code and its message for the user. */
	public static final class Failure extends Exception
	{
		final String resultCode;

		public Failure(String p_ResultCode, String p_Message)
		{
			super(p_Message);
			resultCode = p_ResultCode;
		}
	}

	private static final Map<String, Process> processes = new HashMap<String, Process>();
	/** the notice of the answer being built (attribute message, util.ErrorStore.getLastMessage) */
	private static final ThreadLocal<String> message = new ThreadLocal<String>();

	/** Gives the answer of the running process a notice for the user (e.g. the news). */
	public static void setMessage(String p_Message)
	{
		message.set(p_Message);
	}

	public static synchronized void add(String p_Name, Process p_Process)
	{
		processes.put(p_Name, p_Process);
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request p_Request) throws Exception
	{
		if (p_Request.path.endsWith(".html"))
		{
			// a page the app links to (terms, share and store links, a catalogue's menu link): a plain page with its name
			String l_Name = Xml.escape(p_Request.path.substring(p_Request.path.lastIndexOf('/') + 1, p_Request.path.length() - 5));
			return StandInServer.Response.html("<html><head><title>" + l_Name + "</title></head><body><h1>" + l_Name + "</h1></body></html>");
		}
		Envelope l_Envelope = new Envelope(Xml.parse(p_Request.body));
		Process l_Process;
		synchronized (Processes.class)
		{
			l_Process = processes.get(l_Envelope.process);
		}
		if (l_Process == null)
		{
			return StandInServer.Response.xml(response(l_Envelope.process, "ERR", "Unbekannter Prozess " + l_Envelope.process, ""));
		}
		message.remove();
		try
		{
			String l_Payload = l_Process.answer(l_Envelope);
			String l_Answer = response(l_Envelope.process, "OK", "", l_Payload);
			if (message.get() != null)
			{
				l_Answer = l_Answer.replaceFirst(">", java.util.regex.Matcher.quoteReplacement(" message=\""
						+ Xml.escape(message.get()).replace("\n", "&#10;") + "\">"));
			}
			return StandInServer.Response.xml(l_Answer);
		}
		catch (Failure f)
		{
			return StandInServer.Response.xml(response(l_Envelope.process, f.resultCode, f.getMessage(), ""));
		}
	}

	private static String response(String p_Process, String p_ResultCode, String p_Error, String p_Payload)
	{
		return "<htdResponse process=\"" + Xml.escape(p_Process) + "\" resultCode=\"" + Xml.escape(p_ResultCode)
				+ "\" error=\"" + Xml.escape(p_Error) + "\">" + p_Payload + "</htdResponse>";
	}

	/** Small XML helpers for the stand-in's areas. */
	public static final class Xml
	{
		public static Element parse(String p_Xml) throws Exception
		{
			Document l_Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(p_Xml)));
			return l_Doc.getDocumentElement();
		}

		public static String text(Element p_Parent, String p_Tag)
		{
			org.w3c.dom.NodeList l_List = p_Parent.getElementsByTagName(p_Tag);
			return l_List.getLength() == 0 ? "" : l_List.item(0).getTextContent().trim();
		}

		public static String escape(String p_Text)
		{
			return p_Text == null ? "" : p_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}
	}
}
