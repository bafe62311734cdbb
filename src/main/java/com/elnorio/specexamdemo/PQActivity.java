package com.elnorio.specexamdemo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.Status;
import com.elnorio.abcde.dialogs.DialogFactory;

/**
 * Shows one question with its choices and highlights the correct one. Prev/next navigation crosses
 * into the neighbouring categories.
 */
public class PQActivity extends BaseActivity {

    protected Question q;
    @Status.inStatus public Integer cat;
    @Status.inStatus public Integer qid;
    protected TextView tv;
    protected ListView lv;
    protected float tsize;

    @Override
    public void onCreate(final Bundle savedInstance) {

        super.onCreate(savedInstance);
        action_bar_menu_id = R.menu.activity_pq;

        setContentView(R.layout.activity_pq);
        tv = (TextView)findViewById(R.id.pq_text);
        tsize = tv.getTextSize();
        lv = (ListView)findViewById(R.id.pq_list);
        lv.setAdapter(new PQAdapter());

        if (status_from_intent) {
            cat = getIntentInt("cat");
            qid = getIntentInt("qid");
        } else {
            loadStatus();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {

            case R.id.menu_prev:
                if (q != null) {
                    // Question ids are 1-based. At question 1 of a category, prev jumps to the
                    // last question of the category before it (TestFactory.NQ of that one). In
                    // category 0 it does nothing.
                    if (q.id > 1) {
                        showQuestion(q.category, q.id-1);
                    } else {
                        if (q.category > 0) {
                            showQuestion(q.category-1, TestFactory.NQ[q.category-1]);
                        }
                    }
                }
                break;
                
            case R.id.menu_nextp:
                if (q != null) {
                    // After the last question of a category, next goes to question 1 of the
                    // next one. At the end of the last category it does nothing.
                    if (q.id < TestFactory.NQ[q.category]) {
                        showQuestion(q.category, q.id+1);
                    } else {
                        if (q.category < TestFactory.NQ.length-1) {
                            showQuestion(q.category+1, 1);
                        }
                    }                    
                }
                break;

        }

        return true;

    }

    public void showQuestion(final int cat, final int qid) {
        
        // Returns before q changes, so the question already on screen stays shown while the
        // database is locked.
        if (DB.isLocked()) {            
            DialogFactory.runNormalMessageDialog(this, "Il Database si sta sincronizzando, riprova tra qualche istante...", "Attenzione");
            return;
        }

        q = DB.get(cat, qid);
        if (q != null) {
            setTitle(qid+". "+DB.categories[q.category]);
        }
        tv.setText(q != null ? q.question : "");
        // The text is fitted once, after the next layout, when tv has a measured size. tsize is
        // the size read in onCreate, so each fit starts from the layout's original size.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                App.fitText(tv, (int)tsize);
            }
        });

        ((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // cat and qid were set in onCreate, either from the intent or from saved status.
        showQuestion(cat, qid);
    }

    public class PQAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no question the list is empty, so getView never runs with a null q.
            return q != null ? q.choiches.length : 0;
        }

        @Override
        public Object getItem(final int position) {
            return q;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                v = Abcde.inflate(R.layout.pq_item, parent, PQActivity.this);
            }

            // Row background is set on every bind, so a recycled row never keeps the previous
            // highlight.
            if (q != null) {
                ((TextView)v).setText(q.choiches[position]);
                if (position == q.getCorrect()) {
                    ((TextView)v).setBackgroundResource(R.drawable.b4p);
                } else {
                    ((TextView)v).setBackgroundResource(R.drawable.b1);
                }
            }

            return v;

        }

    }

}
