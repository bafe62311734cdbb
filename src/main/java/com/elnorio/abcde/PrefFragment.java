/*
 * Shows one preference page of a PrefActivity on API 11 and later. It loads the XML resource named
 * in its arguments and reports itself through setPrefListeners. On resume it registers for
 * changes, runs initProperties and records its page id in the host. Changes and menu inflation go
 * back to the host, which must be a PrefActivity because every callback casts getActivity() to it.
 */
package com.elnorio.abcde;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * sets and manages a Preference Fragments automatically
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Page number from the "id" argument, 0 when missing; copied to the host on each resume.
     */
    protected int id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
        if (b != null) {
            String xmlf = b.getString("xml_res");
            String xmlp = getActivity().getPackageName();
            id = b.getInt("id");
            // Resolved by name at run time, so "xml_res" must name an xml resource in the host's
            // package.
            int xmlid = getActivity().getResources().getIdentifier(xmlf, "xml", xmlp);
            addPreferencesFromResource(xmlid);
            // Without this, onCreateOptionsMenu is not called for this page.
            setHasOptionsMenu(true);
            ((PrefActivity) getActivity()).setPrefListeners(this);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without arguments there is no preference screen to follow.
        if (getPreferenceScreen() == null) return;
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ((PrefActivity) getActivity()).initProperties(getPreferenceScreen(),
                getPreferenceScreen().getSharedPreferences());
        ((PrefActivity) getActivity()).setCurrentPageId(id);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getPreferenceScreen() != null)
        {
            this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * A page gets its activity's menu when the activity shows none itself, as sub-pages do below
     * API 11.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        PrefActivity pa = (PrefActivity) getActivity();
        if (pa.action_bar_menu_id != 0 && !pa.hasFirstPageActionBar()) inflater.inflate(pa.action_bar_menu_id, menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        ((PrefActivity) getActivity()).propertyChanged(getPreferenceScreen(), sp, key);
    }
}
