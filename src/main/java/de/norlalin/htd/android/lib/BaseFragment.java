/*
 * Abstract base for the app's fragments. It logs its lifecycle callbacks, sends an analytics
 * screen view whenever a view is created, and routes navigation, titles and page cleanup through
 * the hosting HTDActivity, so the host must be of that type. It keeps the last error and info
 * dialog it showed, so that onPause can dismiss them. It also builds list and spinner adapters
 * from maps and parallel key/value arrays. Other helpers read and update region database values
 * for accepted-terms bit flags, return a stored or detected mobile number, and assemble the
 * version info text.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.model.MobileNumberSettings;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PhoneNumberFormatter;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;

/**
 * root of all htd fragments. Provides access to the activity.
 */
public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener {

	protected boolean flagUnused = false;
	/**
	 * Rows for showList: each element is a HashMap with keys "icon" (drawable id) and "title"
	 * (text). It stays null until ensureMenuEntries or a subclass fills it.
	 */
	protected ArrayList menuEntries = null;

    /**
     * Only the most recent dialog of each kind is kept: each show call overwrites the reference,
     * and onPause dismisses whatever is held.
     */
    protected Dialog errorDialog = null;
    protected Dialog infoDialog = null;
    protected Locale locale = Locale.getDefault();
    /**
     * Never assigned in this class; getSelection returns null unless a subclass sets it.
     */
    protected int selection[] = null;
    /**
     * Static, so the flag is shared by every fragment for the life of the process. Once any
     * fragment has read the line number, later calls reuse the stored value unless that stored
     * value is empty.
     */
    private static boolean mobileNumberRequested = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(getScreenName(), "onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(getScreenName(), "onStart()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(getScreenName(), "onCreateView()");
        // Runs on every view creation, so a screen whose view is rebuilt when the user returns to
        // it is reported again.
        AnalyticsTracker.getInstance(getActivity()).sendScreenView(getScreenName(), getContext());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.debug(getScreenName(), "onAttach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(getScreenName(), "onResume");
    }

    /**
     * Creates the list only when it is null, seeding it with one placeholder row (icon 0, the "no
     * entries" text). Rows added later come after that placeholder.
     */
    protected void ensureMenuEntries() {
		if (menuEntries == null) {
			menuEntries = new ArrayList();
			HashMap item = new HashMap();
			item.put("icon", 0);
			item.put("title", getString(R.string.msg_NoEntries));
			menuEntries.add(item);
		}
	}

	/** Adds a row (title, icon) to menuEntries, the rows of the screen lists. */
	protected void addMenuEntry(String title, int icon) {
		// Requires menuEntries to be non-null, via ensureMenuEntries or a subclass assignment;
		// otherwise add throws a NullPointerException.
		HashMap item = new HashMap();
		item.put("icon", icon);
		item.put("title", title);
		menuEntries.add(item);
	}

	/** Shows menuEntries in the list of htd_frag_screens_list; taps go to the listener. */
	protected ListView showList(View view, AdapterView.OnItemClickListener listener) {
		// The given view must contain both screens_list and screens_empty; the empty view appears
		// while the adapter has no rows.
		ListView list = view.findViewById(R.id.screens_list);
		list.setEmptyView(view.findViewById(R.id.screens_empty));
		// Binds "title" to txt_title and "icon" to img_user, in that order, for each HashMap row
		// of menuEntries.
		list.setAdapter(new SimpleAdapter(getActivity(), menuEntries, R.layout.menu_row,
				new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user }));
		list.setOnItemClickListener(listener);
		return list;
	}

	protected void showMessage(String text) {
		// Puts the text into the host's title instead of a dialog and refreshes the logo. This
		// throws if the host is not an HTDActivity.
		HTDActivity activity = (HTDActivity)getActivity();
		activity.updateTitle(text);
		activity.updateLogo();
	}

	public HTDActivity getHtdActivity() {
		return (HTDActivity) getActivity();
	}

    /**
     * Convenience method of {@link android.app.Activity} for starting new activities.
     */
	@Override
	public void startActivity(Intent intent) {
        // Starts the activity through the host activity, so it needs the fragment to be attached.
        getHtdActivity().startActivity(intent);
    }

	protected View findActivityViewById(int id) {
        return getActivity().findViewById(id);
    }

    public void showErrorDialogWithListener(final String text, final String standard, final DialogInterface.OnClickListener listener) {
        // An empty text falls back to the caller's default. When the fragment is detached, nothing
        // is shown and errorDialog keeps its previous value.
        final String finalText = StringUtils.isEmpty(text) ? standard : text;
        if (getActivity() != null) {
            errorDialog = AppDialog.showTextDialogWithButton(getActivity(), R.string.title_Fehler,
                    finalText, R.drawable.ic_fehler, R.string.polish_command_ok, listener, false);
        }
    }

    public void showErrorDialog(final String text, final String standard) {
        final String finalText = StringUtils.isEmpty(text) ? standard : text;
        if (getActivity() != null) {
            // Passes this as the listener, so the button press arrives at onClick, which
            // subclasses override.
            errorDialog = AppDialog.showTextDialogWithButton(getActivity(), R.string.title_Fehler,
                    finalText, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
        }
    }

    protected void showInformation(String text) {
        if (getActivity() != null) {
            // Uses a fixed title, a cancelable dialog and no preference key. Like the error
            // dialogs, it is skipped while detached.
            infoDialog = AppDialog.showOnceDialog(getActivity(),
                    "Information",
                    text,
                    R.drawable.ic_dialog_info,
                    R.string.polish_command_ok,
                    this, true, null);
        }
    }

	protected void showInfo(String text, boolean cancelSupported) {
		// Unlike showInformation, there is no attached check here; getString also needs the
		// fragment to be attached.
		String title = getString(R.string.title_Informations);
		infoDialog = AppDialog.showOnceDialog(getActivity(),
						 		 title,
						 		 text,
						 		 R.drawable.ic_info,
								 R.string.polish_command_ok,
								 this, cancelSupported, null);
	}

	protected void showInfoDialog(final int titleId, final String text, boolean cancelSupported) {
		infoDialog = AppDialog.showOnceDialog(getActivity(),			// context
								 getString(titleId), 	// title
								 text,					// message text
								 R.drawable.ic_dialog_info, // icon id
								 R.string.polish_command_ok,
								 this, cancelSupported, null);
	}

    protected void showInfoDialogWithListener(String message, String prefKey) {
        // The same prefKey goes both to the listener and to showOnceDialog, so the click handler
        // and the dialog refer to the same preference.
        DialogInterface.OnClickListener listener = new DontShowAgainListener(this, prefKey);
        infoDialog = AppDialog.showOnceDialog(getActivity(),                 // context
                "Information",                                  // title
                message,                                        // message text
                R.drawable.ic_dialog_info,                      // icon id
                R.string.polish_command_ok,
                listener, true, prefKey);
    }

	protected void showInfoDialogWithTitle(final String title, final String message, String prefKey) {
		infoDialog = AppDialog.showOnceDialog(getActivity(),                 // context
								 title,                                  // title
								 message,                                        // message text
								 R.drawable.ic_dialog_info,                      // icon id
								 R.string.polish_command_ok,
								 this, true, prefKey);
	}

	/**
	 * Default click handler for every dialog shown with this as the listener; it does nothing
	 * unless a subclass overrides it.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        // Stub: to be implemented by subclasses
    }
	
	/**
     * shows the specified fragments view
     */
    public void showFragment(Fragment fragment) {
    	// The cast requires an HTDActivity host; replacement itself is left to the activity.
    	HTDActivity app = (HTDActivity)getActivity();
    	app.replaceFragment(fragment);
    }

    public void replaceFragment(Fragment fragment, boolean transition) {
        // When transition is true, the top back stack entry is popped first. popBackStack is
        // asynchronous and is queued before the host's replacement runs.
        if (transition) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        ((HTDActivity)getActivity()).replaceFragment(fragment);
    }

    protected void showTitledPage(String title, boolean notLeaf) {
		HTDActivity app = (HTDActivity)getActivity();
		app.cleanupBackstack(title, notLeaf);
	}
	
	@Override
    public void onPause() {
		super.onPause();
		Logger.debug(getTag(), "onPause");
		// Dismissing here keeps a dialog opened by this fragment from staying on screen, or
		// outliving its window, after the fragment leaves the foreground.
		if (errorDialog != null)
			errorDialog.dismiss();
		if (infoDialog != null)
			infoDialog.dismiss();
	}

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(getScreenName(), "onStop()");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(getTag(), "onCreate");
		// Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(getScreenName(), "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(getScreenName(), "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(getScreenName(), "onDetach()");
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.debug(getTag(), "onCreateOptionsMenu");
		// Every subclass inflates the same main_menu unless it overrides this method.
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug(getTag(), "onOptionsItemSelected");
		// Only the exit and version info items are handled here. Any other id goes to super, so
		// subclasses or the activity can still handle it.
		boolean processed = true;

		if (item.getItemId() == R.id.menu_item_AppBeenden) {
			getActivity().finish();
		} else	if (item.getItemId() == R.id.menu_item_VerInfo) {
            showVersionInfo();
		} else {
			processed = false;
		}

		if (!processed)
			return super.onOptionsItemSelected(item);
		else
			return processed;
	}

	protected void showVersionInfo() {
		VersionInfo verInfo = new VersionInfo(getActivity());
		
		// For example, version code 42 and name 1.2 give a first line of "<app label>: 1.2(42)".
		// Structure and tariff versions follow on their own lines.
		String strVerInfoBuild = "(" + verInfo.getVersionCode() + ")";
		String strVerInfoApp = getString(R.string.lbl_VerInfo_App);
		String strVerInfoAppVer = verInfo.getVersionName();
		String strVerInfoStruk = getString(R.string.lbl_VerInfo_Struk);
		String strVerInfoStrukVer = verInfo.getStructureVersion();
		String strVerInfoTm = getString(R.string.lbl_VerInfo_TM);
		String strVerInfoTmVer = MessageCatalog.getInstance(getActivity()).getTarifVersion();
		
		String strText = null;
		strText = strVerInfoApp + ": " + strVerInfoAppVer + strVerInfoBuild + "\n" + 
		  		  strVerInfoStruk + ": " + strVerInfoStrukVer + "\n" + 
				  strVerInfoTm + ": " + strVerInfoTmVer;
		
		// The null preference key is passed on for the version dialog.
		showInfoDialogWithTitle(getString(R.string.lbl_VerInfo), strText, null);
	}

    public int[] getSelection() {
        return selection;
    }

	/**
	 * should be overwritten by implementing class
	 */
	public void handleBackPressed() {
        Logger.debug(getScreenName(), "onBackPressed");
    }

    protected abstract String getScreenName();
	
    protected final int getActiveKvp() {
        final SharedPreferences prefs = PreferenceStore.getPreferences();
        // Defaults to 0 when ACTIVE_KVP has never been stored; getAgbUrl treats 0 as "no region
        // chosen".
        final int kvp = prefs.getInt("ACTIVE_KVP", 0);
        return kvp;
    }

    /**
     * A number the user entered in MobileNumberSettings wins. Otherwise the number comes from
     * DETECTED_MOBILE_NUMBER, which is refreshed from the SIM line number when READ_PHONE_STATE is
     * granted.
     */
    protected String getMobileNumber() {
        final MobileNumberSettings utils = new MobileNumberSettings(getActivity(), getResources());
        if (utils.hasNumber()) {
            return utils.getNumber();
        } else {
            final SharedPreferences prefs = PreferenceStore.getPreferences();

            String detectedMobileNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");
            if (PermissionHelper.hasPermission(getHtdActivity(), Manifest.permission.READ_PHONE_STATE)) {
                // Detection runs when no fragment has read the number yet in this process, or when
                // the stored value is empty, so an empty result is retried on the next call.
                if (!mobileNumberRequested || TextUtils.isEmpty(detectedMobileNumber)) {
                    TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    String mPhoneNumber = tMgr.getLine1Number();
                    if (StringUtils.isEmpty(mPhoneNumber)) {
                        // A missing line number is stored as an empty string rather than null, so
                        // later reads with the "" default stay consistent.
                        mPhoneNumber = "";
                    } else {
                        mPhoneNumber = PhoneNumberFormatter.format(mPhoneNumber);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("DETECTED_MOBILE_NUMBER", mPhoneNumber);
                    // commit writes synchronously, so the read below already sees the new value.
                    editor.commit();
                    mobileNumberRequested = true;
                }
            } else {
                // Request code 2; the result goes to the activity. This call does not wait, so the
                // stored value (often empty on first use) is returned right away.
                ActivityCompat.requestPermissions(getHtdActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        2);
            }

            final String mobileNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");
            return mobileNumber;
        }
    }

    protected boolean hasAcceptedAgbs() {
        // The "agbs" value is an integer bit mask of accepted terms types; a missing value counts
        // as 0. A non-numeric value makes parseInt throw.
        String agbsString = RegionDatabase.getInstance(getActivity()).getValue("agbs");
        if(TextUtils.isEmpty(agbsString)) agbsString = "0";
        int agbs = Integer.parseInt(agbsString);
        Logger.info(getScreenName(), "flags: " + agbs);
        Logger.info(getScreenName(), "ticket agb typ: " + FragmentRouter.getTicketSelection().getAgbType());
        // For example, stored "5" (bits 1 and 4) with agb type 4 gives 5 & 4 = 4 and so true; agb
        // type 2 gives 0 and so false.
        return (agbs & FragmentRouter.getTicketSelection().getAgbType()) > 0;
    }

    protected void acceptAgbs() {
        String agbsString = RegionDatabase.getInstance(getActivity()).getValue("agbs");
        if(TextUtils.isEmpty(agbsString)) agbsString = "0";
        int agbs = Integer.parseInt(agbsString);
        Logger.info(getScreenName(), "flags: " + agbs);
        Logger.info(getScreenName(), "ticket agb typ: " + FragmentRouter.getTicketSelection().getAgbType());
        // OR sets the bit for the current ticket's type and keeps the others. Stored 1 with type 4
        // becomes "5", and accepting type 4 again leaves it at 5.
        agbs |= FragmentRouter.getTicketSelection().getAgbType();
        RegionDatabase.getInstance(getActivity()).setValue("agbs", String.valueOf(agbs));
    }

    protected boolean hasUid() {
        final String uid = RegionDatabase.getInstance(getActivity()).getValue("uid");
        // True for any non-empty uid value.
        return uid.length() > 0;
    }

    protected String getCurrentTicketText() {
        // Uses the first ticket (index 0) of the current selection, converting its id with
        // PreferenceStore.fromId before the catalog lookup.
        final long item = FragmentRouter.getTicketSelection().getTicketId(0);
        final MessageCatalog catalog = MessageCatalog.getInstance(getActivity());
        return catalog.getTicket(0, PreferenceStore.fromId(item)).getText();
    }

    protected String getAgbUrl() {
        String kvp = RegionDatabase.getInstance(getActivity()).getValue("pkvp");
        int preselectedKvp = 0;
        // A null or non-numeric pkvp makes parseInt throw NumberFormatException; the catch leaves
        // 0, which falls through to the active value below.
        try {
            preselectedKvp = Integer.parseInt(kvp);
        } catch (NumberFormatException e) {
            // silent
        }
        if (preselectedKvp == 0) {
            preselectedKvp = getActiveKvp();
        }
        final String baseUrl = RegionDatabase.getInstance(getActivity()).getRegion(preselectedKvp).getUrl();
        // Removes every "register.flow" in the region URL and appends "agb.html", so a base ending
        // in ".../register.flow" becomes ".../agb.html".
        String url = baseUrl.replace("register.flow", "") + "agb.html";
        return url;
    }

    protected void setupSpinner(Spinner spinner, String selectedKey, String[] dataKeys, String[] dataValues, boolean hideFirst) {
        // hideFirst goes to the adapter, which can hide the placeholder item at position 0, as
        // built by populateSpinnerArrays.
        ArrayAdapter<?> adapter = new HideFirstItemAdapter(this,
                getActivity(),
                android.R.layout.simple_spinner_item,
                dataValues, hideFirst);

        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        // The index found in dataKeys is applied to a spinner showing dataValues, so both arrays
        // must be parallel, in the same order. When no key matches, the spinner keeps its default
        // position.
        final int index = indexOfValue(dataKeys, selectedKey);
        if (index >= 0) {
            spinner.setSelection(index);
        } else {
            Logger.info(getScreenName(), "Init spinner for " + selectedKey);
        }
    }

    /**
     * Returns the last matching index, or -1 when none matches. equals is called on each element,
     * so the array must not contain nulls, while value itself may be null.
     */
    protected int indexOfValue(String[] values, String value) {
        int ok = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value))
                ok = i;
        }
        return ok;
    }

    /**
     * types and names must each have at least paymentSystems.size() + 1 slots. Slot 0 holds the
     * "-" key and the prompt text, and the following slots follow the map's key iteration order;
     * for example, a map with 2 entries needs arrays of length 3.
     */
    protected void populateSpinnerArrays(Map paymentSystems, String[] types, String[] names, String selectItemText) {
        Iterator paymentTypes = paymentSystems.keySet().iterator();
        int i = 1;
        types[0] = "-";
        names[0] = selectItemText;
        while (paymentTypes.hasNext()) {
            types[i] = (String) paymentTypes.next();
            names[i] = (String) paymentSystems.get(types[i]);
            i++;
        }
    }

    public void sendClipTicketBroadcast() {
        String category = "clip_ticket_category";
        String action = "clip_ticket_action";
        // An implicit broadcast: only receivers whose filter matches both this action and this
        // category receive it.
        Intent clipTicketIntent = new Intent(action);
        clipTicketIntent.addCategory(category);
        getContext().sendBroadcast(clipTicketIntent);
    }
}
