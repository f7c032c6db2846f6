/*
 * Shows the About screen. Its single text joins the app name string and
 * GlobalParameters.APP_VERSION with a space, as in "TLV Departures 3.9".
 */
package com.rennobex;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The About screen: the app's name and version.
 */
public class LoaderAboutFlightsActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(SampleList.THEME);
		// The layout must be set before findViewById can reach aboutText.
		setContentView(R.layout.about_flights);
		((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name) + " " + GlobalParameters.APP_VERSION);
	}
}
