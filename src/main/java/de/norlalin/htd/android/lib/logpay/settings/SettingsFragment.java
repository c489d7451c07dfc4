/*
 * Shows a list of settings entries built from the login state and the screen type, and turns a
 * tapped entry into navigation, a dialog or immediate work. Dialogs opened from the list report
 * back to onClick, which checks PIN input and sends the change request. The server answer comes
 * back through onDataAvailable, which stores the new PIN and confirms, or shows the balance. The
 * pendingPin field carries the new PIN between those two calls. Deleting data wipes the
 * preferences except the tariff structure version, rebuilds the region database, then moves to
 * region selection or closes the activity.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.RegionSelectionFragment;
import de.norlalin.htd.android.lib.config.ConfigFlags;
import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.MessageCatalog;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.ArrayList;

/**
 * One class serves three screens chosen by screenType: 0 is the main settings, 1 is safety (PIN),
 * and any other value is other settings. Menu entries are told apart only by their displayed text.
 */
public class SettingsFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, DialogResultListener {

    /**
     * Each dialog field is null until its menu entry is first used; a null field never equals a
     * clicked dialog, so onClick skips that branch.
     */
    private AppDialog pinChangeDialog;
    /**
     * Set from the balance reply in onDataAvailable; its buttons only cause a log entry in
     * onClick.
     */
    private AppDialog balanceDialog;
    private AppDialog deleteDataDialog;
    private AppDialog mediumDialog;
    private AppDialog personalDataDialog;

    private TextView versionText;
    private ListView listView;
    /**
     * Holds the label strings in display order; buildMenuItems replaces the list rather than
     * clearing it.
     */
    private ArrayList menuItems = new ArrayList();
    /**
     * Read once from the arguments in onCreate and fixed for the life of the instance.
     */
    private int screenType;
    /**
     * Null until a PIN change is sent; onClick sets it, and onDataAvailable reads it and then sets
     * it to "".
     */
    private String pendingPin;

    /**
     * The screen type travels in the argument bundle, which the system keeps when it recreates the
     * fragment, unlike a constructor parameter; onItemClick calls this with 1 and 2 for the
     * sub-screens.
     */
    public static SettingsFragment newInstance(int screenType) {
        Bundle b = new Bundle();
        b.putInt("screenType", screenType);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance, so create instances through it. A fragment built
        // directly has no arguments, and this call would throw.
        this.screenType = getArguments().getInt("screenType", 0);
    }

