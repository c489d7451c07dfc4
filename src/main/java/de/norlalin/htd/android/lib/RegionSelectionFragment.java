/*
 * Shows the user's regions (organisations) from the local database, groups regions that share a
 * subregion name, and lets the user pick, refresh or disable one, or search the server by text or
 * by GPS position. onCreateView must run first because onResume and finalizeList use the search
 * field, list view and prefs it sets up. finalizeList rebuilds the grouped, sorted list from the
 * database. Server answers come back through onDataAvailable, and tariff downloads report through
 * onUpdateEvent. The listFetchActive flag decides whether list positions refer to the local
 * entries or to the search results held in allRegions, and SearchRunnable sets and clears it after
 * a 600 ms typing pause.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.hsm.HsmManager;
import de.norlalin.htd.android.lib.logpay.LogpayFeatureCache;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateEvent;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.ContextMenuCallback;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RegionGroup;
import de.norlalin.htd.android.lib.util.RegionItem;
import de.norlalin.htd.android.lib.util.RegionType;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.ipsi.OrganisationFetchTask;

public class RegionSelectionFragment  extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateListener, ContextMenuCallback, DialogResultListener {

    private SharedPreferences prefs;

    private ListView listView = null;
    /**
     * Mixed list of RegionItem and RegionGroup objects that backs entryAdapter; finalizeList
     * rebuilds it, and searchResultEntry also replaces it.
     */
    private ArrayList entries = new ArrayList();


    /**
     * Last server search result; while listFetchActive is true, a list position indexes into this
     * vector rather than into entries.
     */
    private Vector allRegions = new Vector();
    private RegionListAdapter regionAdapter = null;

    private RegionListAdapter entryAdapter = null;
    private TarifUpdateManager updateManager = null;

    private int selectedPosition = -1;
    private int unusedCounter = 0;

    private RegionItem selectedRegion = null;
    private AppDialog optionsDialog = null;

    private ImageButton localizeButton = null;
    private ImageButton searchButton = null;
    private EditText searchField = null;

    /**
     * While true, finalizeList keeps the current entries instead of reloading them from the
     * database.
     */
    private boolean searchMode = false;

    /**
     * Package-private because SearchRunnable clears it once the query falls below three
     * characters.
     */
    boolean listFetchActive = false;

    private Handler searchHandler = null;
    
    /**
     * Last posted debounce task, kept so the next keystroke or onPause can cancel it.
     */
    private Runnable pendingSearch = null;

    @Override
    public void onResume() {
        super.onResume();

        // A new manager is created on each resume and this fragment registers for its events,
        // which arrive in onUpdateEvent.
        updateManager = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
        updateManager.addListener(this);

        final int activeRegionId =  PreferenceStore.getPreferences().getInt ("ACTIVE_KVP", -1);

        entries.clear();
        entries.addAll(RegionDatabase.getInstance(getActivity()).getRegionEntries(activeRegionId));

        // With nothing stored locally, the full region list is requested; the answer arrives in
        // onDataAvailable.
        if (entries.size() == 0) {
            RequestHelper.sendRequest(this,
                    getActivity(),
                    "generic.ListOrganisationProzess",
                    null, "listOrganisations",
                    null,
                    null,
                    true,
                    false,
                    true,
                    false);
        }

        showMessage(getString(R.string.menu_Regionswechsel));

        // Rebuilds the grouped list from the database so a region change made elsewhere shows up.
        applySearchFilter(searchField.getText().toString());
    }

    @Override
    public void onDataAvailable(String r) {
        Logger.info("Regionswahl", "onDataAvailable(" + r + ")");

        Vector regions = null;

        final String errorMessage = ErrorStore.getErrorMessage();

        // An empty error message means the request succeeded; anything else is shown with the
        // timeout text.
        if (errorMessage.length() == 0) {
            if (r.compareTo("generic.ListOrganisationProzess") == 0) {

                // A full list request (not a search) replaces the stored regions: zero results is
                // an error, exactly one is stored and selected at once, more are only stored.
                if (listFetchActive == false) {

                    regions = ErrorStore.getOrganisations();

                    if (regions.size() == 0) {
                        showErrorDialog(ErrorStore.getErrorMessage(),
                                getActivity().getString(R.string.err_keine_region));
                    } else if (regions.size() == 1) {
                        RegionDatabase.getInstance(getActivity()).storeRegions(regions);
                        selectRegion((RegionItem) regions.get(0));
                    } else {
                        RegionDatabase.getInstance(getActivity()).storeRegions(regions);
                    }

                    entries.clear();
                    entries.addAll(regions);
                } else {
                    // Search results are shown as a flat list with their own adapter, without
                    // grouping, and are kept in allRegions so taps can be mapped back by position.
                    regions = ErrorStore.getFoundOrganisations();

                    allRegions.clear();
                    List allItems = new ArrayList();
                    allItems.addAll(regions);
                    allRegions.addAll(regions);

                    regionAdapter = new RegionListAdapter(getActivity(), allItems, R.layout.regions_row);
                    listView.setAdapter(regionAdapter);

                    if (regions.isEmpty()) {
                        AppDialog.showInfoDialog(getActivity(),
                            R.string.noRegionFoundTitle,
                            R.string.noRegionFound,
                            0,
                            new DismissDialogListener(this),
                            true);

                    }
                }
            } else {
                ((HTDActivity)getActivity()).refreshDrawer();
            }
            // Only the local list is regrouped; in search mode the result adapter set above must
            // stay on the list view.
            if (listFetchActive == false) {
                finalizeList("", regions);
            }
        } else {
            showErrorDialog(errorMessage, getActivity().getString(R.string.msg_Timeout));
        }
        showMessage(getString(R.string.menu_Regionswechsel));
        ((HTDActivity)getActivity()).highlightButton(R.id.btn_Regionen);
    }

    void applySearchFilter(final String searchTerm) {
        finalizeList(searchTerm, null);
    }

    /**
     * Regions that name subregions are collected into one group per subregion name and removed
     * from the top level. For example, with A and B in subregion X and C in Y, X becomes a group
     * holding A and B, while C stays a top-level row because its group has a single member.
     */
    private void finalizeList(final String searchTerm, Vector regions) {
        Logger.info("Regionswahl", "finalizeList");

        // 3 stepss

        // 1. prüfen nach 1:n-Beziehungen
        // 2. wenn 1:n-Beziehungen: eine Group anlegen
        // 3. jedem 1:n-Element die entsprechende Group zuordnen

        final int activeRegionId = prefs.getInt ("ACTIVE_KVP", -1);
        // After a search or localize request the current entries are kept; otherwise the list
        // restarts from the database with the active region marked.
        if (searchMode == false) {
            entries.clear();
            entries.addAll(RegionDatabase.getInstance(getActivity()).getRegionEntries(activeRegionId));
        }

        final HashMap<String, RegionGroup> groups = new HashMap<String, RegionGroup>();

        for (Iterator i = entries.iterator(); i.hasNext();) {
            Object o = i.next();

            if (o instanceof RegionItem) {
                RegionItem e = (RegionItem) o;
                e.setActiveId(activeRegionId);

                boolean movedToGroup = false;

                // A region listed under several subregions is added to each of their groups.
                if (e.getSubregionString().length() > 0) {
                    Vector v = e.getSubregionNames();
                    for (Iterator vi = v.iterator(); vi.hasNext();) {
                        String subregionName = (String) vi.next();

                        if (groups.containsKey (subregionName)) {
                            RegionGroup sc = groups.get(subregionName);
                            sc.addEntry((RegionItem) o);
                        } else {
                            RegionGroup sc = new RegionGroup();
                            sc.setActiveId (activeRegionId);
                            sc.setName (subregionName);
                            sc.addEntry((RegionItem) o);
                            groups.put(subregionName, sc);
                        }

                        if (e.getId() != activeRegionId) {
                            movedToGroup = true;
                        }

                    }
                }

                // Removal goes through the iterator so the loop over entries stays valid.
                if (movedToGroup == true) {
                    i.remove();
                }
            } else {
                Logger.error (getScreenName(), "Das sollte hier eigentlich NICHT möglich sein!");
            }
        }

        // finally
        // aus den groups den warensatz bauen

        Set keys = groups.keySet();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String subregionName = (String) i.next();
            RegionGroup c = groups.get(subregionName);

            if (c.getEntries().size() == 0) {
                Logger.error (getScreenName(), "Wie ist das möglich?");
                groups.remove(subregionName);
            } else {
                // A group with one member is not shown as a group; its region goes back to the top
                // level unless it is already there.
                if (c.getEntries().size() == 1) {
                    RegionItem ee = (RegionItem) c.getEntries().get(0);

                    if (entries.contains(ee) == false) {
                        entries.add(ee);
                    }

                    groups.remove(c);
                } else {
                    entries.add(c);
                }
            }
        }

        for (Iterator i = keys.iterator(); i.hasNext();) {
            String subregionName = (String) i.next();
            RegionGroup c = groups.get(subregionName);

            // Each group's members are put in natural order through a TreeSet; members that
            // compare as equal are kept only once.
            TreeSet ts = new TreeSet();
            ts.addAll(c.getEntries());

            c.getEntries().clear();
            c.getEntries().addAll(ts);
        }


        // If grouping leaves a single group as the only row, its members are listed directly
        // instead.
        if ((entries.size () == 1) && (entries.get(0) instanceof RegionGroup)) {
            RegionGroup cc = (RegionGroup) entries.get(0);
            entries.clear();
            entries.addAll(cc.getEntries());
        }

        // Verdammte Sortierung
        TreeSet ss = new TreeSet();
        ss.addAll(entries);
        entries.clear();
        entries.addAll(ss);

        // The list is given a new adapter and both tap listeners, which also undoes the
        // search-result adapter set in onDataAvailable.
        entryAdapter = new RegionListAdapter(getActivity(), entries, R.layout.stop_row);
        listView.setAdapter(entryAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    void selectRegion(final RegionItem selected) {
        // The global region id is set first because the download path below and onItemLongClick
        // read it.
        ActiveKvpHolder.kvpId = selected.getId();// Last selected region

        ErrorStore.setRegionType(RegionType.UNKNOWN);

        // Region-specific state (region type, payment feature cache, the update event) is cleared
        // before switching.
        LogpayFeatureCache.getInstance().clearCache();

        updateManager.setEvent(UpdateEvent.REGION_CHANGED);

        // A region already held locally takes effect at once and the screen goes home. Otherwise
        // only a tariff download starts, and onUpdateEvent switches home when it finishes without
        // an error.
        if (selected.isStored() == true) {
            // Die Region ist schon im Cache vorhanden.

            FragmentRouter.setDataManager(MessageCatalog.getInstance(getActivity()));

            final String overrideURL = selected.getOverrideUrl();
            // The override URL is applied only when it is non-null and non-empty.
            if (null != overrideURL && !overrideURL.isEmpty()) {
                FragmentRouter.getDataManager(getActivity()).setTargetUrlOverride(overrideURL);
            }

            PreferenceStore.saveActiveRegion(getActivity(), selected.getId());

            // Wir reseten das Filterfeld für den nächsten Aufruf.
            applySearchFilter("");

            showMessage(getString(R.string.menu_Regionswechsel));
            showTitledPage("Regionswahl",false);
            ((HTDActivity)getActivity()).switchToMenuItem(R.id.btn_Home);

            // Leaves search-result mode so later taps index the local entries again.
            listFetchActive = false;

            updateManager.checkTarifVersion();

        } else {
            // Region noch nicht vorhanden: Tarif-Update starten.
            updateManager.startDownload (ActiveKvpHolder.kvpId);
        }

        // Runs for both paths, after the region id has been set.
        ConfigLoader.load(getActivity());

        ((HTDActivity)getActivity()).highlightButton(R.id.btn_Regionen);
        ((HTDActivity)getActivity()).refreshDrawer();

        HsmManager.reset();
    }

    /**
     * Linear scan of the top-level entries for a RegionItem with the same id; groups are skipped,
     * and null is returned when nothing matches.
     */
    private Object findEntryById(RegionItem selected) {
        Object o = null;
        int id = selected.getId();

        for (Iterator i = entries.iterator(); i.hasNext();) {
            o = i.next();

            if (o instanceof RegionItem) {
                if (((RegionItem) o).getId() == id) {
                    return o;
                }
            }
        }

        return null;
    }
    /**
     * In search mode the server result at position is mapped to the local database entry with the
     * same id; null if there is none.
     */
    private Object searchResultEntry(int position) {
        // Side effect: entries is reloaded from the database for this region id before the lookup.
        final int regionId = ((RegionItem)allRegions.get(position)).getId();
        entries.clear();
        entries.addAll(RegionDatabase.getInstance(getActivity()).getRegionEntries(regionId));

        return findEntryById((RegionItem)allRegions.get(position));
    }

    @Override
    public void onItemClick (AdapterView<?> parent, final View view, int position, long id) {
        Object o = null;

        if (listFetchActive == false) {
            // In normal mode the position refers to the rows built by finalizeList.
            o = entries.get(position);
        } else {
            // In search mode a null entry means the tap is ignored.
            o = searchResultEntry(position);
            // The search field is cleared only after a region is chosen, so its text watcher
            // schedules a new debounce that restores the local list.
            selectedPosition = position;
        }

        if (o != null) {
            if (o instanceof RegionItem) {
                selectRegion((RegionItem)o);

                searchField.setText("");

                searchMode = false;
            } else {
                // A tapped group opens a detail screen listing its members.
                if (o instanceof RegionGroup) {
                    openSubFragment((RegionGroup)o);
                }
            }
        }
    }

    @Override
    public View onCreateView (final LayoutInflater li, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        super.onCreateView(li, viewGroup, savedInstanceState);

        // Views and prefs are set up here because onResume and finalizeList depend on them.
        final View vg = li.inflate(R.layout.frag_list_filter, viewGroup, false);

        prefs =  PreferenceStore.getPreferences();

        searchField = vg.findViewById(R.id.frag_list_edittext);
        searchField.setOnKeyListener(this);
        searchField.addTextChangedListener(this);

        localizeButton = vg.findViewById(R.id.btnLocalizeOrt);
        localizeButton.setVisibility(View.VISIBLE);
        localizeButton.setOnClickListener(this);

        searchButton = vg.findViewById(R.id.btn_suche);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);

        listView = vg.findViewById(R.id.main_listview);

        return vg;
    }

    @Override
    public void onDialogAction(Dialog dialog, int button, int item, String text) {
        // item is the string resource id of the chosen menu command, as listed in onItemLongClick;
        // selectedRegion was set there.
        if (dialog == optionsDialog) {
            if (item == R.string.polish_command_delete) {
                // Delete only disables the region in the database, then the list is rebuilt
                // without it.
                RegionDatabase.getInstance(getActivity()).setKvpEnabled(selectedRegion.getId(), false);
                applySearchFilter("");
            } else if (item == R.string.polish_command_select) {
                selectRegion(selectedRegion);
            } else if (item == R.string.menu_Aktualisieren) {
                // Refresh re-downloads the tariff for this region and makes it the current region
                // id.
                ActiveKvpHolder.kvpId = selectedRegion.getId();
                updateManager.setEvent(UpdateEvent.REGION_CHANGED);
                updateManager.startDownload(selectedRegion.getId());
            } else if (item == R.string.regliste_aktualisieren) {
                searchField.setText("");
                searchMode = false;

                RequestHelper.sendRequest(this,
                        getActivity(),
                        "generic.ListOrganisationProzess",
                        null, "listOrganisations",
                        null,
                        null,
                        true,
                        false,
                        true,
                        false);
            }

            optionsDialog.dismiss();
            // Cleared so a later dialog action cannot act on a region that is no longer selected.
            selectedRegion = null;
        }
    }


    @Override
    public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {
        // The position is mapped the same way as in onItemClick; groups get no menu.
        final Object o = listFetchActive == false ? entries.get(position) : searchResultEntry(position);
        if (o instanceof RegionItem) {
            selectedRegion = (RegionItem)o;

            int[] values = null;
            int[] commands;

            // The active stored region can only be refreshed; other stored regions can also be
            // selected or disabled; regions not held locally can only be selected or trigger a
            // list reload.
            if (selectedRegion.isStored() == true) {
                if (selectedRegion.getId() == ActiveKvpHolder.kvpId) {
                    commands = new int[] {
                            R.string.menu_Aktualisieren,
                            R.string.regliste_aktualisieren
                    };
                    values = new int[] {
                            0,
                            0
                    };
                } else {
                    commands = new int[] {
                            R.string.polish_command_select,
                            R.string.menu_Aktualisieren,
                            R.string.polish_command_delete,
                            R.string.regliste_aktualisieren
                    };
                    values = new int[] {
                            0, 0, 0, 0
                    };
                }
            } else {
                commands = new int[] {
                        R.string.polish_command_select,
                        R.string.regliste_aktualisieren
                };
                values = new int[] {
                        0, 0, 0
                };
            }

            optionsDialog = AppDialog.showContextMenuByIds(getActivity(), commands, values, "", this);
            optionsDialog.show();
        }
        // Returning true consumes the long press so onItemClick does not also fire.
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main_menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base fragment gets the first chance to handle the item.
        boolean processed = super.onOptionsItemSelected(item);
        
        if ((processed == false) && (item.getItemId() == R.id.menu_item_UpdateList)) {
            searchField.setText("");
            searchMode = false;

            // The stored regions are reset for the current region id before the full list is
            // requested again.
            RegionDatabase.getInstance(getActivity()).resetRegions(ActiveKvpHolder.kvpId);

            RequestHelper.sendRequest(this,
                    getActivity(),
                    "generic.ListOrganisationProzess",
                    null, "listOrganisations",
                    null,
                    null,
                    true,
                    false,
                    true,
                    false);
            processed = true;
        }

        return processed;
    }


    @Override
    public void onClick(View view) {
        String xml = null;
        // Localize sends the last known position as the request payload; without location access
        // an error dialog explains why, depending on whether the permission is missing.
        if (view == localizeButton) {

            if (((HTDActivity)getActivity()).isLocating()) {
                // Wir haben einen Fix und können die Daten schicken
                final Location location = ((HTDActivity)getActivity()).getLastLocation();

                // With no last location the payload stays empty but not null, so a request is
                // still sent.
                xml = "";
                if (location != null) {
                    xml = "<gps>" +
                            "<longitude>" + location.getLongitude() + "</longitude>" +
                            "<latitude>" + location.getLatitude() + "</latitude>" +
                            "</gps>";
                }
                searchField.setText("");
                // Keeps finalizeList from reloading the database list while the result is pending.
                searchMode = true;
            } else {
                if (!PermissionHelper.hasPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showErrorDialog(getString(R.string.err_no_loc_permission), "GPS nicht verfügbar");
                } else {
                    showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
                }
            }
        } else {
            if (view == searchButton) {
                if (searchField.getText().length() > 0) {
                    // The entered text is HTML-encoded so it cannot break the XML payload.
                    xml = "<search>" + TextUtils.htmlEncode(searchField.getText().toString()) + "</search>";
                    searchMode = true;
                } else {
                    // An empty search field returns to the local list without a request.
                    searchMode = false;
                    applySearchFilter("");
                }
            }
        }

        // Only a localize with a fix or a non-empty search sets xml, so only these send a request.
        if (xml != null)  {
            RequestHelper.sendRequest(this,
                    getActivity(),
                    "generic.ListOrganisationProzess",
                    xml, "listOrganisations",
                    null,
                    null,
                    true,
                    false,
                    true,
                    false);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean r = false;

        if (v == searchField) {
            r = false;
            // Enter triggers the same search as the search button, only once per key release.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (searchField.getText().length() > 0) {
                    final String xml = "<search>" + TextUtils.htmlEncode(searchField.getText().toString()) + "</search>";
                    searchMode = true;

                    RequestHelper.sendRequest(this,
                            getActivity(),
                            "generic.ListOrganisationProzess",
                            xml, "listOrganisations",
                            null,
                            null,
                            true,
                            false,
                            true,
                            false);
                } else {
                    searchMode = false;
                    applySearchFilter("");
                }
                // The Enter key is consumed so the field does not also handle it.
                r = true;
            }
        }
        return r;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        final String eingabe = editable.toString().trim();

        // The handler is created on first use on the calling thread, which is the UI thread for
        // text callbacks.
        if (searchHandler == null) {
            searchHandler = new Handler();
        } else {
            // Vorgang unterbrechen
            if (pendingSearch != null) {
                // Each keystroke cancels the previous pending search, so only the text after a 600
                // ms pause is used; for example, typing "abcd" quickly runs one search for "abcd".
                searchHandler.removeCallbacks(pendingSearch);
            }
        }

        // SearchRunnable starts a server fetch for more than two characters; for shorter text it
        // returns to the local list if search results were showing.
        pendingSearch = new SearchRunnable(this, eingabe);

        // nach 600ms starten lassen
        searchHandler.postDelayed(pendingSearch, 600);
    }

    /**
     * A search still waiting for the typing pause must not run once this screen has left.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchHandler != null) {
            // removeCallbacks with a null runnable is allowed.
            searchHandler.removeCallbacks(pendingSearch);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    protected String getScreenName() {
        // Also used as the log tag in this class.
        return "Regionswahl";
    }

    private void openSubFragment(RegionGroup entry) {

        Logger.debug(getScreenName(), "openSubFragment 4 " + entry.getName());

        final Bundle bundle = new Bundle();
        // The group is passed as a serializable argument, and this fragment is set as the target
        // of the detail screen.
        bundle.putSerializable("keyOrgListEntryContainer", entry);

        final RegionGroupFragment detailFragment = new RegionGroupFragment();
        detailFragment.setArguments(bundle);
        detailFragment.setTargetFragment(this, 0);

        showFragment(detailFragment);
    }

    /**
     * The trimmed query text is passed as the request payload. Setting listFetchActive switches
     * onDataAvailable and onItemClick to the search-result list.
     */
    final void startOrganisationFetch(String xml) {
        Dialog d = AppDialog.showWorkingDialog(getActivity());

        OrganisationFetchTask l = new OrganisationFetchTask(this, d, "generic.ListOrganisationProzess", xml);
        l.execute(new String[]{"", "inf", null});

        listFetchActive = true;
    }

    @Override
    public void onUpdateEvent(UpdateEvent ue) {
        // A stored region has already switched home at once; a download after its tariff version
        // check finds this screen gone.
        if (getActivity() == null) {
            return;
        }
        final String errorMessage = ErrorStore.getErrorMessage();

        // An empty error message means the download succeeded, so the app goes to the home screen.
        if (errorMessage.length() == 0) {
            ((HTDActivity)getActivity()).switchToMenuItem(R.id.btn_Home);
        } else {
            showErrorDialog(errorMessage, getActivity().getString(R.string.msg_Timeout));

            // While search results are shown, the list stays as is so their positions remain
            // valid.
            if (listFetchActive == false) {
                applySearchFilter("");
            }

            showMessage(getString(R.string.menu_Regionswechsel));
            ((HTDActivity)getActivity()).highlightButton(R.id.btn_Regionen);
        }
    }

}
