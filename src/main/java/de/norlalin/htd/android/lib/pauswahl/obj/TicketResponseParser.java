/*
 * Turns the ticket elements of a DOM tree into Ticket objects, each with its TicketItem sections.
 * All parsing happens in the constructor, which collects the tickets into a list. getTickets then
 * hands out that list.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.dbobj.TicketItem;

/**
 * Reads the purchased tickets of a ticket answer (the purchase answer, or the Base64-decoded XML
 * of connector function 11). Every &lt;ticket&gt; element below the given node is one ticket:
 * <pre>
 * &lt;tickets&gt;
 *   &lt;ticket id="T1" kvp="57" title="EinzelTicket" validFrom="2026-01-01T10:00:00" validTo="..." price="2,50"&gt;
 *     &lt;text&gt;the ticket's printed text&lt;/text&gt;
 *     &lt;item attributes="x#01=Zone A#02=..#03=..#04=.." total="4" used="1"/&gt;   sections of multi-ride tickets
 *   &lt;/ticket&gt;
 * &lt;/tickets&gt;
 * </pre>
 */
public class TicketResponseParser {

	/**
	 * Filled only by the constructor, in document order, with the node itself first when it is a
	 * ticket.
	 */
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();

	public TicketResponseParser(Node node) {
		// Only a Document or an Element is accepted; any other Node type fails the cast with a
		// ClassCastException.
		NodeList nl = node instanceof Document ? ((Document) node).getElementsByTagName("ticket")
				: ((Element) node).getElementsByTagName("ticket");
		// getElementsByTagName returns descendants only, so a ticket element passed directly would
		// otherwise be missed.
		if (node instanceof Element && "ticket".equals(((Element) node).getTagName())) {
			tickets.add(read((Element) node));
		}
		for (int i = 0; i < nl.getLength(); i++) {
			tickets.add(read((Element) nl.item(i)));
		}
	}

	private static Ticket read(Element e) {
		String text = "";
		// Takes the first text element found anywhere below the ticket; the text stays "" when
		// there is none.
		NodeList tl = e.getElementsByTagName("text");
		if (tl.getLength() > 0) {
			text = tl.item(0).getTextContent();
		}
		// kvp falls back to -1 when absent; the other attributes go to Ticket as whatever
		// getAttribute returns.
		Ticket t = new Ticket(e.getAttribute("id"), PriceInfo.intAttr(e, "kvp", -1), e.getAttribute("title"),
				e.getAttribute("validFrom"), e.getAttribute("validTo"), e.getAttribute("price"), text);
		// Every item below the ticket becomes a section; total and used fall back to 0 when
		// absent.
		NodeList il = e.getElementsByTagName("item");
		for (int i = 0; i < il.getLength(); i++) {
			Element it = (Element) il.item(i);
			t.getItems().add(new TicketItem(it.getAttribute("attributes"), PriceInfo.intAttr(it, "total", 0),
					PriceInfo.intAttr(it, "used", 0)));
		}
		return t;
	}

	/** The tickets read (Ticket), in document order. */
	public Collection getTickets() {
		// Returns the internal list itself, not a copy, so changes by the caller show up here.
		return tickets;
	}
}
