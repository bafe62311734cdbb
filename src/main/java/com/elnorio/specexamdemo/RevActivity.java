/*
 * Shows a finished test in review mode, one question at a time. The Test comes from the launching
 * intent. Its current question index is saved in the instance state and restored when the activity
 * is recreated. Each time a question is shown, the correct choice is highlighted, and so is the
 * stored answer when it differs. The prev and next menu items move through the questions
 * cyclically.
 */
package com.elnorio.specexamdemo;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.elnorio.abcde.BaseActivity;
import com.elnorio.abcde.dialogs.DialogFactory;

public class RevActivity extends BaseActivity {

	public int mode;
	
	public Test test;
	
	private int questionTextSize;
	private int choiceTextSize;
	
	/**
	 * Key -1 holds the question view and keys 0..4 hold the choices, looked up as qb_(key+1). A
	 * view that is not found is stored as null and skipped.
	 */
	private SparseArray<TextView> textViews;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		action_bar_menu_id = R.menu.activity_rev;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rev_layout);
		
		textViews = new SparseArray<TextView>();
		for(int i=-1;i<5;i++) {
		  TextView qbt = (TextView)findViewById(App.getId("qb_"+(i+1)));
		  textViews.put(i,qbt);
		  if ( qbt != null ) {
			// The layout's original sizes are recorded once here and passed to App.fitText for
			// every question shown.
			if ( i < 0 ) questionTextSize = (int)qbt.getTextSize(); else choiceTextSize = (int)qbt.getTextSize();
		  }
		}
		test = recoverFromIntentString("test",Test.class);

		if ( test == null ) finish(); // non c'e' niente di meglio da fare...
		
        if ( test != null ) {
    	  // Starts at question 0, then moves to the saved index if the activity is being
    	  // recreated.
    	  test.goToQuestion(0); // start		
		  if ( savedInstanceState != null ) test.goToQuestion(savedInstanceState.getInt("current"));
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		showQuestion();

	}

	public void showQuestion() {
		
		// While the database is locked, only a dialog is shown and the screen is left as it was.
		// onResume calls this again later.
		if ( DB.isLocked() ) {
			DialogFactory.runNormalMessageDialog(this, "Il Database si sta sincronizzando, riprova tra qualche istante...", "Attenzione");
		} else if ( test != null && test.type != Test.ERROR ) {
		  Question qq = test.question();
		  if ( qq == null ) finish(); else {
			qq.unshuffle();
			// visualizza numero della domanda e categoria
			this.actionBar().setTitle(qq.id+". "+DB.categories[qq.category]);
			// visualizza la domanda
			for(int i=-1;i<5;i++) {
			  TextView qqq = textViews.get(i);
			  if ( qqq != null ) {
				qqq.setText(i<0?qq.question:qq.getChoice(i));
			    App.fitText(qqq,i<0?questionTextSize:choiceTextSize);
			    // The answer recorded for the current question. The i >= 0 checks below keep the
			    // question view (-1) from getting a choice background.
			    int ans = test.ans[test.cq];
				// evidenzia la risposta corretta, e quella scelta se sbagliata
				if ( i == qq.getCorrect() ) {
					qqq.setBackgroundResource(R.drawable.b4p);
				} else if ( i == ans && i >= 0 ) {
					qqq.setBackgroundResource(R.drawable.b3p);
				} else if (i>=0) {
					qqq.setBackgroundResource(R.drawable.q_bck);
				}
			  }
			}
		  }
		} else finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( test != null ) switch ( item.getItemId() ) {
		  case R.id.menu_prev:
		    // Adding the size keeps the operand non-negative before the modulo. With 10 questions
		    // and cq 0, (0-1+10)%10 = 9, so it wraps to the last question.
		    test.goToQuestion((test.cq-1+test.getSize())%test.getSize()); showQuestion();
		    return true;
		  case R.id.menu_next:
			test.goToQuestion((test.cq+1)%test.getSize()); showQuestion();
		    return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the question on recreation.
		if ( test != null ) outState.putInt("current",test.cq);
	}

}
