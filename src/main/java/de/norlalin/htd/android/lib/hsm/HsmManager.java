/*
 * Keeps the last information answer in static fields shared by the whole process. apply accepts
 * only the two information processes and then replaces error text, answer element and kvp
 * together, while reset puts all three back to "", null and -1. createFragment and showResult only
 * build a fresh HsmTicketFragment and hand it no data, so what it shows depends on this static
 * state.
 */
package de.norlalin.htd.android.lib.hsm;

import android.support.v4.app.Fragment;

import org.w3c.dom.Element;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HsmTicketFragment;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.XmlUtils;

/**
 * Holds the last information result ("generic.AuskunftProzess", "ext.AuskunftsAnfrageProzess"):
 * the organisation (kvp) it belongs to, its error text and the answer; shows it.
 */
public final class HsmManager {

	private static final String PROCESS_AUSKUNFT = "generic.AuskunftProzess";
	private static final String PROCESS_EXT_AUSKUNFT = "ext.AuskunftsAnfrageProzess";

	private static int kvp = -1;
	private static String lastError = "";
	private static Element result;

	private HsmManager() {
	}

	/**
	 * Takes over the answer of an information request; other answers are ignored.
	 */
	public static synchronized void apply(ErrorStore.Result p_Result) {
		if (!PROCESS_AUSKUNFT.equals(p_Result.getProcess()) && !PROCESS_EXT_AUSKUNFT.equals(p_Result.getProcess())) {
			return;
		}
		// A null error becomes "", so getLastError never returns null after apply.
		lastError = p_Result.getError() == null ? "" : p_Result.getError();
		result = p_Result.getRoot();
		// kvp is cleared before parsing, so an answer without a usable kvp never keeps the
		// previous answer's value.
		kvp = -1;
		if (result != null) {
			// The kvp attribute takes precedence over a kvp child element. For example, kvp=" 12 "
			// gives 12 once trimmed.
			String l_Kvp = result.hasAttribute("kvp") ? result.getAttribute("kvp") : XmlUtils.findText(result, "kvp");
			try {
				kvp = Integer.parseInt(l_Kvp.trim());
			} catch (RuntimeException e) {
				kvp = -1;
			}
		}
	}

	/**
	 * Prepares the screens of start functions 20, 21 and 23 (nothing to do, the result is held here).
	 */
	public static void init() {
	}

	/**
	 * @param p_Mode 10 (start function 21) or 20 (start function 23)
	 * @return the screen that shows the held result
	 */
	public static Fragment createFragment(int p_Mode) {
		return new HsmTicketFragment();
	}

	public static synchronized void reset() {
		kvp = -1;
		lastError = "";
		result = null;
	}

	/** @return the error text of the last information result, "" when there was none */
	public static String getLastError() {
		return lastError;
	}

	/** @return the organisation the last information result belongs to, -1 when none */
	public static int getKvp() {
		return kvp;
	}

	/** @return the answer element of the last information result, null when none */
	public static Element getResult() {
		return result;
	}

	/**
	 * Shows the result screen.
	 */
	public static void showResult(HTDActivity p_Activity, boolean p_Show) {
		if (p_Activity != null && p_Show) {
			p_Activity.replaceFragment(new HsmTicketFragment());
		}
	}
}
