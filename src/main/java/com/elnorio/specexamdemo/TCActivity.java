/*
 * A preference screen for setting up custom tests, whose action bar item starts a test built for
 * the current page. Page 0 builds a test from the custom_* preferences. Pages 1 and 2 target the
 * last category together with the stored curspecidx: page 1 asks for a random mix that includes
 * errors and slow questions, and page 2 asks for errors only with a 6000-question count. Each page
 * launches QuestionActivity with the test's JSON, or shows an empty-test dialog when the factory
 * returns ERROR. propertyChanged keeps the titles of the question-count and category preferences
 * in step with their stored values.
 */
package com.elnorio.specexamdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.PrefActivity;
import com.elnorio.abcde.dialogs.DialogFactory;

public class TCActivity extends PrefActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		action_bar_menu_id = R.menu.activity_tc;
		super.onCreate(savedInstanceState);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.menu_tc:
				Intent ii;
				Test t;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// page_id comes from PrefActivity and names the page currently shown. Every inner
				// case returns, so no case falls through to the outer default.
				switch(page_id){
					case 0: // Custom test
						ii = BaseActivity.prepareIntent(this, QuestionActivity.class, "T", "title",
								"Test Personalizzato", "testname", "Custom0");
						// The category string is custom_nc parsed as an int, so "3" gives "3". A
						// stored value that is not numeric makes parseInt throw, and so does a
						// non-numeric custom_nq.
						t = TestFactory.createTest(""+
										Integer.parseInt( prefs.getString("custom_nc", "0")),	// category
										prefs.getBoolean("custom_random",false), // random?
										prefs.getBoolean("custom_error",false),  // errors?
										prefs.getBoolean("custom_slow",false),   // slow?
										prefs.getBoolean("custom_rare",false),   // rare?
										prefs.getBoolean("custom_starred",false),//starred?
                                        false,  // fail?
										Integer.parseInt( prefs.getString("custom_nq", "10")),   // number of questions
										-1);

						// This only records the shuffle flag in the test. The questions are
						// shuffled as question() reads them.
						t.shuffle(prefs.getBoolean("custom_shuffle",false));
						if(t.type == Test.ERROR) {
							DialogFactory.runNormalMessageDialog(this,"Test Vuoto","Attenzione");
						} else {
							ii.putExtra("test",t.toJson());
							startActivity(ii);
						}
						
						return true;
					case 1:
						int howmany = Integer.parseInt( prefs.getString("custom_nq", "10"));
						// This category string names two values, so 5 categories and curspecidx 2
						// give "4,2".
						t = TestFactory.createTest(""+(DB.categories.length-1)+","+App.permaLoad("curspecidx",Integer.class),	                           // category
										true, // random?
										true,  // errors?
										true,   // slow?
										false,   // rare?
										false,//starred?
                                        false,
										howmany,   // number of questions
										-1);
						ii = BaseActivity.prepareIntent(this, QuestionActivity.class, "R", "title",
								"Ripasso", "testname", "Custom1");
						if(t.type == Test.ERROR) {
							DialogFactory.runNormalMessageDialog(this,"Test Vuoto","Attenzione");
						} else {
							ii.putExtra("test",t.toJson());
							startActivity(ii);
						}
						return true;
					case 2:
						t = TestFactory.createTest(""+
										(DB.categories.length-1)+","+App.permaLoad("curspecidx",Integer.class),	                           // category
										prefs.getBoolean("custom_random",false), // random?
										true,  // errors?
										false,   // slow?
										false, //rare
										false, //starred
                                        false, //fail
										6000,   // number of questions
										-1);
						t.shuffle(prefs.getBoolean("custom_shuffle",false));
						ii = BaseActivity.prepareIntent(this, QuestionActivity.class, "R", "title",
								"Finale", "testname", "Custom2");
						if(t.type == Test.ERROR) {
							DialogFactory.runNormalMessageDialog(this,"Test Vuoto","Attenzione");
						} else {
							ii.putExtra("test",t.toJson());
							startActivity(ii);
						}
						return true;
					default:
						return false;
				}
			default:
				return false;
		}
	}

	@Override
	public void propertyChanged(PreferenceScreen ps, SharedPreferences sharedPreferences, String key) {
		  // Only custom_nq and custom_nc are handled, and any other key is ignored. The key must
		  // not be null.
		  if(key.equals("custom_nq")) {
	        	ListPreference mListPreference = (ListPreference)ps.findPreference(key);
	        	if(mListPreference != null) {
	        		// The title shows the stored count, "10" when none is stored, followed by a
	        		// fixed suffix.
	        		mListPreference.setTitle(sharedPreferences.getString(key, "10")+" domande");
	        	}
		  	} else if (key.equals("custom_nc")){
		      	ListPreference mListPreference = (ListPreference)ps.findPreference(key);
	        	if(mListPreference != null) {
	        		// The title shows the label of the selected entry rather than its stored
	        		// value.
	        		mListPreference.setTitle(mListPreference.getEntry());
	        	}
 		  }
	}

	@Override
	public void initProperties(PreferenceScreen ps, SharedPreferences sharedPreferences) {
        // Running the change handler for both keys sets the titles before any preference changes.
        propertyChanged(ps,sharedPreferences,"custom_nq");
        propertyChanged(ps,sharedPreferences,"custom_nc");
	}

	@Override
	public int getPreferenceResourceId() {
		return R.xml.pref_headers;
	}
	
	@Override
	public boolean hasFirstPageActionBar() {
		return isMultiplePane();
	}

}
