/*
 * Runs the load screen against the test flights server. On success it stores the configuration,
 * trims the stored registration lists and opens the board. When the configuration URL fails, it
 * shows the connection message and goes no further.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApplicationLoadScreenTest extends AppTestBase {

	@Test
	public void loadsTheAirportsConfigurationAndOpensTheBoard() throws Exception {
		new GeneralBizImp().setAirportConfig(context, ENGLISH);
		// a long submitted list: only the last month's entries stay
		StringBuilder old = new StringBuilder(TODAY + "," + LY315 + ",7");
		// Appending old entries until the string is longer than CLEAN_FLIGHT_LIST_LENGTH makes it
		// long enough for the load to clean it; only the first entry is dated today.
		while (old.length() <= GlobalParameters.CLEAN_FLIGHT_LIST_LENGTH) {
			old.append(";01/01/2020,2-09:00-LY 1,1");
		}
		setParam("SHARE_FLIGHTS_ID_LIST", old.toString());
		setParam("SHARE_FLIGHTS_ID_LIST_HST", old.toString());

		ApplicationLoadScreen screen = Robolectric.buildActivity(ApplicationLoadScreen.class).setup().get();
		Animation rotation = screen.findViewById(R.id.onLoadImg).getAnimation();
		assertNotNull(rotation);
		// The spinner's rotation repeats without end while the load runs.
		assertEquals(Animation.INFINITE, rotation.getRepeatCount());
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(FragmentTabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", param("P_PARMR_FLAG"));
		assertEquals("http://flights-server.example/", param("P_SERVER_URL"));
		assertEquals("Register for updates", param("P_SUBMIT_TEXT"));
		// Only today's entry survives the trimming, in both lists.
		assertEquals(TODAY + "," + LY315 + ",7", param("SHARE_FLIGHTS_ID_LIST"));
		assertEquals(TODAY + "," + LY315 + ",7", param("SHARE_FLIGHTS_ID_LIST_HST"));
	}

	@Test
	public void showsAConnectionProblemWhenTheConfigurationCannotBeHad() throws Exception {
		new GeneralBizImp().setAirportConfig(context, ENGLISH);
		// This is set after setAirportConfig so that it replaces the airport's configuration URL.
		setParam("P_CONFIGURATION_MAIN_URL", "http://flights-config.example/missing");
		ApplicationLoadScreen screen = Robolectric.buildActivity(ApplicationLoadScreen.class).setup().get();
		TextView loading = (TextView) screen.findViewById(R.id.loading1);
		waitUntil(() -> loading.getText().length() > 0);

		assertEquals(context.getString(R.string.connection_problem), loading.getText().toString());
		// Nothing was stored, so the flag stays empty and the board is never opened.
		assertEquals("", param("P_PARMR_FLAG"));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
