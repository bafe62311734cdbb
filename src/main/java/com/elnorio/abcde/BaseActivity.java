/*
 * Base activity that gives each screen instance its own preferences file, named from the local
 * class name and the id extra, saving its state there through Status on every pause and loading it
 * on resume. It registers itself and an InnerBus on the shared Otto bus between onResume and
 * onPause, offers fragments a ToFragment producer and a map of named fragments, and builds launch
 * intents that carry a timestamp, the id and string or JSON extras. It also acts as an
 * expansion-file download client, connecting its stub in onStart, disconnecting it in onStop and
 * forwarding state and progress to APK.
 */
package com.elnorio.abcde;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.elnorio.abcde.services.apk.APK;
import com.elnorio.abcde.services.auth.AuthService;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends SherlockFragmentActivity implements IDownloaderClient {

	/**
	 * Event that carries a fragment to subscribers such as DataFromFragment.
	 */
	public static class FromFragment {
		public BaseFragment fragment;
		public FromFragment(BaseFragment fragment) {
			this.fragment=fragment;
			
		}
		
	}

	/**
	 * Event made by DataToFragment, so a subscriber that registers for ToFragment receives this
	 * activity at once.
	 */
	public static class ToFragment {
		public BaseActivity activity;
		public ToFragment(BaseActivity activity) {
			this.activity=activity;
		}
	}


	public IDownloaderService mRemoteService;
	public IStub mDownloaderClientStub;


	
	protected InnerBus innerBus;
	
	public boolean needDownload;
	
	protected int action_bar_menu_id;
	/**
	 * Set in onRestart and never cleared, so once the activity has come back from being stopped,
	 * every later onResume skips loadStatus.
	 */
	private boolean restarted;
	public String id = "";
	protected String TAG;
	protected SharedPreferences _prefs;
	protected long _timestamp;
	protected boolean status_from_intent;
	protected DisplayMetrics dm;

	
	protected Map<String,BaseFragment> fragments = new HashMap<String,BaseFragment>();
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A zero menu id inflates nothing; returning true still lets the options menu show.
		if (action_bar_menu_id != 0) {
			getSupportMenuInflater().inflate(action_bar_menu_id, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return false;
	}
	
	
	public ActionBar actionBar() {
		return getSupportActionBar();
	}

	public FragmentManager fragmentManager() {
		return getSupportFragmentManager();
	}

	public BaseFragment getFragment(String name) {
		return fragments.get(name);
	}

	protected void putFragment(String name,BaseFragment bf) {
		if (name!=null)
			fragments.put(name, bf);
	}
	protected void delFragment(String name) {
		fragments.remove(name);
	}


	
	
	public void loadFragmentStatus(BaseFragment bf) {
		// Fragment state shares this activity's preferences file, under the key "fragment_" plus
		// the fragment's id.
		Status.load(_prefs, "fragment_"+bf.id, bf);
	}
	public void saveFragmentStatus(BaseFragment bf) {
		Status.save(_prefs, "fragment_"+bf.id, bf);
	}

	
	
	
	@Override
	protected void onStart() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}
	
    @Override
    public void onRestart() {
      super.onRestart();
      restarted=true;
    }

	
	@Override
	public void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registration in onResume; Otto throws when an object with handlers
		// is unregistered without being registered, so the two must stay balanced.
		Abcde.bus().unregister(this);
		Abcde.bus().unregister(innerBus);
		saveStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!restarted) {
			// Status is loaded before registering, so the ToFragment producer called at
			// registration already sees the loaded state.
			loadStatus();
		}
	    Abcde.bus().register(innerBus);
		Abcde.bus().register(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dm = getResources().getDisplayMetrics();
		
		
		Intent ii = getIntent();
		
		innerBus = new InnerBus(this);


		// A launch with no extras, or without an id extra, leaves id empty, so such instances
		// share one preferences file.
		if (ii.getExtras()!=null) id = ii.getExtras().getString("id");
		if (id==null) id="";
		
		
		
		
		TAG  = getLocalClassName();
		
		_prefs = getSharedPreferences(TAG+"_"+id, MODE_PRIVATE);
		
		_timestamp = getPrefLong("timestamp");
		status_from_intent = false;
		// A timestamp newer than the stored one marks a fresh launch: stored 1000 and extra 1500
		// stores 1500 and sets status_from_intent; a later onCreate with the same intent, as after
		// reload, finds 1500 not less than 1500 and leaves the flag false.
		if (ii.getExtras()!=null)
			if (_timestamp < ii.getExtras().getLong("timestamp", 0) ) {
			_timestamp = ii.getExtras().getLong("timestamp", 0);
			setPref("timestamp", _timestamp);
			status_from_intent=true;
		}
		logmsg("CREATE with id "+id+"@"+_timestamp+" :: "+status_from_intent);
	}
	
	
	public void initStatus() {};
	
	public void saveStatus() {
		Status.save(_prefs, id, this);
	}
	
	public void loadStatus() {
		Status.load(_prefs, id,this);
	}
	
	public void clearStatus() {
		Status.clear(_prefs, id,this);
	}


	
	public String getPrefString(String name) {
		return _prefs.getString(name,null);
	}

	public boolean getPrefBoolean(String name) {
		return _prefs.getBoolean(name,false);
	}

	public int getPrefInteger(String name) {
		return _prefs.getInt(name,0);
	}

	public long getPrefLong(String name) {
		return _prefs.getLong(name,0);
	}



	public void setPref(String name,String value) {
		SharedPreferences.Editor ed = _prefs.edit();
		ed.putString(name, value);
		ed.commit();
	}

	public void setPref(String name,boolean value) {
		SharedPreferences.Editor ed = _prefs.edit();
		ed.putBoolean(name, value);
		ed.commit();
	}

	public void setPref(String name,int value) {
		SharedPreferences.Editor ed = _prefs.edit();
		ed.putInt(name, value);
		ed.commit();
	}

	public void setPref(String name,long value) {
		SharedPreferences.Editor ed = _prefs.edit();
		ed.putLong(name, value);
		ed.commit();
	}


	
	public String getIntentString(String name) {
		return getIntent().getStringExtra(name);
	}

	public <T> T getIntentJson(String name,Class<? extends T> cl) {
		return Abcde.gson().fromJson(getIntent().getStringExtra(name),cl);
	}

	public int getIntentInt(String name) {
		int i=0;
		try {
			// Reads the extra as a string, as prepareIntent stores it; a missing or non-numeric
			// value yields 0.
			i = Integer.parseInt(getIntent().getStringExtra(name));
		} catch (Exception x) {
			
		}
		return i;
	}

	
	public <T> T recoverFromString(String json, Class<T> t) {
		return Abcde.gson().fromJson(json, t);
	}

	public <T> T recoverFromIntentString(String name, Class<T> t) {
		return recoverFromString(getIntentString(name),t);
	}

	
	public void onButton(View v) {}


	@Subscribe public void DataFromFragment(FromFragment o) {}
	
	@Produce public ToFragment DataToFragment() {
        return new ToFragment(this);
    }
	
	
	protected void logmsg(String msg) {
	}

	protected void log(String msg) {
	}

	@Override
	public String toString() {
		return TAG;
	}

	/**
	 * Writes into another activity's preferences file, named by its class name as
	 * getLocalClassName gives it (TAG) and id. A null value removes the key.
	 */
	public void saveInActivityStatus(Class<? extends BaseActivity> where, String id, String name, String value) {
		// Strips the app package and its dot so the name matches getLocalClassName, e.g. package
		// a.b and class a.b.ui.Main give "ui.Main", so id 7 opens the file "ui.Main_7".
		String local = where.getName().startsWith(getPackageName()+".") ? where.getName().substring(getPackageName().length()+1) : where.getName();
		SharedPreferences tempprefs = getSharedPreferences(local+"_"+id, MODE_PRIVATE);
		SharedPreferences.Editor ed = tempprefs.edit();
		if (value!=null)
			ed.putString(name, value);
		else
			ed.remove(name);
		ed.commit();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		AuthService.onActivityResult(this, requestCode, resultCode, data);

	}

	public static Intent prepareJsonIntent(Activity caller,Class<? extends BaseActivity> act, String id,Object...objs) {
		
        Intent ii = new  Intent(caller, act);
        ii.putExtra("timestamp", System.currentTimeMillis());
        ii.putExtra("id", id);
        if (objs!=null) {
        	// objs holds key and value pairs in turn; each key becomes a string and each value
        	// Gson JSON for getIntentJson to read back, and an odd count makes the last objs[i+1]
        	// read run past the array.
        	for (int i=0;i<objs.length; i+=2) {
        		ii.putExtra(objs[i].toString(), Abcde.gson().toJson(objs[i+1]));
        	}
        }

        return ii;
	}
	
	

	public static Intent prepareIntent(Activity caller,Class<? extends BaseActivity> act, String id,Object...objs) {
		
        Intent ii = new  Intent(caller, act);
        ii.putExtra("timestamp", System.currentTimeMillis());
        ii.putExtra("id", id);
        if (objs!=null) {
        	for (int i=0;i<objs.length; i+=2) {
        		// Values are stored with toString, to be read back by getIntentString or
        		// getIntentInt; a null value throws here.
        		ii.putExtra(objs[i].toString(), objs[i+1].toString());
        	}
        }

        return ii;
	}
	
	
    
    public static void runActivity(BaseActivity caller,Class<? extends BaseActivity> act, String id,Object...objs) {
        caller.startActivity(prepareIntent(caller,act,id,objs));
    }
    
    public static void runActivityAndFinish(BaseActivity caller,Class<? extends BaseActivity> act, String id,Object...objs) {
        runActivity(caller,act,id,objs);
        caller.finish();
    }


	public void reload() {
		// Restarts this activity with its own intent and no transition animations; the intent
		// keeps its old timestamp, so onCreate in the new instance leaves status_from_intent
		// false.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
	 	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	 	finish();
	
	 	overridePendingTransition(0, 0);
	 	startActivity(intent);
		
	}
	
	
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Gives the service this client's messenger so it can send its updates here;
		// mDownloaderClientStub must already be set, as it is the stub that connected in onStart.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		
	}
	@Override
	public void onDownloadStateChanged(int newState) {
		APK.onStateChanged(this, newState);
	}
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		APK.showProgress(this,progress);
	}

}
