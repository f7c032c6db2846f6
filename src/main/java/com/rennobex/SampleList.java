package com.rennobex;

public class SampleList {

	// The ActionBarSherlock theme every activity sets.
	public static int THEME = R.style.Theme_Sherlock;
}
