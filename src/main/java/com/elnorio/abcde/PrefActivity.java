/*
 * Builds a preference screen in one of two ways, chosen by platform level. Below API 11 each
 * screen is a whole activity, loaded from the XML resource named in the intent. From API 11 the
 * activity builds headers and each page is a PrefFragment, unless isSinglePage asks for one screen
 * loaded directly. Whichever of the activity or a fragment holds the visible screen registers for
 * changes on resume, unregisters on pause, and forwards each change to propertyChanged.
 */
package com.elnorio.abcde;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;

import java.util.List;

/**
 * sets and manages a Preference Activity automatically (for Android API <3.0 it loads only the first section)
 */

@SuppressWarnings("deprecation")
public abstract class PrefActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Page shown: below API 11 it comes from the "id" intent extra (0 when absent); otherwise
     * PrefFragment sets it on each resume.
     */
    protected int page_id;
    /**
     * Menu resource for the action bar; 0 means neither this activity nor PrefFragment inflates
     * any menu.
     */
    protected int action_bar_menu_id;
    /**
     * Name of a sub-page's XML resource, taken from the intent below API 11; null marks the top
     * page, which loads getPreferenceResourceId() instead.
     */
    protected String xml_res;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API7 BLOCK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            xml_res = getIntent().getStringExtra("xml_res");
            if (xml_res == null) this.loadPreferencesCompat(getPreferenceResourceId());
            else this.loadPreferencesCompat(getResources().getIdentifier(xml_res, "xml",
                    getPackageName()));

            page_id = getIntent().getIntExtra("id", 0);
        }
        // END API7 BLOCK
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // A single-page subclass on API 11 or later builds no headers, so its only screen is
        // loaded here.
        super.onPostCreate(savedInstanceState);

        // API11 EXCLUSIVE BLOCK
        if (isSinglePage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.loadPreferencesCompat(getPreferenceResourceId());
        // END API11 EXCLUSIVE BLOCK
    }

    @SuppressLint("NewApi")
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadPreferences(target);
    }

    @Override
    public void onResume() {
        super.onResume();

        // API7 BLOCK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isSinglePage()) {
            // Only in these cases does the activity hold the preference screen; with headers each
            // PrefFragment registers for its own page, so onPause must test the same condition.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                    this);
            this.initProperties(getPreferenceScreen(), getPreferenceScreen().getSharedPreferences());
        }
        // END API7 BLOCK
    }

    @Override
    public void onPause() {
        super.onPause();

        // API7 BLOCK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isSinglePage()) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                    this);
        }
        // END API7 BLOCK
    }

    public abstract int getPreferenceResourceId();

    public void setCurrentPageId(int _id) {
        page_id = _id;
    }

    public void loadPreferencesCompat(int id) {

        addPreferencesFromResource(id);
        // Null tells the hook that the activity holds the screen, while PrefFragment passes
        // itself; both overloads do nothing unless overridden.
        setPrefListeners(null);
    }

    public void setPrefListeners(PrefFragment pf) {

    }

    public void setPrefListeners() {

    }

    @SuppressLint("NewApi")
    public void loadPreferences(List<PreferenceActivity.Header> target) {
        // API11 EXCLUSIVE BLOCK
        if (!isSinglePage()) loadHeadersFromResource(getPreferenceResourceId(), target);
        // END API11 EXCLUSIVE BLOCK
    }

    public boolean hasFirstPageActionBar() {
        return true;
    }

    public boolean isSinglePage() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // API7 BLOCK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (action_bar_menu_id != 0) {
                // Below API 11 the top page shows the menu only if hasFirstPageActionBar allows
                // it, and every sub-page always shows it. For example, with hasFirstPageActionBar
                // false the top page has no menu, but a page opened with xml_res "x" has one.
                if (this.hasFirstPageActionBar() && (xml_res == null)) getSupportMenuInflater().inflate(
                        action_bar_menu_id, menu);
                else if (xml_res != null) getSupportMenuInflater()
                        .inflate(action_bar_menu_id, menu);

            }
            // END API7 BLOCK
        }
        // API11 EXCLUSIVE BLOCK
        else {
            // From API 11 the activity shows the menu only for hasFirstPageActionBar; otherwise
            // each PrefFragment inflates it.
            if ((action_bar_menu_id != 0) && (this.hasFirstPageActionBar())) getSupportMenuInflater().inflate(
                    action_bar_menu_id, menu);
        }
        // END API11 EXCLUSIVE BLOCK
        return true;
    }

    /**
     * isMultiPane exists only from API 11, so older levels report one pane.
     */
    @SuppressLint("NewApi")
    public boolean isMultiplePane() {
        // API11 EXCLUSIVE BLOCK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;
        // END API11 EXCLUSIVE BLOCK
        else return isMultiPane();
    }

    /*
     * PREFERENCES INTERFACE-MANAGING METHODS
     */

    public abstract void initProperties(PreferenceScreen pfs, SharedPreferences sf);

    public abstract void propertyChanged(PreferenceScreen pfs, SharedPreferences sf, String key);

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        this.propertyChanged(getPreferenceScreen(), prefs, key);
    }
}
