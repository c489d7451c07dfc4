// Stand-in for every server the app talks to, none of which can be had here: the ticket shop's process server, its payment
// web pages, the subscription endpoint, the journey-planner server and the plain documents (remote config, help page).
// One small HTTP server on the loopback address; each area registers its routes (see the register calls in start()).
// Answers are computed from the request and from the data files under stubs/data (class path: /stubdata/); none is canned.
// Ticket purchase and payment are billing: they answer "not paid" unless a test's own call sets paid (setPaid).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandInServer
{
	/** One request as the handlers see it. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public final String body;

		Request(String p_Method, String p_Path, String p_Query, String p_Body)
		{
			method = p_Method;
			path = p_Path;
			query = parseQuery(p_Query);
			body = p_Body;
		}
	}

	/** One answer. */
	public static final class Response
	{
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int p_Status, String p_ContentType, byte[] p_Body)
		{
			status = p_Status;
			contentType = p_ContentType;
			body = p_Body;
		}

		public static Response text(int p_Status, String p_ContentType, String p_Body)
		{
			return new Response(p_Status, p_ContentType + "; charset=UTF-8", p_Body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response xml(String p_Body)
		{
			return text(200, "text/xml", p_Body);
		}

		public static Response html(String p_Body)
		{
			return text(200, "text/html", p_Body);
		}
	}

	public interface Handler
	{
		Response handle(Request p_Request) throws Exception;
	}

	private static StandInServer shared;
	private static volatile boolean paid;

	private final HttpServer server;
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();

	private StandInServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The server of this JVM, started on a free loopback port at the first call. */
	public static synchronized StandInServer start() throws IOException
	{
		if (shared == null)
		{
			shared = new StandInServer();
			shared.route("/htd/", new Processes());
			PurchaseProcesses.register(shared);
			InformationProcesses.register(shared);
			ConnectorProcesses.register(shared);
			PaymentProcesses.register(shared);
			AccountProcesses.register(shared);
			Subscription.register(shared);
			ShopProcesses.register(shared);
			JourneyPlanner.register(shared);
			CompanionDocuments.register(shared);
		}
		return shared;
	}

	/** Billing: a purchase or payment counts as paid only after a test's own call sets it. */
	public static void setPaid(boolean p_Paid)
	{
		paid = p_Paid;
	}

	public static boolean isPaid()
	{
		return paid;
	}

	/** Routes the requests whose path starts with the prefix to the handler. */
	public synchronized void route(String p_Prefix, Handler p_Handler)
	{
		routes.put(p_Prefix, p_Handler);
	}

	/** The full URL of a path on this server. */
	public String url(String p_Path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + p_Path;
	}

	/** The lines of the data file that start with the kind, split at ';' (the kind is field 0). */
	public static List<String[]> rows(String p_Name, String p_Kind)
	{
		List<String[]> l_Rows = new ArrayList<String[]>();
		for (String l_Line : data(p_Name).split("\n"))
		{
			if (l_Line.startsWith(p_Kind + ";"))
			{
				l_Rows.add(l_Line.trim().split(";", -1));
			}
		}
		return l_Rows;
	}

	/** A data file under stubs/data, as text. */
	public static String data(String p_Name)
	{
		try (InputStream l_In = StandInServer.class.getResourceAsStream("/stubdata/" + p_Name))
		{
			if (l_In == null)
			{
				throw new IllegalArgumentException("no data file " + p_Name);
			}
			return new String(readAll(l_In), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange p_Exchange) throws IOException
	{
		Response l_Response;
		try
		{
			Request l_Request = new Request(p_Exchange.getRequestMethod(), p_Exchange.getRequestURI().getPath(),
					p_Exchange.getRequestURI().getRawQuery(), new String(readAll(p_Exchange.getRequestBody()), StandardCharsets.UTF_8));
			for (Map.Entry<String, java.util.List<String>> l_Header : p_Exchange.getRequestHeaders().entrySet())
			{
				l_Request.headers.put(l_Header.getKey(), l_Header.getValue().get(0));
			}
			Handler l_Handler = null;
			int l_Longest = -1;
			synchronized (this)
			{
				for (Map.Entry<String, Handler> l_Route : routes.entrySet())
				{
					if (l_Request.path.startsWith(l_Route.getKey()) && l_Route.getKey().length() > l_Longest)
					{
						l_Handler = l_Route.getValue();
						l_Longest = l_Route.getKey().length();
					}
				}
			}
			l_Response = l_Handler == null ? Response.text(404, "text/plain", "no route " + l_Request.path) : l_Handler.handle(l_Request);
		}
		catch (Exception e)
		{
			l_Response = Response.text(500, "text/plain", String.valueOf(e));
		}
		p_Exchange.getResponseHeaders().set("Content-Type", l_Response.contentType);
		p_Exchange.sendResponseHeaders(l_Response.status, l_Response.body.length == 0 ? -1 : l_Response.body.length);
		try (OutputStream l_Out = p_Exchange.getResponseBody())
		{
			l_Out.write(l_Response.body);
		}
	}

	static Map<String, String> parseQuery(String p_Query)
	{
		Map<String, String> l_Map = new LinkedHashMap<String, String>();
		if (p_Query == null || p_Query.isEmpty())
		{
			return l_Map;
		}
		for (String l_Pair : p_Query.split("&"))
		{
			int l_Eq = l_Pair.indexOf('=');
			try
			{
				l_Map.put(URLDecoder.decode(l_Eq < 0 ? l_Pair : l_Pair.substring(0, l_Eq), "UTF-8"),
						l_Eq < 0 ? "" : URLDecoder.decode(l_Pair.substring(l_Eq + 1), "UTF-8"));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return l_Map;
	}

	private static byte[] readAll(InputStream p_In) throws IOException
	{
		ByteArrayOutputStream l_Out = new ByteArrayOutputStream();
		byte[] l_Buf = new byte[8192];
		int l_Len;
		while ((l_Len = p_In.read(l_Buf)) > 0)
		{
			l_Out.write(l_Buf, 0, l_Len);
		}
		return l_Out.toByteArray();
	}
}