    /**
     * The list is left without an adapter here; onResume, which always runs after this, builds and
     * sets it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_setting_list, container, false);

        // Init the listview with items (which we'll add to dynamically so get a reference)
        listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        versionText =  view.findViewById(R.id.text_version);
        // The version text is fixed when the view is built, so a data version changed by
        // updateTariff shows only after the view is created again.
        versionText.setText(getVersionInfo());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so that changes in login state show after coming
        // back from login or registration.
        refreshList();
        // The default covers every screenType other than 0 and 1, like the last branch of
        // buildMenuItems.
        int titleId = R.string.item_other_settings;
        if (this.screenType == 0) {
            titleId = R.string.menu_Einstellungen;
        }else if(this.screenType == 1){
            titleId = R.string.item_safety;
        }
        // The title is set on every resume, so coming back from a sub-screen restores this
        // screen's title.
        showMessage(getString(titleId));
    }

    private void refreshList() {
        buildMenuItems();
        // The adapter holds plain labels. onItemClick maps a click back to an action by comparing
        // against these same strings.
        String[] listItems = (String[]) menuItems.toArray(new String[menuItems.size()]);
        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.menu_row_text_only, R.id.txt_title, listItems);
        listView.setAdapter(adapter);
    }

    /**
     * Which entries appear depends on screenType and on whether a user id exists. On screen 0 a
     * user with an id sees six entries, or seven when abo management is available, and a user
     * without one sees five, starting with register and login.
     */
    private void buildMenuItems() {
        // A fresh list each time keeps repeated resumes from appending duplicate entries.
        menuItems = new ArrayList();
        SharedPreferences regPrefs = PreferenceStore.getPreferences();
        // With no stored number the default "" leaves the logout label ending in a space, which
        // the prefix match in onItemClick still accepts.
        String regMOB = regPrefs.getString("REG_MOB", "");
        boolean hasUid = hasUid();
        if (this.screenType == 0) {
            if (hasUid) {
                // The phone number is appended to the logout label, so onItemClick must match it
                // with startsWith, not equals.
                menuItems.add(getString( R.string.menu_Logout) + " " + regMOB);
                // Like the medium entry on screen 1, this entry asks for a PIN through
                // showPinDialog before anything else happens.
                menuItems.add(getString(R.string.lbl_personal_data));

                menuItems.add(getString( R.string.item_payment_methods));

                // The abo management entry needs both a user id and ErrorStore reporting it
                // available at build time; it follows payment methods.
                if(ErrorStore.isAboManagementAvailable()) {
                    menuItems.add(getString(R.string.title_abo_management));
                }
            } else {
                menuItems.add(getString( R.string.polish_command_registrieren));
                menuItems.add( getString( R.string.btn_login));
            }
            menuItems.add(getString( R.string.item_safety));
            menuItems.add(getString( R.string.title_app_cfg));
            menuItems.add(getString( R.string.item_other_settings));
        } else if (this.screenType ==  1){
            if ( hasUid ) {
                menuItems.add(getString( R.string.menu_PinAendern ));
                menuItems.add( getString( R.string.title_PIN_vergessen));

                menuItems.add( getString( R.string.spinner_control_medium_header));
            } else {
                // Forgotten PIN is offered whether or not a user id exists.
                menuItems.add( getString( R.string.title_PIN_vergessen));
            }
        }  else {
            menuItems.add( getString( R.string.menu_Daten_aktualisieren));
            menuItems.add( getString( R.string.menu_DatenLoeschen));
        }
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Dispatch is by label text, so labels must stay distinct across all three screens. Two
        // equal labels would both run the first matching branch.
        String menuItem = (String) parent.getItemAtPosition(position);

       // The prefix test matches the logout label with any appended phone number; it runs before
       // all the exact matches.
       if( menuItem.startsWith(getText( R.string.menu_Logout ).toString()) ) {
            // Aktuelle Verbindung trennen und zum Startmenu wechseln
            RegionDatabase.getInstance(getActivity()).logout();
            ErrorStore.reset();
            ( (HTDActivity)getActivity() ).switchToMenuItem( R.id.btn_Home );
        } else if (  menuItem.equals(getString( R.string.lbl_personal_data) )) {
            // This opens the same kind of PIN dialog as the medium entry. onClick tells them apart
            // only by which field holds the dialog.
            this.personalDataDialog = AppDialog.showPinDialog(getActivity(), this, true);
        }else if (  menuItem.equals(getString( R.string.item_payment_methods) )) {
            this.showFragment( new PaymentMethodsFragment() );
        } else if (  menuItem.equals(getString( R.string.polish_command_registrieren) )) {
            ( (HTDActivity)getActivity() ).switchToMenuItem(880);
        } else if (  menuItem.equals(getString( R.string.btn_login) )) {
            ( (HTDActivity)getActivity() ).switchToMenuItem(R.id.btn_login);
        } else if (  menuItem.equals(getString( R.string.item_safety) )) {
            // Sub-screens are new instances of this class with screenType 1 or 2.
            this.showFragment( SettingsFragment.newInstance(1) );
        } else if (  menuItem.equals(getString( R.string.title_app_cfg) )) {
            ( (HTDActivity)getActivity() ).switchToMenuItem(R.string.title_app_cfg);
        } else if (  menuItem.equals(getString( R.string.item_other_settings) )) {
            this.showFragment( SettingsFragment.newInstance(2) );
        } else if (  menuItem.equals(getString( R.string.menu_PinAendern) )) {
            // The returned dialog is stored so onClick can recognise it; there its OK button
            // checks the PINs and sends the change request.
            pinChangeDialog = AppDialog.showChangePinDialog(getActivity(), this, true);
        } else if (  menuItem.equals(getString( R.string.title_PIN_vergessen) )) {
            ( (HTDActivity)getActivity() ).switchToMenuItem(R.string.title_PIN_vergessen );
        } else if (  menuItem.equals(getString( R.string.spinner_control_medium_header) )) {
            mediumDialog = AppDialog.showPinDialog(getActivity(), this, true);
        } else if (  menuItem.equals(getString( R.string.menu_Daten_aktualisieren) )) {
            // The update starts at once with no confirmation, unlike deletion, which waits for the
            // OK button of deleteDataDialog.
            updateTariff();
        } else if (  menuItem.equals(getString( R.string.title_abo_management) )) {
            ( (HTDActivity)getActivity() ).switchToMenuItem(660);
        } else if (  menuItem.equals(getString( R.string.menu_DatenLoeschen ))) {
            // Only the dialog is shown here; clearAppData runs from onClick after the positive
            // button.
            deleteDataDialog = AppDialog.showIconDialog(
                    getActivity(),
                    R.string.menu_DatenLoeschen,
                    R.string.msg_DatenLoeschen,
                    R.string.polish_command_ok,
                    this,
                    true );
        }
    }

