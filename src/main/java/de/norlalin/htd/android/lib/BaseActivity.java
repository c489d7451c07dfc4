/*
 * FragmentActivity base whose onCreate calls AppInitializer.init with the application after the
 * framework's own creation, so each subclass that calls super.onCreate triggers that setup.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import de.norlalin.htd.android.lib.util.AppInitializer;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppInitializer.init(getApplication());
    }
}
