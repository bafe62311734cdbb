/*
 * Search screen that lists questions matching a text query within the current specialty. query and
 * whole are marked @inStatus; each resume and each search dialog result runs DbQuery in the
 * background, and its cursor replaces the adapter's cursor, which closes the old one. Tapping a
 * row opens that question in PQActivity. The create menu item turns the shown cursor into a test
 * with TestCreator and opens it in QuestionActivity.
 */
package com.elnorio.specexamdemo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.Status.inStatus;
import com.elnorio.abcde.dialogs.BaseDialog;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.squareup.otto.Subscribe;

public class FinderActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    protected QuestionAdapter qca=null;
    protected ListView lv;
    /**
     * Search text and whole-word flag; getQuery gives null values their defaults of "" and true.
     */
    @inStatus public String query;
    @inStatus public Boolean whole;
    private int listpos;
    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        action_bar_menu_id = R.menu.activity_finder;
        setContentView(R.layout.activity_finder);
        lv=(ListView)findViewById(R.id.list_find);
        qca=new QuestionAdapter(this, R.layout.finder_item, null);
        lv.setAdapter(qca);
        lv.setOnItemClickListener(this);
        // The scroll position saved in onSaveInstanceState is restored once the query fills the
        // list.
        if(savedInstance!=null){
            listpos = savedInstance.getInt("listpos");
        }

    }
    
    /**
     * Returns the string sent to the database: in whole-word mode the query is padded with one
     * space on each side, so abc becomes " abc ". The stored query itself stays unpadded for the
     * title.
     */
    public String getQuery(){
        String s;
        if( whole == null ) whole=true;
        if (query==null) {
            query = s = "";
        } else {
            s=(whole)?" "+query+" ":query;
        }
        return s;
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // The query runs again on every resume, and its cursor replaces the one shown.
        new DbQuery().execute(getQuery());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The list reads this cursor until the activity ends or the next query result replaces it.
        if(qca!=null && qca.cursor!=null) qca.cursor.close();
    }
    
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("listpos",lv.getFirstVisiblePosition());
    }
    
    public void resetList(Cursor result) {
        qca.setCursor(result);
        // The saved position is used only once; clearing it keeps later searches from jumping to
        // an old scroll position.
        if(listpos>0) lv.smoothScrollToPosition(listpos);
        listpos=0;
        setTitle(R.string.title_activity_find);
        // The title appends the query and adds * when the search is not whole-word.
        setTitle(getTitle()+": "+query+(whole?"":"*"));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Search opens text dialog 0, whose result arrives in OnDialogResult; create builds a
            // test from the rows currently listed.
            case R.id.menu_search:
                DialogFactory.runDialog(this,
                        DialogFactory.newTextPicker(0, R.string.finder_search,0,0,R.layout.dialog_enter_text), "");
                break;
            case R.id.menu_create:
                TestCreator tc=new TestCreator();
                tc.execute(qca.cursor);
                break;
        }
        return true;
    }
    
    @Subscribe
    public void OnDialogResult(BaseDialog.DialogResult dr){
        switch (dr.id) {
            case 0:
                // Both values are stored before the query runs, so getQuery and later resumes use
                // the new search.
                whole=dr.getBoolean("whole");
                query=dr.getString("text");
                new DbQuery().execute(getQuery());
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // getItem moves the cursor to the row before building the Question.
        Question q=(Question)qca.getItem(position);
        startActivity(prepareIntent(this,PQActivity.class,"","cat",q.category,"qid",q.id));
    }
    
    /**
     * Holds the list's cursor and closes the previous one whenever a new one is set.
     */
    public class QuestionAdapter extends BaseAdapter {

        private Context context;
        private int layout;
        private Cursor cursor;

        public QuestionAdapter(Context context, int layout,Cursor c) {
            this.context=context;
            this.layout=layout;
            this.cursor=c;
        }

        public void setCursor(Cursor c) {
            if(cursor!=null) cursor.close();
            cursor=c;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return (cursor!=null)?cursor.getCount():0;
        }

        @Override
        public Object getItem(int position) {
            // With a null cursor, null is passed to DB.fromCursor unchanged.
            if(cursor!=null)cursor.moveToPosition(position);
            return DB.fromCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused; only a null convertView inflates a new one.
            if (v == null) v=Abcde.inflate(layout,parent,context);
            Question q=(Question)getItem(position);
            TextView name_text = (TextView) v.findViewById(R.id.find_main);
            if(name_text!=null && q!=null) name_text.setText(q.question);
            TextView sub_text = (TextView) v.findViewById(R.id.find_sub);
            // The second line shows the text of the correct choice.
            if(sub_text!=null && q!=null) sub_text.setText(q.choiches[q.getCorrect()]);
            return v;
        }
    }
    
    /**
     * Builds a test from the cursor in the background behind a progress dialog; a null test opens
     * nothing.
     */
    private class TestCreator extends AsyncTask<Cursor, Integer,Test> {
        protected BaseDialog dlg;
        
        @Override
        protected void onPreExecute() {
            dlg=DialogFactory.newProgressDialog(true, R.string.finder_wait,R.string.finder_test);
            DialogFactory.runDialog(FinderActivity.this,dlg, "");
        }

        @Override
        protected Test doInBackground(Cursor... params) {
            return DB.testFromCursor(params[0]);
        }

        @Override
        protected void onPostExecute(Test result) {
            dlg.dismiss();
            if (result!=null){
                // The test travels as JSON under the name finder0.
                Intent ii=prepareIntent(FinderActivity.this,QuestionActivity.class,"finder","title","Test Personalizzato","testname","finder0","test",result.toJson());
                startActivity(ii);
            }
        }
    }
    
    private class DbQuery extends AsyncTask<String, Integer,Cursor> {
        
        protected BaseDialog dlg;
        
        @Override
        protected void onPreExecute() {
            dlg=DialogFactory.newProgressDialog(true, R.string.finder_wait,R.string.finder_load);
            DialogFactory.runDialog(FinderActivity.this,dlg, "");
        }

        @Override
        protected Cursor doInBackground(String... params) {
            // The search is limited to the specialty index stored under curspecidx.
            return DB.getContainsQueryByCat(params[0],App.permaLoad("curspecidx", Integer.class));
        }

        @Override
        protected void onPostExecute(Cursor result) {
            dlg.dismiss();
            FinderActivity.this.resetList(result);
        }
    }
    
}
