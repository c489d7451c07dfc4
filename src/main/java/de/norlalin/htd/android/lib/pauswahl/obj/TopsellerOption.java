/*
 * Holds one preset selection: a catalogue index, the kinds to ask and the preset value per kind.
 * The arrays are stored and returned as given, so they are shared with the caller.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/** A preset selection of the catalogue: its index, the option kinds asked, the preset values (index = kind, -1 = none). */
public class TopsellerOption {

	private final int index;
	private final int[] params;
	private final int[] options;

	public TopsellerOption(int index, int[] params, int[] options) {
		this.index = index;
		this.params = params;
		this.options = options;
	}

	public int getIndex() {
		return index;
	}

	public int[] getParams() {
		return params;
	}

	public int[] getOptions() {
		return options;
	}
}
