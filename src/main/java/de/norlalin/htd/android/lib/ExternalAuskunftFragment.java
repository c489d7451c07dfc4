/*
 * Shows a progress page while an externally started information request is answered, then turns
 * the answer into a ticket offer. onDataAvailable is the callback. It keeps the process name when
 * the fragment has no activity and shows an error dialog when HsmManager reports one. Otherwise it
 * shows the result, first loading the answer's KVP when that is not the active one;
 * onUpdateFinished completes that loading path.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.KvpLoader;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.PreferenceStore;

/**
 * Waits for the answer to an information request sent from outside (start functions 1 and 40 with
 * an information request or request id; FragmentRouter sends it) and then shows the ticket offer
 * through HsmManager, as HTDExtAuskActivity does. The request may answer before the fragment is
 * attached; the answer is then kept until onActivityCreated.
 */
public class ExternalAuskunftFragment extends BaseFragment implements DialogResultListener {

	private static final String TAG = "ExternalAuskunft";

	private ExternalConnector connector = null;

	/** Process name of an answer that came while the fragment was not attached */
	private String pendingProcess = null;

	/**
	 * The framework re-creates fragments through the public no-argument constructor, which leaves
	 * connector null.
	 */
	public ExternalAuskunftFragment() {
	}

	public ExternalAuskunftFragment(ExternalConnector connector) {
		this.connector = connector;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The page starts with the progress indicator visible and a wait message.
		View view = inflater.inflate(R.layout.htd_frag_text_page, container, false);
		view.findViewById(R.id.htd_page_progress).setVisibility(View.VISIBLE);
		TextView text = view.findViewById(R.id.htd_page_text);
		text.setText(R.string.msg_BitteWarten);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (pendingProcess != null) {
			// Cleared before the call, so the stored answer is replayed only once.
			String process = pendingProcess;
			pendingProcess = null;
			onDataAvailable(process);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.title_info_page));
	}

	@Override
	public void onDataAvailable(String processName) {
		Logger.debug(TAG, "onDataAvailable(" + processName + ")");

		if (getActivity() == null) {
			// Only the latest process name is kept; an earlier pending one is overwritten.
			pendingProcess = processName;
			return;
		}

		String errorMsg = HsmManager.getLastError();
		if (errorMsg.length() > 0) {
			showErrorDialog(errorMsg, getString(R.string.msg_KeineWerteVonAuskunftApp));
			return;
		}

		// The default is -1 when no KVP has been stored, so the result's KVP is then loaded first
		// unless it is -1 too.
		int activeKvp = PreferenceStore.getPreferences().getInt("ACTIVE_KVP", -1);

		// A result for the active KVP is shown at once. Otherwise that KVP is loaded first, and
		// onUpdateFinished shows the result.
		if (HsmManager.getKvp() == activeKvp) {
			HsmManager.showResult(getHtdActivity(), true);
		} else {
			// This fragment is passed in as the loader's listener.
			KvpLoader kvpLoader = new KvpLoader(getActivity(), getActivity(), this);
			kvpLoader.load(HsmManager.getKvp());
		}
	}

	@Override
	public void onUpdateFinished() {
		// A load that ends after the fragment is detached is dropped, not kept the way
		// pendingProcess is.
		if (getActivity() == null)
			return;

		// The logo is refreshed before the result opens.
		getHtdActivity().updateLogo();
		HsmManager.showResult(getHtdActivity(), true);
	}

	@Override
	protected String getScreenName() {
		return "ExternalAuskunft";
	}
}
