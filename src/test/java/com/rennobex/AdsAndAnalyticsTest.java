/*
 * Checks, against the test flights server, what each ad choice does when a flight's details open
 * or a registration completes. It also checks that activity starts, activity stops and app events
 * reach the EasyTracker log.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AdsAndAnalyticsTest extends AppTestBase {

	@Test
	public void theAdChoiceShowsAnInterstitialTheAdScreenOrTheBrowser() throws Exception {
		// The chosen airport and its loaded configuration supply the appcode and lang that the ad
		// URL carries.
		loadConfiguration();
		setParam("LAST_FLIGHT_TYPE_TAB_CLICK", "D");
		setParam("LAST_DESTINATION_CLICK", "New York");
		setParam("LAST_FLIGHT_TYPE_COMPANY", "LY");
		setParam("P_ADMOB_INTERSTITIALS", "ca-app-pub-1/2");

		// "1": the ad network's interstitial, which loads nothing here
		setParam("P_ADMOB_INTERSTITIALS_BEFORE_SUBMIT", "1");
		// The ad network loads nothing here, so opening the details starts no activity.
		assertNull(shadowOf(FlightsDetailsTest.open(LY315)).getNextStartedActivity());

		// "2": the app's own ad screen loads the ad URL with the flight's parameters
		setParam("P_ADMOB_INTERSTITIALS_BEFORE_SUBMIT", "2");
		Intent adScreen = shadowOf(FlightsDetailsTest.open(LY315)).getNextStartedActivity();
		LoadFlightAd ad = Robolectric.buildActivity(LoadFlightAd.class, adScreen).setup().get();
		String url = shadowOf((WebView) ad.findViewById(R.id.ad_webview)).getLastLoadedUrl();
		// The three click parameters appear as flighttype, flightown and flighcompany, with the
		// space in New York encoded as a plus; width and height may be any digits.
		assertTrue(url, url.matches("http://flights-ads\\.example/ad\\?appcode=TLV&appversion=3\\.9&lang=en&width=\\d+&height=\\d+&flighttype=D&flightown=New\\+York&flighcompany=LY"));

		// "3": the same URL in the browser, after a registration too
		setParam("P_ADMOB_INTERSTITIALS_BEFORE_SUBMIT", "0");
		setParam("P_ADMOB_INTERSTITIALS_AFTER_SUBMIT", "3");
		FlightsDetails details = FlightsDetailsTest.open(LY315);
		// With no ad before submit, the only activity started is the one that follows the
		// registration.
		FlightsDetailsTest.registerByEmail(details);
		Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets exactly the URL the ad screen loaded above.
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void theActivitiesAndTheAppsEventsReachTheTracker() {
		ActivityController<ApplicationMainSelection> screen = Robolectric.buildActivity(ApplicationMainSelection.class).setup();
		// Stopping the controller logs activityStop alongside the activityStart that setup logged.
		screen.stop();
		new MyEasyTracker().sendEvent("ui_info", "board opened", "TLV");

		String log = ShadowLog.getLogsForTag("EasyTracker").toString();
		assertTrue(log, log.contains("activityStart ApplicationMainSelection") && log.contains("activityStop ApplicationMainSelection"));
		// The (?s) flag lets .* cross the line breaks of the joined log; the event line carries
		// the date, time and app version before the label, then the label and the value 0.
		assertTrue(log, log.matches("(?s).*event ui_info \\| \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d v3\\.9: board opened \\| TLV \\| 0.*"));
	}
}
