package com.elnorio.abcde;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;

/* **************************************************************************
 * This is the extended version of SherlockFragment
 * 
 * in order to implement common activity-less logics
 * all SherlockFragments in this application should
 * extend BaseFragment too.
 */

public abstract class BaseFragment extends SherlockFragment {
    protected String TAG; // tag for system logs

    protected DisplayMetrics dm; // display values for this fragment
    protected ActionMode mActionMode; // the CAB variable for this fragment
    protected ActionMode.Callback mActionModeCallback; // the CAB view callbacks for this fragment

    /**
     * When true, this fragment's status is saved to the activity on pause and reloaded from it on
     * resume.
     */
    public boolean permaSave;

    @Status.inStatus
    public String id;

    /**
     * Creates fc through its no-arg constructor and reads args as name/value pairs, storing each
     * value as JSON under its name. An odd count throws ArrayIndexOutOfBoundsException. Returns
     * null when fc cannot be instantiated. A name such as "_count" is later copied by
     * loadArguments into the public field count.
     */
    public static <T extends BaseFragment> T newInstance(final Class<T> fc, final String id, final Object... args) {
        Bundle b;
        try {
            T f = fc.newInstance();
            f.id = id;
            // An empty args array still attaches an empty Bundle; only an explicit null leaves the
            // arguments unset.
            if (args != null) {
                b = new Bundle();
                for (int i = 0; i < args.length; i += 2) {
                    f.saveThing(args[i].toString(), b, args[i + 1]);
                }

                f.setArguments(b);
                return f;
            }
            else return f;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Replaces any existing arguments with name/JSON pairs in the format saveThing writes, so
     * getArgs and loadArguments can read them.
     */
    public BaseFragment setArgs(Object... oo) {
        Bundle b = new Bundle();
        for (int i = 0; i < oo.length; i += 2) {
            b.putString(oo[i].toString(), Abcde.gson().toJson(oo[i + 1]));
        }
        setArguments(b);
        return this;
    }

    /**
     * Throws NullPointerException when no arguments were set; for a missing name Gson gets null
     * and returns null.
     */
    public <T> T getArgs(final String name, final Class<T> t) {
        return Abcde.gson().fromJson(this.getArguments().getString(name), t);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers under id only once the activity exists. onDestroyView removes the same id, so
        // the two calls must stay paired.
        this.getMyActivity().putFragment(id, this);
    }

    /*
     * returns the parent activity extending {@code BaseActivity}
     */
    public BaseActivity getMyActivity() {
        return (BaseActivity) this.getSherlockActivity();
    }

    public void setPermanentStatus(final boolean yesno) {
        permaSave = yesno;
    }

    /*
     * @ see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering before the save keeps bus events from changing fields while their status
        // is written.
        Abcde.bus().unregister(this);
        if (permaSave) {
            this.getMyActivity().saveFragmentStatus(this);
        }

        this.logmsg("PAUSE");

        // Any running CAB ends whenever the fragment leaves the foreground.
        this.stopCAB();
    }

    /*
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (permaSave) {
            // Status is reloaded before registering on the bus, so handlers only ever see restored
            // fields.
            this.getMyActivity().loadFragmentStatus(this);
        }
        Abcde.bus().register(this);
        this.logmsg("RESUME");
    }

    /*
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the putFragment from onActivityCreated using the same id.
        this.getMyActivity().delFragment(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.logmsg("STOP");
    }

    public void saveThing(String name, Bundle bundle, Object obj) {
        bundle.putString(name, Abcde.gson().toJson(obj));
    }

    /**
     * Returns null for an absent key instead of handing it to Gson.
     */
    public <T> T loadThing(String name, Bundle bundle, final Class<T> c) {
        String json = bundle.getString(name);
        if (json == null) return null;
        else return Abcde.gson().fromJson(json, c);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveStatus already writes id under "_id", since the field is public and @inStatus; the
        // next line writes the same key again.
        this.saveStatus(outState);
        saveThing("_id", outState, id);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        dm = this.getResources().getDisplayMetrics();

        this.logmsg("CREATING...");

        // Only id is read from saved state here, and only if newInstance has not set it. Other
        // fields come from the arguments, which may also overwrite id when they hold "_id".
        if (bundle != null) {
            this.logmsg("CREATE FROM STATUS");
            if (id == null) {
                id = loadThing("_id", bundle, String.class);
            }
        }
        if (this.getArguments() != null) {
            this.logmsg("CREATE FROM ARGUMENTS" + this.getArguments());
            this.loadArguments(this.getArguments());
        }
    }

    /*
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container the fragment has no view, so prepareView is not called.
        if (container == null) return null;
        return this.prepareView(inflater, container, savedInstanceState);
    }

    /*
     * called by onCreateView() to lay-out the fragment
     */
    public abstract View prepareView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * notifies the fragment change via bus
     */
    public void fragmentStatusChanged() {
        // The event carries this fragment itself.
        Abcde.bus().post(new BaseActivity.FromFragment(this));
    }

    /**
     * this methods override allow to perform the desired Activity status switching just after the message is sent.
     * 
     * @param bf
     *            the message sent by the activity
     */
    @Subscribe
    public void activityStatusChanged(BaseActivity.ToFragment bf) {
    };

    /*
     * allows the Fragment to save its own info
     */
    public void saveStatus(final Bundle bundle) {
        Status.save(bundle, this);
    }

    /*
     * allows the Fragment to restore its own info
     */
    public void loadArguments(final Bundle arguments) {
        Status.load(arguments, this);
    }

    /*
     * logs a message (used inside other methods and overrideable for DEBUG)
     */
    protected void logmsg(final String msg) {
    }

    protected void log(final String msg) {
    };

    /*
     * template virtual method implemented should be overriden for onClick methods
     */
    public void onButton(final View v) {
    }

    /*
     * returns a public variable of the Activity
     */

    @SuppressWarnings("unchecked")
    public <T> T getActivityData(final String name, final Class<T> cl) {
        // getField sees only public fields, inherited ones included. Every failure is logged and
        // yields null. Because the cast is unchecked, a wrong cl shows up as ClassCastException at
        // the caller.
        try {
            Field f = this.getMyActivity().getClass().getField(name);
            return (T) f.get(this.getMyActivity());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    };

    public void setActivityData(final String name, final Object o) {
        try {
            // Field.set unboxes for primitive fields. A null or mismatched value raises
            // IllegalArgumentException, which is only logged.
            Field f = this.getMyActivity().getClass().getField(name);
            f.set(this.getMyActivity(), o);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public String getActivityString(final String name) {
        return this.getActivityData(name, String.class);
    }

    /**
     * get the system ActionBar
     * 
     * @return the parent activity's ActionBar
     */
    public ActionBar actionBar() {
        return this.getMyActivity().actionBar();
    }

    /**
     * initiates ActionMode CAB
     */
    protected void startCAB() {
        this.logmsg("mActionMode START " + mActionMode + " " + mActionModeCallback);
        // A second call refreshes the running mode instead of starting another. Without a callback
        // nothing starts.
        if (mActionMode == null) {// if is NULL starts the SherlockActionMode CAB
            if (mActionModeCallback != null) {
                this.logmsg("mActionMode ON");
                // The host activity must be a SherlockFragmentActivity.
                mActionMode = ((SherlockFragmentActivity) this.getActivity()).startActionMode(mActionModeCallback);
            }
        }
        else {// if is not NULL invalidates it (cleans the ActionMode CAB)
            this.logmsg("mActionMode INVALIDATE");
            mActionMode.invalidate();
        }
    }

    /**
     * stop the ActionMode CAB
     */
    protected void stopCAB() {
        // finish() ends the mode; mActionMode itself is not cleared here.
        if (mActionMode != null) { // if SherlockActionMode CAB is ON
            mActionMode.finish();
        }
        this.logmsg("mActionMode OFF");
    }

    /**
     * sets the AciontMode CAB callback. Used for the inflating and broadcasting of the actionbar
     */
    protected void setCABCallback(final ActionMode.Callback callback) {
        mActionModeCallback = callback;
        this.logmsg("mActionMode =" + callback);
    }

}
