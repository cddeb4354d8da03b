/*
 * Shows a fixed help screen; the activity only inflates its help layout when it is created.
 */
package us.evtalix.metro.controllers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import us.evtalix.metro.R;

/**
 * An activity that shows the help layout.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
