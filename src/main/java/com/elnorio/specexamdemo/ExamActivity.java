/*
 * Main menu screen of the quiz app: it shows a list of entries, loads or rebuilds the question
 * database in the background on each resume, and sends list taps and menu items to other screens
 * or to chains of dialogs. Dialog outcomes come back through the @Subscribe handlers
 * onDialogChoice and onDialogResult, matched by the numeric id given when each dialog was created.
 * startQuestions and askLimits fill the fields tt, tname, tst and thecat, which those handlers
 * read later. The DbUpdate task is detached in onPause and picked up again in onResume, and the
 * view switcher moves from the loading message to the list when the task finishes.
 */
package com.elnorio.specexamdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.dialogs.BaseDialog;
import com.elnorio.abcde.dialogs.BaseDialogOptions;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ExamActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Import task bound to this activity; it is handed to App.park in onPause and taken back with
     * App.unpark in onResume.
     */
    private DbUpdate dbtask;
    private ProgressBar progress;
    private ImageAdapter adapter;
    private ViewSwitcher switcher;
    private TextView msg;
    private SharedPreferences prefs;
    /**
     * QuestionActivity intent prepared by startQuestions and launched later by a dialog handler
     * once the user has answered.
     */
    private Intent tt;
    /**
     * tname is the preference key of the chosen test; tst is the test JSON saved under that key,
     * or null when there is none.
     */
    private String tname,tst;
    /**
     * range_start and range_end are the question range picked in dialogs 2 and 3; thecat is the
     * category index that selects TestFactory.NQ entries and builds tests.
     */
    private int range_start,
                range_end,
                range_min,
                range_max,
                thecat;
    /**
     * Current specialty index and its name, reloaded by restoreSpec; row 7 shows cspc, and rows 1
     * and 7 use ispc as their category.
     */
    private Integer ispc;
    private String cspc;
    
    /**
     * Runs DB.resetStats off the UI thread behind a modal progress dialog, then reports the
     * outcome in an alert.
     */
    public class ResetStat extends AsyncTask<Integer,Integer,Boolean>{
        ProgressDialog progressDialog; 
        @Override
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(ExamActivity.this, "", "Azzero le Statistiche...");
        }
        @Override
        protected Boolean doInBackground(Integer ... i){
            // The integer passed to execute is not read; only a null argument array gives false,
            // and any exception from resetStats also gives false.
            if(i==null) return false;
            try {
                DB.resetStats();
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            AlertDialog.Builder b=new AlertDialog.Builder(ExamActivity.this);
            b.setTitle(android.R.string.dialog_alert_title);
            b.setMessage(result ? "Statistiche Azzerate" : "Errore di Azzeramento");
            b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){@Override
                public void onClick(DialogInterface dlg, int which) {dlg.dismiss();}});
            b.create().show();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two reset items only open a yes/no dialog (ids 10 and 11), and only while the
        // database is not locked; the answer arrives in onDialogChoice.
        switch (item.getItemId()) {
            case R.id.menu_settings:
               startActivity(new Intent(this,SettingsActivity.class));
                break;
            case R.id.menu_synch:
                startActivity(new Intent(this,SynchActivity.class));
                 break;
            case R.id.menu_about:
                startActivity(new Intent(this,InfoActivity.class));
                 break;
            case R.id.menu_stats: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.quizapp.example/api/specexam/allstats.php"));
                startActivity(intent);
            }
               break;
            case R.id.menu_online: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.quizapp.example/SpecializzazioneMedicina"));
                startActivity(intent);
            }
               break;
            case R.id.menu_reset: if(canGo()) DialogFactory.runDialog(this,DialogFactory.newYesNoDialog(10, R.string.reset_stat_title,0, R.string.reset_stat_msg),"");
                 break;
            case R.id.menu_reset_db: if(canGo()) DialogFactory.runDialog(this,DialogFactory.newYesNoDialog(11, R.string.reset_db_title,0, R.string.reset_db_msg),"");
                 break;
        }
        // Returns true for every item, so selections with unmatched ids are also consumed here.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content view so the base activity inflates this menu into the action bar.
        action_bar_menu_id=R.menu.activity_main;
        setContentView(R.layout.activity_main);
        progress=(ProgressBar) findViewById(R.id.progressBar);
        ListView gv =(ListView) findViewById(R.id.main_list);
        // Built from two parallel arrays: the row texts and the drawable names resolved per row by
        // the adapter.
        adapter=new ImageAdapter(getResources().getStringArray(R.array.MainDesc),getResources().getStringArray(R.array.MainImg));
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        switcher=(ViewSwitcher)findViewById(R.id.main_switcher);
        msg =(TextView)findViewById(R.id.main_msg);
        // This preference file holds the FirstTime flag, which onResume reads and DbUpdate clears.
        prefs=getSharedPreferences("tests",Activity.MODE_PRIVATE);
    }
    
    /**
     * Called on each resume and after a specialty is picked in dialog 30, so the fields match the
     * persisted values.
     */
    public void restoreSpec(){
        ispc =App.permaLoad("curspecidx", Integer.class);
        cspc =App.permaLoad("curspec", String.class);
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // The task keeps running after the activity pauses; detaching it keeps its callbacks off
        // this instance, and parking it lets the next onResume, possibly on a new instance,
        // reattach it.
        if (dbtask!=null) {
            dbtask.setActivity(null);
            App.park("DBTASK", dbtask);
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // What's-new dialog keyed by the app version code; its id 100 makes onDialogChoice open
        // Settings once it is answered.
        BaseDialog bd=DialogFactory.newWhatsNewDialog("whatsnew2"+AbcdeApp.info.versionCode,100,0,R.string.wn_title, R.string.wn_message, true);
        if(bd!=null) DialogFactory.runDialog(this,bd, "whatsnew2");
        restoreSpec();
        boolean ft=prefs.getBoolean("FirstTime", true); 
        if (ft) msg.setText("Creo i Test..."); else msg.setText("Carico i Test...");
        // A parked task is reattached, and setActivity replays its finish if it already ended;
        // otherwise a new task starts and checks whether an import is needed.
        dbtask=(DbUpdate) App.unpark("DBTASK");
        if (dbtask!=null){
            dbtask.setActivity(this);
        } else {
            dbtask = new DbUpdate(this);
            dbtask.execute("");
        }
    }
    
    @Override
    public void onBackPressed() {
        // Goes to the home screen instead of finishing, so this activity stays in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);  
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are rows of the MainDesc array, and rows without an image are disabled
        // separators. Row 6 uses the last category index, rows 1 and 7 the current specialty. Row
        // 4 opens the specialty picker (dialog 30), row 10 the category picker (dialog 20).
        // Unlisted positions do nothing.
        switch(position){
            case 1: startQuestions("Simulazione",      "Sim1",       true,    ispc,     position);break;
            case 6: startQuestions("Medicina Generale","Test0",      false,   DB.categories.length-1,position);break;
            case 7: startQuestions(cspc,               "Test1",      false,   ispc,           position);break;
            case 2: startQuestions("Test Personalizzato","Custom0",  false,   0,            position);break;
            
            case 3: if(canGo()) startActivity(new Intent(ExamActivity.this,StatsActivity.class));break;
            case 4: {
                BaseDialog bdl =DialogFactory.newChoicePicker(30, R.string.picker_spc_title,0, 0,
                        new BaseDialogOptions.ChoiceMode(DB.specs,DB.catidx,null,R.layout.choose_spec_item,BaseDialogOptions.LIST));
                DialogFactory.runDialog(this,bdl, "ppp");
            }
                break;
            case 9:
                if(canGo()){
                    Intent ii=prepareIntent(this,FinderActivity.class,"","func","startWith");
                    startActivity(ii);
                }
                break;
            case 10:
                if(canGo()){
                    BaseDialog bdl =DialogFactory.newChoicePicker(20, R.string.picker_spc_title,0, 0,
                            new BaseDialogOptions.ChoiceMode(DB.categories,DB.catidx,null,R.layout.choose_spec_item,BaseDialogOptions.LIST));
                    DialogFactory.runDialog(this,bdl, "ppp");
                }
                break;
        }
    }
    
    /**
     * While the database is locked this shows a wait message and returns false, so the caller
     * skips its action.
     */
    public boolean canGo(){
        boolean locked=DB.isLocked();
        if(locked) DialogFactory.runNormalMessageDialog(this,"Il Database si sta sincronizzando, riprova tra qualche istante...","Attenzione");
        return !locked;
    }
    
    @Subscribe
    public void onDialogChoice(BaseDialog.DialogButtonPressed dbp){
        // Id 0 answers whether to resume the saved test. OK relaunches tst as is; any other button
        // starts the range pickers. Id 10 confirms the stats reset.
        switch(dbp.id){
            case 0:if (dbp.btn==BaseDialogOptions.OK){
                            tt.putExtra("test",tst);
                            startActivity(tt);
                        } else {
                            askLimits();
                        }
                        break;
            case 10:if (dbp.btn==BaseDialogOptions.OK){
                        new ResetStat().execute(2000);
                    }
                    break;
            case 100:startActivity(new Intent(this,SettingsActivity.class));
                    break;
            // The switcher goes back to the loading view before the database is reset, and the new
            // DbUpdate switches it to the list again when it finishes.
            case 11: if (dbp.btn==BaseDialogOptions.OK){
                if (switcher.getDisplayedChild()==1){
                    switcher.showNext();
                }
                DB.resetDB();
                dbtask=new DbUpdate(this);
                dbtask.execute("");
            }break;
        }
    }
    
    /**
     * Starts the range chain with dialog 2: the first question can be anything from 1 to the
     * number of questions in thecat.
     */
    private void askLimits() {
        range_min=1;
        range_max=TestFactory.NQ[thecat];
        BaseDialog dlg =DialogFactory.newNumberPicker(2, R.string.picker_title1,0, 0,
                new BaseDialogOptions.PickNumberMode(range_min, range_max, 1.0,BaseDialogOptions.SLIDER, "#"));
        DialogFactory.runDialog(this,dlg,"ppp");
    }
    
    @Subscribe
    public void onDialogResult(BaseDialog.DialogResult res){
        // Dialogs chain through ids: 2 gives the start and opens 3; 3 gives the end; 20 gives a
        // category and opens 21; 21 gives a question number and opens PQActivity.
        switch(res.id){
            case 20:
                // The picker returns the selected index as a string.
                thecat=Integer.parseInt(res.getSelected());
                BaseDialog dlg =DialogFactory.newNumberPicker(21, R.string.picker_num_title,0, 0,
                        new BaseDialogOptions.PickNumberMode(1.0, TestFactory.NQ[thecat], 1.0,BaseDialogOptions.SLIDER, "#"));
                DialogFactory.runDialog(this,dlg,"ppp");
                break;
            case 21: startActivity(prepareIntent(this,PQActivity.class,"","cat",""+thecat,"qid",""+res.getIntegerNumber()));
                    break;
            case 30:thecat=Integer.parseInt(res.getSelected());
                    // A saved Test1 belongs to the previous specialty, so it is dropped when the
                    // choice changes; notifyDataSetChanged then relabels row 7.
                    if(thecat!=ispc) _prefs.edit().remove("Test1").commit();
                    App.permaSave("curspecidx", thecat);
                    App.permaSave("curspec",DB.specs[thecat]);
                    restoreSpec();
                    adapter.notifyDataSetChanged();
                    break;
             case 2: range_start=res.getIntegerNumber();
                     BaseDialog dlg2 =DialogFactory.newNumberPicker(3, R.string.picker_title2,0, 0,
                            new BaseDialogOptions.PickNumberMode(range_start, TestFactory.NQ[thecat], 1.0,BaseDialogOptions.SLIDER, "#"));
                     DialogFactory.runDialog(this,dlg2,"ppp");
                    break;
             case 3: range_end=res.getIntegerNumber();
                     // The count is inclusive: start 5 and end 14 give 14-5+1 = 10 questions
                     // starting at 5.
                     Test t=TestFactory.createTest(""+thecat,false,false,false,false,false,false,range_end-range_start+1,range_start);
                     tt.putExtra("test", t.toJson());
                     // The test is saved under its name, so the next tap on rows 6 or 7 offers to
                     // resume it.
                     setPref(tname,t.toJson());
                     startActivity(tt);
                     break;
        }
    }
    
    /**
     * Stores the intent and test state in fields for the dialog handlers to use later; the sim
     * argument is not read here.
     */
    private void startQuestions(String title,String testname,boolean sim,int cat,int item){
        tt=prepareIntent(this,QuestionActivity.class,""+item,"title",title,"testname",testname);
        tname=testname;
        tst=getPrefString(testname);
        thecat=cat;
        switch (item) {
            // Row 1 always builds a fresh test and starts it at once, with no resume prompt.
            case 1:Test t=TestFactory.createTest(""+thecat,false,false,false,false,false,true,0,-1);
                   tt.putExtra("test", t.toJson());
                   setPref(tname,t.toJson());
                   startActivity(tt);
                   break;
            // This local tt shadows the field, so the prepared QuestionActivity intent stays
            // untouched while TCActivity opens.
            case 2:Intent tt=new Intent(ExamActivity.this,TCActivity.class);
                   tt.putExtra("title", "Personalizza");
                   startActivity(tt);
                   break;
            case 6:
            case 7:if (tst!=null){
                        BaseDialog bdl =DialogFactory.newYesNoDialog(0, 0, 0, R.string.picker_test_title);
                        DialogFactory.runDialog(this,bdl, "ppp");
                    } else {
                        askLimits();
                    }
                    break; 
         }
    }
    
    /**
     * Rows whose drawable id is not positive are separators: they are disabled and use the
     * separator layout.
     */
    public class ImageAdapter extends BaseAdapter {
        private String[] desc;
        private int[] img;
        
        public ImageAdapter(String[] desc,String[] img){
            this.desc=desc;
            this.img=new int[desc.length];
            for (int i=0;i<desc.length ; i++){
                // The image name is turned into a drawable id; a result of 0 or less marks the row
                // as a separator.
                this.img[i]=App.getDrawable(img[i]);
            }
        }
        
        @Override
        public boolean isEnabled(int position) {
            return img[position]>0;
        }
        
        public int getCount() {
            return desc.length;
        }

        public Object getItem(int position) {
            return desc[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored and each row is inflated anew, so the two row layouts are never
         * mixed up when views are recycled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if(img[position] > 0){
                 tv=(TextView) App.inflate(R.layout.activity_main_item,null,ExamActivity.this);
                 // Row 7 shows the current specialty name instead of its text from the array.
                 if (position==7)tv.setText(cspc);
                 else tv.setText(desc[position]);
                 tv.setCompoundDrawablesWithIntrinsicBounds(img[position],0,0,0);
            } else {
                tv=(TextView) App.inflate(R.layout.activity_main_sep,null,ExamActivity.this);
                tv.setText(desc[position]);
            }
            return tv;
        }
    }

    /**
     * Static, so it keeps no implicit reference to an activity; its activity field is swapped
     * through setActivity. The running flag and the stored result let a finish that happened while
     * detached be replayed.
     */
    static class DbUpdate extends AsyncTask<String, Integer, String> {
        private ExamActivity activity;
        private boolean running;
        private String result;
    
        public DbUpdate(ExamActivity activity) {
            this.activity=activity;
        }
        /**
         * If the task finished while detached, replay onPostExecute with its result for the newly
         * attached activity so its list is shown.
         */
        public void setActivity(ExamActivity activity){
            this.activity=activity;
            if ((!running)&&(activity!=null)){
                onPostExecute(result);
            }
        }
    
        @Override
        protected String doInBackground(String... params) {
            // With no update needed, only missing columns are added and null is returned; with an
            // update, column adding waits until the lock is held.
            boolean upd=DB.needUpdate();
            boolean col=DB.hasAllColumns();
            if ((!upd) && (!col)) DB.addAllColumns();
            if(!upd) return null;
            // If the lock is not obtained, nothing is imported and null is returned.
            if (DB.getDBLock(this)){
                if (!col) DB.addAllColumns();
                SQLiteDatabase db =DB.getDB().getWritableDatabase();
                // One transaction covers all ten resources, so any failure ends it without
                // setTransactionSuccessful and rolls back every line inserted so far.
                db.beginTransaction();
                int nq=0;
                int raw[]=new int[]{R.raw.xaa,R.raw.xab,R.raw.xac,R.raw.xad,R.raw.xae,R.raw.xaf,R.raw.xag,R.raw.xah,R.raw.xai,R.raw.xaj};
                for (int rawitem:raw){
                    try{
                        InputStream in = App.getContext().getResources().openRawResource(rawitem);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = br.readLine()) != null) {
                            try{
                                DB.insert(line, db);
                                // Progress is the count before the increment, so the first line
                                // reports 0.
                                publishProgress(nq++);
                            }catch (Exception e){
                                e.printStackTrace();
                                db.endTransaction();
                                db.close();
                                DB.releaseDBLock(this);
                                return "Errore di Inserimento";
                            }
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        db.endTransaction();
                        db.close();
                        DB.releaseDBLock(this);
                        return "Errore di Input";
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                // The imported version is stored only after a full commit.
                App.permaSave("dbversion", DB.VERSION);
                DB.releaseDBLock(this);
            }
            return null;
        }
    
        @Override
        protected void onPreExecute() {
             // The bar is indeterminate when there is nothing to import; otherwise it counts up to
             // DB.allQ.
             activity.progress.setIndeterminate(!DB.needUpdate());
             activity.progress.setMax(DB.allQ());
             activity.progress.setProgress(0);
             running=true;
        }
    
        @Override
        protected void onPostExecute(String result) {
            // The result is stored even while detached, so setActivity can replay this method
            // later.
            running=false;
            this.result=result;
            if(activity!=null){
                if(activity.switcher.getDisplayedChild()==0){
                    activity.switcher.showNext();
                }
                // Null means success or nothing to do: FirstTime is cleared and App.checkSynch
                // runs. Any other value is an error message shown in an alert.
                if (result==null){
                    SharedPreferences.Editor ed=activity.prefs.edit();
                    ed.putBoolean("FirstTime", false);
                    ed.commit();
                    App.checkSynch(activity);
                } else {
                    AlertDialog.Builder b=new AlertDialog.Builder(activity);
                    b.setTitle(android.R.string.dialog_alert_title);
                    b.setMessage(result);
                    b.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener(){@Override
                        public void onClick(DialogInterface dlg, int which) {dlg.dismiss();}});
                    b.create().show();
                }
            }
            
        }
        
        @Override
        protected void onProgressUpdate(Integer... i ){
            if(activity!=null){
                // The maximum is refreshed on each update, because the value set in onPreExecute
                // may change during the import.
                activity.progress.setMax(DB.allQ());
                activity.progress.setProgress(i[0]);
            }
        }
    }

}
