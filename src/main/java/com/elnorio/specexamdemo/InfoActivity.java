/*
 * Builds the info screen in code: a padded TextView with the info_text string, wrapped in a
 * ScrollView so that text longer than the screen can scroll.
 */
package com.elnorio.specexamdemo;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnorio.abcde.BaseActivity;

/**
 * Info screen: what the app is and, in this demo edition, what it lacks.
 */
public class InfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setPadding(24, 24, 24, 24);
		tv.setText(R.string.info_text);
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		setContentView(sv);
	}

}
