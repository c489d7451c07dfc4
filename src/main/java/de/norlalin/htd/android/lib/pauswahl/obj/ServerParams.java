/*
 * Holds the five filter values a price answer can carry, read from one serverParams element; -1
 * marks a value the server did not set.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Element;

/** Filter values the server sets with a price answer; -1 = not set. */
public class ServerParams {

	public int area = -1;
	public int time = -1;
	public int user = -1;
	public int quality = -1;
	public int comfort = -1;

	public ServerParams() {
	}

	/** Reads &lt;serverParams area= time= user= quality= comfort=/&gt; (missing = -1). */
	public static ServerParams parse(Element e) {
		// Each attribute is read through PriceInfo.intAttr with -1 as the fallback, so an absent
		// attribute keeps the "not set" marker.
		ServerParams p = new ServerParams();
		p.area = PriceInfo.intAttr(e, "area", -1);
		p.time = PriceInfo.intAttr(e, "time", -1);
		p.user = PriceInfo.intAttr(e, "user", -1);
		p.quality = PriceInfo.intAttr(e, "quality", -1);
		p.comfort = PriceInfo.intAttr(e, "comfort", -1);
		return p;
	}
}
