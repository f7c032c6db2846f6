package com.rennobex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The board: one tab with the departures list.
 */
public class FragmentTabs extends SherlockFragmentActivity {

	// True while the board is in front; the list's periodic refresh runs only then.
	boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SampleList.THEME);
		super.onCreate(savedInstanceState);

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.tab_title_departures).setTabListener(new DeparturesTabListener()));
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
	}

	@Override
	public void onPause() {
		isActive = false;
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings_title);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Like the list's items, the settings item is known by its title.
		if (item.getTitle() != null && item.getTitle().toString().equals(getString(R.string.settings_title))) {
			Intent intent = new Intent(this, ApplicationMainSelection.class);
			intent.putExtra("backFromBoardFlag", "1");
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class DeparturesTabListener implements ActionBar.TabListener {

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// "D": the board's tab is the departures, which the ad's parameters tell.
			new GlobalProp().setParam(getApplicationContext(), "LAST_FLIGHT_TYPE_TAB_CLICK", "D");
			// As in LoaderDeparturesFlights: a list restored with the activity is kept.
			if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
				ft.add(android.R.id.content, new LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment());
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
