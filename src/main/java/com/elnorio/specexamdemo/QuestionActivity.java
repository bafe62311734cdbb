/*
 * Runs a test one question at a time: it shows the question and five choice buttons, records each
 * answer or skip in the Test, and at the end flips the ViewSwitcher to a result panel and sends
 * statistics. The Test comes from the intent or from saved status in onCreate. A one-second timer
 * started in onResume counts elapsed seconds, and showQuestion runs whenever the window gains
 * focus. Advancing takes a second tap or, when question_click is off, a delayed post. onPause
 * stops the timer, stores the elapsed time in the test and saves the test for ExamActivity.
 */
package com.elnorio.specexamdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.AbcdeApp;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.Status;
import com.elnorio.abcde.dialogs.DialogFactory;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.rpc.RPCService;

public class QuestionActivity 
extends BaseActivity
implements View.OnClickListener {

    private SharedPreferences prefs;

    /**
     * True once the shown question has an answer or skip recorded. The next tap then advances
     * instead of answering again.
     */
    private boolean answered;
    private boolean allow_stats;
    private boolean stats_anon;
    private String stats_name;
    private TextView q1;
    private TextView q2;
    private TextView q4;
    private TextView q5;
    private Question qq;
    /**
     * Persisted under firstTimeQ. The hint toasts show while it is below 10.
     */
    private int firstTime;
    private int numAns;
    private int time;
    private long qtime;
    private Handler handler;
    private Runnable timer;
    /**
     * Key -1 is the question text view, and keys 0 to 4 are the choice buttons at their displayed
     * positions.
     */
    private SparseArray<TextView> qb;
    private ViewSwitcher q_switch;
    private int sizeq;
    private int sizeb;
    /**
     * When true, a further tap advances. When false, the next question follows after
     * question_delay ms.
     */
    private boolean question_click;
    private int question_delay;
    
    private TextView r_ok;
    private TextView r_ko;
    private TextView r_pass;
    private TextView r_err;
    private TextView r_score;
    private TextView r_sim;
    private TextView r_time;
    private TextView r_passed;
    private Button r_btn;    

    /* Intent status */
    public @Status.inStatus Test test;

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {

            case R.id.menu_star_on:
                if (qq != null) {
                    // star_on unstars and star_off stars. Invalidating the menu lets
                    // onPrepareOptionsMenu swap which of the two items is visible.
                    qq.starred = 0;
                }
                invalidateOptionsMenu();
                break;

            case R.id.menu_star_off:
                if (qq != null) {
                    qq.starred = 1;
                }
                invalidateOptionsMenu();
                break;

            case R.id.menu_next:
                if (qq != null) {
                    // The first press is a skip: it records -1 as the answer, passes the correct
                    // position to showStatus so that choice is highlighted, and moves the test on.
                    // A second press advances like a second tap.
                    if (!answered) {
                        answered = true;
                        showStatus(qq.getCorrect());
                        test.answerQuestion(qq, -1, qtime);
                        test.next();
                        goOn(false);
                    } else {
                        goOn(true);
                    }
                }
                break;
                
            default:
                return false;
                
        }

        return true;

    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        
        // Item 0 is visible for a starred question and item 1 for an unstarred one. Both are
        // hidden when no question is shown.
        if (qq == null) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        } else {
            if (qq.starred == 0) {
                menu.getItem(1).setVisible(true);
                menu.getItem(0).setVisible(false);
            } else {
                menu.getItem(1).setVisible(false);
                menu.getItem(0).setVisible(true);
            }
        }
        
        return true;
        
    }

    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setTitle(getIntentString("title"));
        action_bar_menu_id = R.menu.activity_question;
        
        if (status_from_intent) {
            test = recoverFromIntentString("test", Test.class);
        } else {
            loadStatus();
        }
        
        setContentView(R.layout.question_layout);
        q1 = (TextView)findViewById(R.id.q_1);
        q2 = (TextView)findViewById(R.id.q_2);
        q4 = (TextView)findViewById(R.id.q_4);
        q5 = (TextView)findViewById(R.id.q_5);
        q_switch = (ViewSwitcher)findViewById(R.id.q_switcher);
        
        qb = new SparseArray<TextView>();
        // Ids qb_0 to qb_5 map to keys -1 to 4. The question view gets no click listener, and
        // sizeb ends up as the text size of the last button found.
        for (int q = -1; q < 5; q++) {
            TextView qbt = (TextView)findViewById(App.getId("qb_"+(q+1)));
            qb.put(q, qbt);
            if (qbt != null) {
                if (q < 0) {
                    sizeq = (int)qbt.getTextSize();
                } else {
                    sizeb = (int)qbt.getTextSize();
                }
                if (q >= 0) {
                    qbt.setOnClickListener(this);
                }
            }
        }
        
        r_ok = (TextView)findViewById(R.id.res_ok);        
        r_ko = (TextView)findViewById(R.id.res_ko);        
        r_pass = (TextView)findViewById(R.id.res_pass);
        r_sim = (TextView)findViewById(R.id.res_sim);
        r_score = (TextView)findViewById(R.id.res_score);
        r_err = (TextView)findViewById(R.id.res_error);
        r_passed = (TextView)findViewById(R.id.res_passed);
        r_time = (TextView)findViewById(R.id.res_time);
        r_btn = (Button)findViewById(R.id.res_btn);
        // onClick parses every tag as an int, and -2 sets this result button apart from the choice
        // positions.
        r_btn.setTag(""+-2);
        r_btn.setOnClickListener(this);
        
        time = 0;
        handler = new Handler();
        timer = new Runnable() {
            @Override
            public void run() {
                time++;
                q5.setText(time(time));
                // Ticks every second. A simulation stops after test.time seconds and shows the
                // result. Other types run without limit. A null test also stops the timer.
                if (test != null && (test.type != Test.SIMULATION || time <= test.time)) {
                    handler.postDelayed(this, 1000);
                } else {
                    showResult();
                }
            }
        };
        
        prefs = getSharedPreferences("tests", Activity.MODE_PRIVATE);
        firstTime = prefs.getInt("firstTimeQ", 0);
        numAns = prefs.getInt("numAnsQ", 0);
        // The hints show on the first ten creations, and the counter is written back in onPause.
        if (firstTime < 10) {
            firstTime++;
            Toast t = Toast.makeText(this, "E: errate C: corrette", Toast.LENGTH_LONG);
            t.show();
            t = Toast.makeText(this, "Q: errori/risposte", Toast.LENGTH_LONG);
            t.show();
        }
        
    }

    /**
     * Formats seconds as hh:mm:ss with zero padding. For example, 3725 gives 01:02:05.
     */
    private String time(final int t) {
        final int h = t/3600;
        final int m = (t-h*3600)/60;
        final int s = t-h*3600-m*60;
        return (h>9?""+h:"0"+h)
               +":"+(m>9?""+m:"0"+m)
               +":"+(s>9?""+s:"0"+s);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if (test != null) {
            time = test.passedTime;
        }
        q_switch.setVisibility(View.VISIBLE);
        // The first tick comes one second after resuming and counts on from passedTime.
        handler.postDelayed(timer, 1000);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        question_delay = 800;
        try {
            // The setting holds seconds as text, so "1.5" gives 1500 ms. A value that fails to
            // parse keeps 800.
            question_delay = (int)(Double.parseDouble(prefs.getString("question_delay", "0.8"))*1000);
        } catch (final Exception e) {}

        question_click = prefs.getBoolean("question_click", true);
        allow_stats = prefs.getBoolean("stats_allow", true);
        stats_anon = prefs.getBoolean("stats_anonymous", false);
        stats_name = stats_anon ? prefs.getString("stats_pname", "Galeno") : prefs.getString("stats_name", "User");
        
    }

    @Override
    public void onPause() {

        if (test != null) {
            // Elapsed time is stored before a finished test is dropped, so a finished test is
            // saved with null json.
            test.passedTime = time;
            if (test.isFinished()) {
                test = null;
            }
        }
        super.onPause();

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("firstTimeQ", firstTime);
        ed.putInt("numAnsQ", numAns);
        ed.commit();

        handler.removeCallbacks(timer);

        String testName = getIntent().getStringExtra("testname");
        String testJson = test != null ? test.toJson() : null;

        saveInActivityStatus(ExamActivity.class, "", testName, testJson);

    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each focus gain runs showQuestion, which also saves the previous question and adds
            // one to numAns.
            showQuestion();
        }
    }
    
    @SuppressLint("NewApi")
    public void showQuestion() {

        if (DB.isLocked()) {            
            DialogFactory.runNormalMessageDialog(this, "Il Database si sta sincronizzando, riprova tra qualche istante...", "Attenzione");
            return;
        }

        if (test == null || test.type == Test.ERROR) {
            finish();
            return;
        }

        // numAns counts every shown question across sessions. In demo mode, reaching App.qlimit
        // replaces the test with the info screen.
        if (numAns >= App.qlimit && App.isDemo()) {
            startActivity(new Intent(this, InfoActivity.class));
            finish();
            return;            
        }
        numAns++;
        
        answered = false;
        if (qq != null) {
            // The previous question's counters and star are written back before the next one is
            // fetched, and synch_synched is set to false.
            DB.put(qq);
            App.permaSave("synch_synched", false);
        }
        qq = test.question();
        invalidateOptionsMenu();
        
        // When the test gives no question, the result panel is shown instead.
        if (qq != null) {

            // Progress is shown 1-based, so current index 0 of 20 shows 1/20.
            q1.setText((test.getCurrentQuestion()+1) + "/" + test.getSize());

            for (int q = -1; q < 5; q++) {
                TextView qqq = qb.get(q);
                if (qqq != null) {
                    // Choices go through getChoice, so the buttons follow the question's shuffled
                    // order. Each text is fitted starting from its original size.
                    qqq.setText(q < 0 ? qq.question : qq.getChoice(q));
                    App.fitText(qqq, q < 0 ? sizeq : sizeb);
                }
            }

            // With -1 no button matches and the correct one is not marked, so every background
            // resets.
            showStatus(-1);
            q2.setText("E: " + test.errors + " C:" + test.correct);
            q4.setText("Q: " + qq.errors + "/" + qq.answered);

            qtime = System.currentTimeMillis();

        } else {
            showResult();
        }        

    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ExamActivity.class));
        finish();
    }
    
    public void showResult() {
     
        if (test == null) {
            finish();
            return;
        }
        // Shown once: the timer and a regained focus come here again while the result shows.
        if (q_switch.getDisplayedChild() == 1) {
            return;
        }
        handler.removeCallbacks(timer);
        
        // Mean ms per answered question, with skips excluded. For example, 120 s with 5 errors and
        // 7 correct gives 120000/12 = 10000, shown as 10.0 sec.
        test.mean_time = test.errors > 0 || test.correct > 0 ? (time*1000)/(test.errors+test.correct) : 0;

        float score = test.getScore();
        // A NaN score hides the pass verdict and the score line.
        if (!Float.isNaN(score)) {
            r_sim.setVisibility(View.VISIBLE);
            r_score.setVisibility(View.VISIBLE);
            if (score >= App.slimit) {
                r_sim.setText("Superato!");
            } else {
                r_sim.setText("Non Superato...");
            }
            r_score.setText("Punteggio: "+score);

        } else {
            r_sim.setVisibility(View.GONE);
            r_score.setVisibility(View.GONE);
        }

        r_err.setText("Errori: "+test.errors);
        r_passed.setText("Lasciate: "+test.passed);
        r_time.setText("Tempo per risposta: "+(test.mean_time/1000D)+" sec");

        // Integer percentages of the test size: 7 correct out of 20 gives 35%. This is skipped
        // when the size is 0, which avoids dividing by zero.
        if (test.getSize()>0) {
            r_ok.setText((test.correct*100)/test.getSize()+"%");
            r_ko.setText((test.errors*100)/test.getSize()+"%");
            r_pass.setText((test.passed*100)/test.getSize()+"%");
        }

        q_switch.showNext();

        // Only simulations are saved.
        if (test.type == Test.SIMULATION) {
            test.save();
        }

        save_stats();
        
    }

    public void onRev(final View v) {
        startActivity(prepareJsonIntent(this, RevActivity.class, "0", "test", test));
        finish();
    }

    public void onRip(final View v) {
        if (test != null) {
            // reset is told whether the errors button was pressed. The screen restarts with the
            // reset test only when it still has questions.
            test.reset(v.getId() == R.id.err_btn);
            if (test.getSize() > 0) {
                Intent ni = new Intent(getIntent());
                ni.putExtra("test", test.toJson());
                startActivity(ni);
                finish();
            }
        }
    }

    public void onErr(final View v) {
        onRip(v);
    }

    public void save_stats() {

        // The pinger is added whether or not statistics are allowed. Only the send depends on the
        // setting.
        AbcdeApp.addPinger(new QPinger());
        if (allow_stats) {
            AuthService.startService(
                this,
                RPCService.prepareServiceIntent(
                    this,
                    StatsService.class,
                   "send",
                   "test",
                   test,
                   "name",
                   stats_name
                )
            );
        }

    }

    @Override
    public void onClick(View v) {
        
        int bt = Integer.parseInt(v.getTag().toString());

        if (bt == -2) {
            q_switch.setVisibility(View.INVISIBLE);
            q_switch.showNext();
            startActivity(new Intent(this, ExamActivity.class));
            finish();
        } else {
            if (answered || qq == null) {
                goOn(true);
            } else {
                answered = true;
                showStatus(bt);
                // bt is the displayed position. The counters in q4 are refreshed right after the
                // test records it.
                test.answerQuestion(qq,bt,qtime);
                test.next();
                q4.setText("Q: " + qq.errors + "/" + qq.answered);
                goOn(false);
            }
        }        

    }
    
    /**
     * secondClick is true for a tap after answering, and then the method advances only in click
     * mode. False comes right after answering: in auto mode it posts the advance after
     * question_delay ms, which shows the next question or, if there is none, the result.
     */
    private void goOn(final boolean secondClick) {

        if (secondClick) {

            if (question_click) {
                if (qq != null) {
                    showQuestion();
                } else {
                    showResult();
                }
            }

        } else {

            if (!question_click) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (qq != null) {
                            showQuestion();
                        } else {
                            showResult();
                        }
                    }
                }, question_delay);
            }

        }

    }

    /**
     * The correct button is marked only when bt is at least 0. A chosen wrong button gets b3p,
     * while a chosen correct one keeps the correct background because that check comes first.
     */
    private void showStatus(final int bt) {

        for (int q = 0; q < 5; q++) {

            TextView vv = qb.get(q);
            if (q ==  qq.getCorrect() && bt >= 0) {
                vv.setBackgroundResource(R.drawable.b4p);
            } else if (q == bt) {
                vv.setBackgroundResource(R.drawable.b3p);
            } else {
                vv.setBackgroundResource(R.drawable.q_bck);
            }

        }

    }

}