    /**
     * Wird vom Requestprozess nach Abschluss des Requests aufgerufen
     */
    @Override
    public void onDataAvailable( String result ) {

        // Success is judged from ErrorStore, not from result; an empty error means OK. result
        // carries the name of the finished process.
        String errorCode = ErrorStore.getErrorMessage();
        Logger.info(getScreenName(), "onDataAvailable(" + result + ") = " + ( TextUtils.isEmpty(errorCode) == true ? "OK" : errorCode ) );

        if ( TextUtils.isEmpty(errorCode) == true )  {
            // This is the process name sent from onClick for pinChangeDialog, so pendingPin holds
            // the new PIN at this point.
            if ( result.equals( "generic.ChangePinProzess" ) ) {
                SharedPreferences regPrefs = PreferenceStore.getPreferences();

                String oldStoredPin = regPrefs.getString("STORED_PIN", "");
                SharedPreferences.Editor editor = regPrefs.edit();
                // neu gespeicherte PIN nur dann ändern wenn sie schon gespeichert wurde
                if (oldStoredPin.length() != 0) {
                    // pendingPin was set in onClick before the request was sent and is only valid
                    // until the response arrives.
                    editor.putString("STORED_PIN", pendingPin);
                }
                // neue verschlüsselte PIN speichern
                editor.putString("SVERSION_CODE",  (new de.norlalin.sys4.lib.CryptoManager(pendingPin)).getEncrypted() );
                // commit writes synchronously, so both values are stored before the confirmation
                // is shown.
                editor.commit();
                // The pending PIN is cleared once stored, so a later response cannot reuse it.
                pendingPin = "";

                // The PIN dialog was already dismissed at the end of onClick, so only this
                // confirmation remains on screen.
                showInfo(getString( R.string.msg_PinGeaendert ), false);

            } else if( result.equals( "generic.GetKontostandProzess" ) ){
            	// Stored so onClick can recognise it; the balance text is read from ErrorStore.
            	this.balanceDialog = (AppDialog) AppDialog.showTextDialog(
                        getActivity(),
                        R.string.menu_Kontostand,
                        ErrorStore.getBalanceText(),
                        R.string.polish_command_ok,
                        this,
                        true );
            }
        }  else  {
                // errorCode fills both arguments, where RegistrationFragment passes a separate
                // title as the second.
                super.showErrorDialog(errorCode, errorCode);
        }
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Dialogs are matched by identity against the fields that opened them. A field overwritten
        // by a second dialog no longer matches the first.
        if( dialog == pinChangeDialog ){
            if( which == DialogInterface.BUTTON_POSITIVE ){
                // Ok-Button wurde angewählt, Daten überprüfen
                String oldPinOrPw =  pinChangeDialog.getPinField1().getText().toString();
                String newPin =  pinChangeDialog.getPinField2().getText().toString();
                String newPinWdh =  pinChangeDialog.getPinField3().getText().toString();
                boolean checkFailed = false;

                // PINs must be 4 to 8 characters inclusive: "123" fails, "12345678" passes. Checks
                // run in order and only the first failure is shown.
                if ( (oldPinOrPw.length() < 4) || (oldPinOrPw.length() > 8) ) {
                    checkFailed = true;
                    showErrorDialog(
                            getString( R.string.msg_PINzuKurz ),
                            getString( R.string.msg_PINzuKurz ) );
                }
                else if ( (newPin.length() < 4) || (newPin.length() > 8) ) {
                    checkFailed = true;
                    showErrorDialog(
                            getString( R.string.msg_PINzuKurz ),
                            getString( R.string.msg_PINzuKurz ) );
                }
                else if ( newPin.compareTo(newPinWdh) != 0 )  {
                    // compareTo returns 0 only for identical strings, so "1234" and "12345" count
                    // as unequal, as do strings that differ only in case.
                    checkFailed = true;
                    showErrorDialog(
                            getString( R.string.msg_NeuePINsUngleich ),
                            getString( R.string.msg_NeuePINsUngleich ) );
                }
                if( checkFailed == false ){
                    // The same newPin is encrypted again in onDataAvailable when SVERSION_CODE is
                    // written.
                    de.norlalin.sys4.lib.CryptoManager CryMgr = new de.norlalin.sys4.lib.CryptoManager( newPin );

                    // The PIN is kept until onDataAvailable, which writes it to the preferences
                    // only after the server reports no error.
                    this.pendingPin = newPin;

                    // The body carries only the encrypted new PIN. The old PIN or password is
                    // passed as a separate argument.
                    RequestHelper.sendRequest(this,
                                  getActivity(),
                                  "generic.ChangePinProzess",
                                  "<changePin>" + CryMgr.getEncrypted() + "</changePin>",
                                  null,
                                  oldPinOrPw,
                                  null,
                                  true,
                                  false,
                                  true,
                                  false );
                }
            }
        } else if( dialog == balanceDialog ){
            // Any button of the balance dialog leads only to this log entry before the dialog is
            // dismissed.
            Logger.info(getScreenName(), "Kontostand wurde angezeigt");
        } else if( dialog == this.deleteDataDialog ){
            if( which == DialogInterface.BUTTON_POSITIVE ){
                // Runs only for the positive button; any other button just closes the dialog.
                clearAppData();
                Logger.info(getScreenName(),"Daten wurden gelöscht");
            }
        } else if( dialog == this.personalDataDialog ){
            if( which == DialogInterface.BUTTON_POSITIVE ){
                // Only field 2 of the PIN dialog is read, here and in the medium branch.
                String pin = personalDataDialog.getPinField2().getText().toString();

                // This is the same 4 to 8 range, written as greater than 3 and less than 9.
                // Outside it the dialog just closes with no message.
                if (pin.length() > 3 && pin.length() < 9) {
                    // The PIN is handed on as entered; no request is sent from here.
                    this.showFragment(ChangePersonalDataFragment.newInstance(pin));
                }
            }
        } else if( dialog == this.mediumDialog ){

            if( which == DialogInterface.BUTTON_POSITIVE ){
                String pin = mediumDialog.getPinField2().getText().toString();

                // The same rule as the personal data branch: "1234" opens ChangeUserKMFragment,
                // while "123" or a nine-character PIN only closes the dialog.
                if (pin.length() > 3 && pin.length() < 9) {
                    //Is in base fragment!
                    this.showFragment(ChangeUserKMFragment.newInstance(pin));
                }
            }
        }
        // Every dialog is dismissed here, including on the negative button and after a failed
        // check.
        dialog.dismiss();
    }



