/*
 * Sends HTTP GET requests to a journey-planner server and turns the XML answers into Stop, Trip,
 * Ticket, Departure and DisruptionLine objects. Every public query goes through request. request
 * builds the URL from the config's base URL (after AppConfig.url), encodes the parameters,
 * downloads and parses the document, and returns its root element. The query then reads elements
 * by tag name through children, along with their attributes. The client keeps no state but its
 * config.
 */
package com.ixvatro.efa;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Stop;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the journey-planner server at an EfaConfig's BaseUrl: stop finder, trip, departure
 * monitor and additional info (disruptions). Each request carries the config's additional
 * parameters; parameters are encoded in URLEncoding, answers read in XMLEncoding. Blocking: call
 * from a background thread.
 */
public class EfaClient
{
	private final AppConfig.EfaConfig config;

	public EfaClient(AppConfig.EfaConfig config)
	{
		this.config = config;
	}

	/** The client of the app's journey planner "Efa1". */
	public static EfaClient getDefault()
	{
		// Builds a new client on each call from the current AppConfig, which must already be
		// initialized.
		return new EfaClient(AppConfig.getInstance().EfaConfigs.get("Efa1"));
	}

	public List<Stop> findStops(String name) throws IOException
	{
		return stops(request("stopfinder", config.StopFinderRequest_AdditionalParameters, "name", name));
	}

	/** Stops nearest to the coordinate first. */
	public List<Stop> findStopsNear(double latitude, double longitude) throws IOException
	{
		// Sent as one value in the form "latitude:longitude", e.g. "51.2:6.8".
		return stops(request("stopfinder", config.StopFinderRequest_AdditionalParameters, "coord", latitude + ":" + longitude));
	}

	public List<Trip> findTrips(Stop origin, Stop destination, Date time) throws IOException
	{
		List<Trip> trips = new ArrayList<Trip>();
		// getElementsByTagName finds descendants at any depth. "trip" is therefore searched in the
		// whole document, while "ticket" is searched only inside this trip element.
		for (Element e : children(request("trip", config.TripRequest_AdditionalParameters, "origin", origin.getId(), "destination", destination.getId(), "time", format(time)), "trip"))
		{
			Trip trip = new Trip(e.getAttribute("origin"), e.getAttribute("destination"), e.getAttribute("departure"), e.getAttribute("arrival"), e.getAttribute("lines"));
			for (Element t : children(e, "ticket"))
			{
				// A missing or non-numeric fare makes parseDouble throw NumberFormatException,
				// which is not an IOException and propagates to the caller.
				trip.getTickets().add(new Ticket(t.getAttribute("name"), Double.parseDouble(t.getAttribute("fare")), t.getAttribute("network")));
			}
			trips.add(trip);
		}
		return trips;
	}

	public List<Departure> findDepartures(String stopId, Date time) throws IOException
	{
		List<Departure> departures = new ArrayList<Departure>();
		// Departures are requested without additional parameters. note is null when the element
		// has no note attribute, while other missing attributes read as "" from getAttribute.
		for (Element e : children(request("departures", "", "stop", stopId, "time", format(time)), "departure"))
		{
			departures.add(new Departure(Integer.parseInt(e.getAttribute("mot")), new Line(e.getAttribute("line")), e.getAttribute("direction"), e.getAttribute("time"),
					Integer.parseInt(e.getAttribute("countdown")), e.hasAttribute("note") ? e.getAttribute("note") : null));
		}
		return departures;
	}

	public List<DisruptionLine> findDisruptions(Date time) throws IOException
	{
		List<DisruptionLine> lines = new ArrayList<DisruptionLine>();
		for (Element e : children(request("addinfo", config.AddInfo_AdditionalParameters, "time", format(time)), "line"))
		{
			lines.add(new DisruptionLine(Integer.parseInt(e.getAttribute("mot")), new Line(e.getAttribute("number")), e.getAttribute("title"), e.getAttribute("text")));
		}
		return lines;
	}

	private static List<Stop> stops(Element root)
	{
		List<Stop> stops = new ArrayList<Stop>();
		for (Element e : children(root, "stop"))
		{
			stops.add(new Stop(e.getAttribute("id"), e.getAttribute("name")));
		}
		return stops;
	}

	private static String format(Date time)
	{
		// Gives the request time as twelve digits, from year down to minute, in the device's
		// default time zone. A new formatter per call means no SimpleDateFormat instance is shared
		// between threads.
		return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(time);
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private Element request(String request, String additionalParameters, String... namesAndValues) throws IOException
	{
		StringBuilder url = new StringBuilder(AppConfig.url(config.BaseUrl)).append('/').append(request).append('?');
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			// namesAndValues holds name, value pairs; an odd count reads past the array end.
			url.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], config.URLEncoding.replace('_', '-'))).append('&');
		}
		url.append(additionalParameters == null ? "" : additionalParameters);

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(15000);
		// Connecting fails after 15 s, and each read fails after 30 s of silence; both raise an
		// IOException.
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream())
		{
			InputSource source = new InputSource(in);
			// XMLEncoding, e.g. "UTF_8" turned into "UTF-8", tells the parser how to read the
			// bytes.
			source.setEncoding(config.XMLEncoding.replace('_', '-'));
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
		}
		catch (IOException e)
		{
			// IOExceptions pass through unchanged. Parser setup and SAX errors are wrapped below,
			// so callers catch a single type.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		finally
		{
			// Runs on success and on every failure, so the connection is always disconnected.
			connection.disconnect();
		}
	}
}
