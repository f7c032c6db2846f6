/*
 * Drives the airport list. A tap stores the airport's code, language and configuration URL,
 * switches the locale and moves on to the load screen. A stored airport skips the list unless the
 * board's settings item asks for it again. Back either returns to the load screen or leaves the
 * app.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

public class ApplicationMainSelectionTest extends AppTestBase {

	@Test
	public void listsTheAirportsAndATapStoresTheChosenOneAndOpensTheLoadScreen() {
		ApplicationMainSelection screen = Robolectric.buildActivity(ApplicationMainSelection.class).setup().get();
		ListAdapter rows = screen.getListAdapter();
		assertEquals(GlobalParameters.HM_AIRPORTS.size(), rows.getCount());
		// The row order is not assumed: the Hebrew airport is taken as row 0 or else row 1, which
		// the next line checks.
		int hebrew = rows.getItem(0).equals(HEBREW) ? 0 : 1;
		assertEquals(HEBREW, rows.getItem(hebrew));

		shadowOf(screen.getListView()).performItemClick(hebrew);

		assertEquals(HEBREW, param("P_HM_AIROPRT_KEY"));
		assertEquals(GlobalParameters.HM_AIRPORTS.get(HEBREW).getConfigUrl(), param("P_CONFIGURATION_MAIN_URL"));
		assertEquals("TLV", param("P_AIRPORT_CODE"));
		assertEquals("iw", param("P_LANG"));
		// The choice also sets the default Locale to the airport's language.
		assertEquals(new Locale("iw").getLanguage(), Locale.getDefault().getLanguage());
		// the Hebrew airport's strings: right to left
		assertEquals("false", context.getString(R.string.ltrTrue));
		assertEquals(ApplicationLoadScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The list finishes itself once it has handed over.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStoredAirportGoesStraightOnUnlessTheBoardAsksToChangeIt() {
		new GeneralBizImp().setAirportConfig(context, ENGLISH);
		ApplicationMainSelection screen = Robolectric.buildActivity(ApplicationMainSelection.class).setup().get();
		// With an airport already stored, the list moves on at once without waiting for a tap.
		assertEquals(ApplicationLoadScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// the board's settings item asks for the list again
		FragmentTabs board = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		// An ActionBarSherlock MenuBuilder lets the test call the board's menu methods directly;
		// the settings item is the only one, so it is item 0.
		MenuBuilder menu = new MenuBuilder(board);
		board.onCreateOptionsMenu(menu);
		assertTrue(board.onOptionsItemSelected(menu.getItem(0)));
		Intent change = shadowOf(board).getNextStartedActivity();
		// The intent carries backFromBoardFlag "1", so this time the list stays up: both airports
		// are shown and nothing is started.
		screen = Robolectric.buildActivity(ApplicationMainSelection.class, change).setup().get();
		assertEquals(2, screen.getListAdapter().getCount());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Back from the list with an airport stored returns to the load screen
		screen.onBackPressed();
		assertEquals(ApplicationLoadScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backWithNoAirportStoredLeaves() {
		// With nothing stored, the list stays open.
		ApplicationMainSelection screen = Robolectric.buildActivity(ApplicationMainSelection.class).setup().get();
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Leaving this way starts no other screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
