package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.database.RegionDatabase;
import de.norlalin.htd.android.lib.util.ActiveKvpHolder;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ErrorStore;
import de.norlalin.htd.android.lib.util.Logger;
import de.norlalin.htd.android.lib.util.PreferenceStore;
import de.norlalin.htd.android.lib.util.RequestHelper;

/**
 * Templates updaten
 */

public class UpdateTemplateManager implements DialogResultListener
{
    private String logTag = "UpdateTemplateManager";
    private Context context; // App Context
    private int kvpId = 0;
    private Display display;

    public UpdateTemplateManager(Context context, int kvpId, Display display)
    {
        this.context = context;
        this.display = display;
        // -1 means use the stored active KVP, which is also written into ActiveKvpHolder.
        // kvpId goes into the requests and keys the stored template version.
        if (kvpId == -1) {
            SharedPreferences pp = PreferenceStore.getPreferences();
            this.kvpId = pp.getInt("ACTIVE_KVP", -1);
            ActiveKvpHolder.kvpId = this.kvpId;
        } else {
            this.kvpId = kvpId;
        }
    }

    /**
     * Template-Version vergleichen und bei Abweichung neues Template laden
     */
    @Override
    public void onDataAvailable(String processName)
    {
        // The process name is not checked; every result runs this comparison.
        String currentServerTemplateVersion = ErrorStore.getCurrentTemplateVersion();
        RegionDatabase regionDb = RegionDatabase.getInstance(this.context);
        String appTemplateVersion = regionDb.getTemplateVersion(this.kvpId);

        Logger.info(logTag,"Template version:"+currentServerTemplateVersion);
        Logger.info(logTag,"old template version:"+appTemplateVersion);

        // Template Version pruefen --------------------------------------
        if (appTemplateVersion.equals(currentServerTemplateVersion) == false)
        {
            // Any difference in the version string triggers a download. 240x64 is used only when
            // there is no display.
            int width = 240;  // default
            int height = 64;  // default
            if (this.display != null) {
                width = this.display.getWidth();
                height = this.display.getHeight();
            }

            String content = "<downloadTemplate width=\"" + width + "\" height=\"" + height + "\" color=\"32\" kvpId=\"" + this.kvpId + "\"/>";
            // The download result comes to its own listener: the new version is saved only once
            // the template has arrived, so a failed download is fetched again later.
            RequestHelper.sendRequest(p_Process -> {
                if (ErrorStore.getErrorMessage().length() == 0) {
                    // neue Templateversion wird gesavet ------------------------
                    regionDb.setTemplateVersion(this.kvpId, currentServerTemplateVersion);
                    Logger.info(logTag,"updated template version from "+appTemplateVersion+" to "+currentServerTemplateVersion);
                }
            }, this.context, "generic.DownloadProzess", content, null, null, null, false, false, true, true);
        }
    }

    /**
     * Aktuelle Template-Version vom Server anfordern
     */
    public void downloadTemplate()
    {
        String content = "<downloadVersionTemplate kvpId=\""+ this.kvpId +"\"/>";
        // The answer arrives at onDataAvailable above.
        RequestHelper.sendRequest(this, this.context, "generic.DownloadProzess", content, null, null, null, false, false, true, false);
    }
}