    /**
     * Loescht die ganzen Benutzerdaten und führt die Initialisierung durch
     *
     * eine Ausnahme ist die Versions-Nummer der Tarifstruktur. Diese wird
     * nicht ueberschrieben damit sie auf jeden Fall gespeichert bleibt
     *
     */
    private void clearAppData() {
        // clear() below removes every key in these preferences, so values read elsewhere in this
        // class, such as REG_MOB and STORED_PIN, are gone too when they are kept here.
        SharedPreferences regPrefs = PreferenceStore.getPreferences();
        // The tariff structure version is read before clear() and written back afterwards, so it
        // survives the wipe.
        String tsSrvVersion = regPrefs.getString("TARIF_STRUKTUR_VERSION", "");

        SharedPreferences.Editor editor = regPrefs.edit();
        editor.clear();
        // The wipe is committed at once, before the version is saved and the database recreated,
        // so it is already in effect for those steps.
        editor.commit();

        // Version des Programms speichern
        VersionInfo version = new VersionInfo( getActivity() );
        // The app version is saved again right after the wipe, since clear() removed it.
        version.saveVersion();

        Toast.makeText(getActivity(), getActivity().getString( R.string.msg_DatenGeloescht ), Toast.LENGTH_SHORT ).show();

        showMessage(getString(R.string.menu_Einstellungen));

        // Recreate database with default region data
        RegionDatabase.getInstance(getActivity()).recreate();

        // Data has been deleted, write back the Tariff Structure version ID saved earlier
        editor = regPrefs.edit();
        editor.putString("TARIF_STRUKTUR_VERSION", tsSrvVersion);
        // A second editor is used because the first was already committed; this write comes after
        // recreate, so the restored version is the last preference change made here.
        editor.commit();

        // With this flag set, the activity closes instead of offering region selection.
        boolean dontShowRegionswahl = new ConfigFlags( getActivity() ).isEnabled("dontShowRegionswahl");

        // Now select a new Region
        if( dontShowRegionswahl == false) {
            showFragment(new RegionSelectionFragment());
        } else {
            getActivity().finish();
        }
    }



