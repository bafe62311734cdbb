/*
 * A single-page preferences screen that rewrites some preferences' titles to show their current
 * value or state. initProperties runs propertyChanged once per key to set the initial titles. The
 * same method handles later changes. Keys without a branch here leave their titles untouched.
 */
package com.elnorio.specexamdemo;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.elnorio.abcde.PrefActivity;
import com.elnorio.abcde.services.auth.AccountFetcher;
import com.elnorio.abcde.services.auth.AuthToken;

public class SettingsActivity extends PrefActivity {

	@Override
	public int getPreferenceResourceId() {
		return R.xml.settings_headers;
	}

	@Override
	public boolean isSinglePage() {
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void propertyChanged(PreferenceScreen ps,SharedPreferences sharedPreferences, String key) {
		if ( key.equals("question_delay") ) {
			Preference prf = ps.findPreference(key);
			// Shows the stored delay, or 0.8 when none is stored, followed by the unit.
			if ( prf != null ) prf.setTitle(sharedPreferences.getString(key,"0.8")+" secondi");
		} else if ( key.equals("stats_name") ) {
			EditTextPreference prf = (EditTextPreference)ps.findPreference(key);
			if ( prf != null ) { 
				Account acc = AccountFetcher.getAccountByType(this,AuthToken.GOOGLE);
				String saved = sharedPreferences.getString(key,"");
				String s = saved.length() > 0 ? saved : acc != null ? acc.name.replace("@gmail.com","") : "Anonimo";
				prf.setTitle(s);
				// Stores a derived default so later reads find it. When a name was already stored,
				// saved equals s and nothing is written.
				if ( !saved.equals(s) ) sharedPreferences.edit().putString("stats_name",prf.getTitle().toString()).commit();
			}
		} else if ( key.equals("stats_pname") ) {
			Preference prf = ps.findPreference(key);
			if ( prf != null ) prf.setTitle(sharedPreferences.getString(key,"Galeno"));
		} else if ( key.equals("question_click") ) {
			CheckBoxPreference prf = (CheckBoxPreference)ps.findPreference(key);
			// The title describes the current mode: click to continue when checked, wait to
			// continue otherwise.
			if ( prf != null ) prf.setTitle(prf.isChecked()?"Clicca per continuare":"Aspetta per continuare");
		}
	}
	
	@Override
	public void initProperties(PreferenceScreen ps,SharedPreferences sharedPreferences) {
		propertyChanged(ps,sharedPreferences,"question_delay");
		propertyChanged(ps,sharedPreferences,"question_click");
		// stats_allow and stats_anonymous have no branch in propertyChanged, so these two calls
		// change nothing.
		propertyChanged(ps,sharedPreferences,"stats_allow");
		propertyChanged(ps,sharedPreferences,"stats_name");
		propertyChanged(ps,sharedPreferences,"stats_pname");
		propertyChanged(ps,sharedPreferences,"stats_anonymous");
	}
	
}
