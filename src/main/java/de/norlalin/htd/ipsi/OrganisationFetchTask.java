/*
 * Extends RequestTask for the organisation search. The task keeps the query text and returns it
 * from getContent in place of the content that RequestTask passes in.
 */
package de.norlalin.htd.ipsi;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.RequestTask;

/**
 * Online search for organisations: sends the query text as the content of the process; the
 * matches go to ErrorStore.getFoundOrganisations().
 */
public class OrganisationFetchTask extends RequestTask {

	private final String m_Query;

	public OrganisationFetchTask(DialogResultListener p_Listener, Dialog p_Dialog, String p_ProcessName, String p_Query) {
		super(p_Listener, p_Dialog, p_ProcessName);
		m_Query = p_Query;
		// Every task of this kind sets the inherited flag m_SearchResult.
		m_SearchResult = true;
	}

	@Override
	protected String getContent(String p_Content) {
		// A null query passes the given content through unchanged.
		return m_Query == null ? p_Content : m_Query;
	}
}
