/*
 * Tests the departures board against the test flights server's departures. It covers the rows,
 * their colors and status spans, the timed refresh tied to the board being in front, the empty
 * text when no page loads, and the search and refresh menu items. Helpers find the list fragment
 * that the tab puts in android.R.id.content and wait for its background load to fill the adapter.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BoardTest extends AppTestBase {

	/**
	 * The fragment is looked up where the departures tab adds it. waitUntil idles the looper until
	 * the adapter has rows, and fails the test if 1000 polls 20 ms apart find none.
	 */
	static LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list(FragmentActivity activity) throws InterruptedException {
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = (LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Row backgrounds are expected to be plain color drawables; any other drawable would throw
	 * ClassCastException here.
	 */
	static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	/**
	 * The color resources are strings holding color text, which Color.parseColor turns into ARGB
	 * ints for comparison.
	 */
	int color(int colorString) {
		return Color.parseColor(context.getString(colorString));
	}

	@Test
	public void theBoardListsTheServersDeparturesAndRefreshesWhileInFront() throws Exception {
		loadConfiguration();
		// Storing LY 315 as registered today is what gives row 1 the submitted-rows color.
		setParam("SHARE_FLIGHTS_ID_LIST", TODAY + "," + LY315 + ",5");
		ActivityController<FragmentTabs> board = Robolectric.buildActivity(FragmentTabs.class).setup();
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = list(board.get());
		assertEquals("D", param("LAST_FLIGHT_TYPE_TAB_CLICK"));
		assertEquals("Tap a flight to get its updates", ShadowToast.getTextOfLatestToast());
		assertEquals("", param("P_INIT_FLIGHT_ALERT"));

		ListAdapter rows = list.getListAdapter();
		// There are six rows: row 0 holds the last update time and the time zone note, and rows 1
		// to 5 hold the flights, with LY 315 first.
		assertEquals(6, rows.getCount());
		View lastUpdate = rows.getView(0, null, list.getListView());
		assertTrue(text(lastUpdate, R.id.flightHeaderA).matches("Last update: \\d\\d:\\d\\d"));
		assertEquals("All times are Israel time", text(lastUpdate, R.id.flightFooterA));
		View submitted = rows.getView(1, null, list.getListView());
		assertEquals("10:30 - New York - LY 315", text(submitted, R.id.flightHeaderA));
		assertEquals(color(R.string.flight_submit_rows_color), background(submitted));
		View delayed = rows.getView(3, null, list.getListView());
		assertEquals("Actual: 13:20 | Status: DELAYED", text(delayed, R.id.flightFooterA));
		Spanned footer = (Spanned) ((TextView) delayed.findViewById(R.id.flightFooterA)).getText();
		// Both sides are made opaque with OR 0xFF000000, so the comparison ignores alpha; for
		// example, 0x00CC0000 and 0xFFCC0000 both become 0xFFCC0000.
		assertEquals(color(R.string.problem_status_color) | 0xFF000000, footer.getSpans(0, footer.length(), ForegroundColorSpan.class)[0].getForegroundColor() | 0xFF000000);
		// Flight rows alternate by position: row 3 gets the odd color and row 2 the even one.
		assertEquals(color(R.string.flight_odd_rows_color), background(delayed));
		assertEquals(color(R.string.flight_even_rows_color), background(rows.getView(2, null, list.getListView())));

		// the refresh interval reloads the list while the board is in front, and not once it left
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
		// Two minutes of looper time with the board in front ran the refresh, which replaced the
		// adapter.
		assertNotSame(rows, list.getListAdapter());
		list(board.get());
		// Pausing clears FragmentTabs.isActive, so the same two minutes leave the adapter
		// untouched.
		board.pause();
		rows = list.getListAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
		assertSame(rows, list.getListAdapter());

		// turned off while it runs, the refresh ends at its next tick
		FragmentTabs again = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		list = list(again);
		// The interval is set to -1 while a refresh message is pending. Running one task at a
		// time, at most 20, shows that message 0 is dropped rather than posted again.
		setParam("P_FLIGHT_REFRESH_INTERVAL", "-1");
		for (int i = 0; i < 20 && list.refreshHandler.hasMessages(0); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertFalse(list.refreshHandler.hasMessages(0));
		// The rows loaded before the switch are still there.
		list(again);
	}

	@Test
	public void theListAloneShowsTheSameDeparturesAndTheEmptyTextWhenNoneCanBeHad() throws Exception {
		loadConfiguration();
		// LoaderDeparturesFlights hosts the same fragment on its own and loads the same six rows.
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = list(Robolectric.buildActivity(LoaderDeparturesFlights.class).setup().get());
		assertEquals(6, list.getListAdapter().getCount());

		setParam("P_DEPARTURES_MAIN_URL", MISSING);
		// With both the main and the alternative departures URL missing, no load yields any rows.
		setParam("P_DEPARTURES_ALTERNATIVE_URL", MISSING);
		FragmentTabs board = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment empty = (LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment) board.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// shown once the load is done
		waitUntil(() -> ((View) empty.getListView().getParent()).getVisibility() == View.VISIBLE);
		// The list's parent becomes visible with an empty adapter, and the empty view shows
		// no_flights_found.
		assertEquals(0, empty.getListAdapter().getCount());
		assertEquals(context.getString(R.string.no_flights_found), ((TextView) empty.getListView().getEmptyView()).getText().toString());
	}

	/**
	 * Builds the fragment's options menu outside any action bar: item 0 is the search view and
	 * item 1 is Refresh.
	 */
	static MenuBuilder menu(FragmentActivity activity, LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list) {
		MenuBuilder menu = new MenuBuilder(activity);
		list.onCreateOptionsMenu(menu, new MenuInflater(activity));
		return menu;
	}

	@Test
	public void searchFiltersTheRowsOnTheFlight() throws Exception {
		loadConfiguration();
		FragmentTabs board = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = list(board);
		Menu menu = menu(board, list);
		SearchView search = (SearchView) menu.getItem(0).getActionView();

		// Passing false filters as the text is typed, without submitting; lowercase "ly 315" still
		// matching LY 315 shows that the filter ignores case.
		search.setQuery("ly 315", false);
		waitUntil(() -> list.getListAdapter().getCount() == 1);
		assertEquals("10:30 - New York - LY 315", text(list.getListAdapter().getView(0, null, list.getListView()), R.id.flightHeaderA));
		search.setQuery("geneva", false);
		waitUntil(() -> list.getListAdapter().getCount() == 1);
		// "geneva" matches no flight number, yet it leaves one row, U2 2084.
		assertTrue(((Flight) list.getListAdapter().getItem(0)).getInnerIdExtend().endsWith("U2 2084"));
	}

	@Test
	public void refreshReloadsTheBoard() throws Exception {
		loadConfiguration();
		FragmentTabs board = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = list(board);
		ListAdapter before = list.getListAdapter();
		Menu menu = menu(board, list);
		assertEquals("Refresh", menu.getItem(1).getTitle());

		// Refresh swaps the adapter at once, and the reload brings back all six rows.
		list.onOptionsItemSelected(menu.getItem(1));
		assertNotSame(before, list.getListAdapter());
		assertEquals(6, list(board).getListAdapter().getCount());
	}
}
