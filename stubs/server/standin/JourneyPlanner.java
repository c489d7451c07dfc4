// Stand-in for the companion's journey-planner server (EfaConfigs["Efa1"].BaseUrl): stop finder, trip, departure monitor, additional info.
// Answers are computed from the request (stop name or coordinate, origin, destination, time) and the network in stubs/data/journeyplanner.txt.
// XML in ISO-8859-1 (the config's XMLEncoding): <stopfinder><stop id name/></stopfinder>,
// <trips><trip origin destination departure arrival lines><ticket name fare network/></trip></trips>,
// <departures stop><departure mot line direction time countdown note/></departures>, <disruptions><line mot number title text/></disruptions>.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JourneyPlanner implements StandInServer.Handler
{
	/** The query of the last request of each kind (stopfinder, trip, departures, addinfo), for tests. */
	public static final Map<String, Map<String, String>> lastQuery = new ConcurrentHashMap<String, Map<String, String>>();

	private final List<String[]> stops = new ArrayList<String[]>();
	private final List<String[]> lines = new ArrayList<String[]>();
	private final List<String[]> fares = new ArrayList<String[]>();
	private final List<String[]> disruptions = new ArrayList<String[]>();

	public static void register(StandInServer p_Server)
	{
		p_Server.route("/companion-android/", new JourneyPlanner());
	}

	private JourneyPlanner()
	{
		for (String l_Row : StandInServer.data("journeyplanner.txt").split("\n"))
		{
			String[] l_F = l_Row.trim().split("\\|");
			List<String[]> l_List = "stop".equals(l_F[0]) ? stops : "line".equals(l_F[0]) ? lines : "fare".equals(l_F[0]) ? fares : "disruption".equals(l_F[0]) ? disruptions : null;
			if (l_List != null)
			{
				l_List.add(l_F);
			}
		}
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request p_Request) throws Exception
	{
		String l_Kind = p_Request.path.substring(p_Request.path.lastIndexOf('/') + 1);
		lastQuery.put(l_Kind, p_Request.query);
		String l_Time = p_Request.query.get("time");
		Date l_Date = l_Time == null ? new Date() : new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(l_Time);
		StringBuilder l_Xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		if ("stopfinder".equals(l_Kind))
		{
			stopFinder(p_Request.query, l_Xml.append("<stopfinder>"));
			l_Xml.append("</stopfinder>");
		}
		else if ("trip".equals(l_Kind))
		{
			trips(p_Request.query.get("origin"), p_Request.query.get("destination"), l_Date, l_Xml.append("<trips>"));
			l_Xml.append("</trips>");
		}
		else if ("departures".equals(l_Kind))
		{
			departures(p_Request.query.get("stop"), l_Date, l_Xml);
		}
		else if ("addinfo".equals(l_Kind))
		{
			String l_Now = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(l_Date);
			l_Xml.append("<disruptions>");
			for (String[] l_D : disruptions)
			{
				if (l_D[3].compareTo(l_Now) <= 0 && l_Now.compareTo(l_D[4]) <= 0)
				{
					l_Xml.append("<line mot=\"").append(l_D[2]).append("\" number=\"").append(Processes.Xml.escape(l_D[1])).append("\" title=\"").append(Processes.Xml.escape(l_D[5]))
							.append("\" text=\"").append(Processes.Xml.escape(l_D[6])).append("\"/>");
				}
			}
			l_Xml.append("</disruptions>");
		}
		else
		{
			return StandInServer.Response.text(404, "text/plain", "unknown request " + l_Kind);
		}
		return new StandInServer.Response(200, "text/xml; charset=ISO-8859-1", l_Xml.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private void stopFinder(Map<String, String> p_Query, StringBuilder p_Xml)
	{
		List<String[]> l_Found = new ArrayList<String[]>();
		String l_Name = p_Query.get("name");
		final double[] l_Coord = new double[2];
		if (p_Query.containsKey("coord"))
		{
			String[] l_C = p_Query.get("coord").split(":");
			l_Coord[0] = Double.parseDouble(l_C[0]);
			l_Coord[1] = Double.parseDouble(l_C[1]);
			l_Found.addAll(stops);
			Collections.sort(l_Found, (a, b) -> Double.compare(distance(a, l_Coord), distance(b, l_Coord)));
		}
		else if (l_Name != null)
		{
			for (String[] l_S : stops)
			{
				if (l_S[2].equalsIgnoreCase(l_Name.trim()))
				{
					l_Found.add(0, l_S);
				}
				else if (l_S[2].toLowerCase(Locale.GERMAN).contains(l_Name.trim().toLowerCase(Locale.GERMAN)))
				{
					l_Found.add(l_S);
				}
			}
		}
		for (String[] l_S : l_Found)
		{
			p_Xml.append("<stop id=\"").append(l_S[1]).append("\" name=\"").append(Processes.Xml.escape(l_S[2])).append("\"/>");
		}
	}

	private static double distance(String[] p_Stop, double[] p_Coord)
	{
		double l_Lat = Double.parseDouble(p_Stop[3]) - p_Coord[0];
		double l_Lon = Double.parseDouble(p_Stop[4]) - p_Coord[1];
		return l_Lat * l_Lat + l_Lon * l_Lon;
	}

	/** Direct trips, the two next runs of each line and direction that serves origin before destination, at most four, by departure. */
	private void trips(String p_Origin, String p_Destination, Date p_Time, StringBuilder p_Xml)
	{
		List<Object[]> l_Trips = new ArrayList<Object[]>();
		int l_Minute = minuteOfDay(p_Time);
		for (String[] l_Line : lines)
		{
			for (List<String> l_Run : runs(l_Line))
			{
				int l_From = l_Run.indexOf(p_Origin);
				int l_To = l_Run.indexOf(p_Destination);
				if (l_From < 0 || l_To <= l_From)
				{
					continue;
				}
				int l_Found = 0;
				for (int l_Start = Integer.parseInt(l_Line[3]); l_Start < 2880 && l_Found < 2; l_Start += Integer.parseInt(l_Line[4]))
				{
					int l_Dep = l_Start + l_From * Integer.parseInt(l_Line[5]);
					if (l_Dep >= l_Minute)
					{
						l_Trips.add(new Object[]{l_Dep, l_Start + l_To * Integer.parseInt(l_Line[5]), l_Line, l_To - l_From});
						l_Found++;
					}
				}
			}
		}
		Collections.sort(l_Trips, (a, b) -> (Integer) a[0] - (Integer) b[0]);
		for (Object[] l_Trip : l_Trips.subList(0, Math.min(4, l_Trips.size())))
		{
			String[] l_Line = (String[]) l_Trip[2];
			p_Xml.append("<trip origin=\"").append(Processes.Xml.escape(stopName(p_Origin))).append("\" destination=\"").append(Processes.Xml.escape(stopName(p_Destination)))
					.append("\" departure=\"").append(dateTime(p_Time, (Integer) l_Trip[0])).append("\" arrival=\"").append(dateTime(p_Time, (Integer) l_Trip[1]))
					.append("\" lines=\"").append(Processes.Xml.escape(l_Line[1])).append("\">");
			for (String[] l_Fare : fares)
			{
				if (("*".equals(l_Fare[2]) || Arrays.asList(l_Fare[2].split(",")).contains(l_Line[1])) && (Integer) l_Trip[3] <= Integer.parseInt(l_Fare[3]))
				{
					p_Xml.append("<ticket name=\"").append(Processes.Xml.escape(l_Fare[4])).append("\" fare=\"").append(l_Fare[5]).append("\" network=\"").append(l_Fare[1]).append("\"/>");
				}
			}
			p_Xml.append("</trip>");
		}
	}

	/** Runs at the stop from five minutes before to an hour after the time; countdown in minutes from the time. */
	private void departures(String p_Stop, Date p_Time, StringBuilder p_Xml)
	{
		List<Object[]> l_Deps = new ArrayList<Object[]>();
		int l_Minute = minuteOfDay(p_Time);
		for (String[] l_Line : lines)
		{
			for (List<String> l_Run : runs(l_Line))
			{
				int l_At = l_Run.indexOf(p_Stop);
				if (l_At < 0 || l_At == l_Run.size() - 1)
				{
					continue;
				}
				for (int l_Start = Integer.parseInt(l_Line[3]); l_Start < 2880; l_Start += Integer.parseInt(l_Line[4]))
				{
					int l_Dep = l_Start + l_At * Integer.parseInt(l_Line[5]);
					if (l_Dep >= l_Minute - 5 && l_Dep <= l_Minute + 60)
					{
						l_Deps.add(new Object[]{l_Dep, l_Line, stopName(l_Run.get(l_Run.size() - 1))});
					}
				}
			}
		}
		Collections.sort(l_Deps, (a, b) -> (Integer) a[0] - (Integer) b[0]);
		p_Xml.append("<departures stop=\"").append(Processes.Xml.escape(stopName(p_Stop))).append("\">");
		for (Object[] l_Dep : l_Deps)
		{
			String[] l_Line = (String[]) l_Dep[1];
			int l_Min = (Integer) l_Dep[0];
			p_Xml.append("<departure mot=\"").append(l_Line[2]).append("\" line=\"").append(Processes.Xml.escape(l_Line[1])).append("\" direction=\"").append(Processes.Xml.escape((String) l_Dep[2]))
					.append("\" time=\"").append(String.format(Locale.US, "%02d:%02d", l_Min / 60 % 24, l_Min % 60)).append("\" countdown=\"").append(l_Min - l_Minute).append('"')
					.append("-".equals(l_Line[6]) ? "" : " note=\"" + Processes.Xml.escape(l_Line[6]) + "\"").append("/>");
		}
		p_Xml.append("</departures>");
	}

	/** The stop ids of a line in both directions. */
	private static List<List<String>> runs(String[] p_Line)
	{
		List<String> l_Out = Arrays.asList(p_Line[7].split(","));
		List<String> l_Back = new ArrayList<String>(l_Out);
		Collections.reverse(l_Back);
		return Arrays.asList(l_Out, l_Back);
	}

	private String stopName(String p_Id)
	{
		for (String[] l_S : stops)
		{
			if (l_S[1].equals(p_Id))
			{
				return l_S[2];
			}
		}
		throw new IllegalArgumentException("unknown stop " + p_Id);
	}

	private static int minuteOfDay(Date p_Time)
	{
		Calendar l_Cal = Calendar.getInstance();
		l_Cal.setTime(p_Time);
		return l_Cal.get(Calendar.HOUR_OF_DAY) * 60 + l_Cal.get(Calendar.MINUTE);
	}

	private static String dateTime(Date p_Day, int p_Minute)
	{
		Calendar l_Cal = Calendar.getInstance();
		l_Cal.setTime(p_Day);
		l_Cal.set(Calendar.HOUR_OF_DAY, 0);
		l_Cal.set(Calendar.MINUTE, p_Minute);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(l_Cal.getTime());
	}
}