    /**
     * Tarifstruktur aktualisieren
     */
    private void updateTariff(){
        // The editor is opened before parsing, but its change is only written at the commit below.
        SharedPreferences regPrefs = PreferenceStore.getPreferences();
        SharedPreferences.Editor editor = regPrefs.edit();

        // Tarifstruktur-Version auslesen Muster a.b.c
        String version = regPrefs.getString("ACTIVE_TM_VERSION", "0.0.0");

        String[] parts = StringUtils.splitVersion( version );

        // A non-numeric part, or fewer than three parts, throws here. The catch then refreshes the
        // region data, the stored version stays as it was, and the update still starts.
        try{
            // Erste Stelle != 0
            if( Integer.parseInt( parts[0] ) != 0 ){
                // Wenn Endung größer 0 sind, 0 setzen, sonst 100
                if( Integer.parseInt( parts[2] ) > 0 ){
                    // A stored "1.2.3" becomes "1.2.0" and "1.2.0" becomes "1.2.100", so repeated
                    // updates switch the last part between 0 and 100; with a first part of 0, such
                    // as "0.4.5", nothing changes.
                    parts[2] = "0";
                }else{
                    parts[2] = "100";
                }
            }

            // Only the first three parts are joined, so any further parts from splitVersion are
            // dropped.
            version = parts[0] + "." + parts[1] + "." + parts[2];
            editor.putString("ACTIVE_TM_VERSION", version );
        }catch( Exception e ){
            Logger.error( getScreenName(), e.getClass().getName() + " in Einstellungen - Tarif aktualisieren" );
            // Im Ausnahmefall wird versucht die Regionsdatenbankdaten zu aktualisieren
            RegionDatabase.getInstance(getActivity()).setKvpEnabled(getActiveKvp(), false);
        }

        // The commit comes before the update starts, so the changed version is already in the
        // preferences when it runs.
        editor.commit();

        // Updateprozess starten
        UpdateManager tfMgr = new UpdateManager( getActivity(), null );

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        tfMgr.start( getActivity(), display, getActiveKvp(), 0, true );
    }


    /**
     * Called once from onCreateView; it reads the versions through the activity, so the fragment
     * must be attached.
     */
    private String getVersionInfo(){
        VersionInfo version = new VersionInfo( getActivity() );
        // Result looks like "<label>: <app> 1.2(34), <data> <data version>".
        String infoText = getString( R.string.mi_VerInfo ) + ": " + getString( R.string.lbl_VerInfo_App ) + " ";
        infoText += version.getVersionName() + "(" + version.getVersionCode() + ")" + ", ";
        infoText += getString( R.string.lbl_data ) + " "  + MessageCatalog.getInstance(getActivity()).getTarifVersion();
        return infoText;
    }
}
