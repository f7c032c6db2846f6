/*
 * Tests the rules the app rests on against a page the test serves. It covers the TLV and LHR board
 * parsers reached through the scraper factory, the fetch with URL fallback and end-marker retries,
 * the regex index helper, the status colours and the per-key settings store with its fallback to
 * the shared file. scrape swaps the served body before each parse.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the app rests on: the page parsers, the fetch, the status colours and the stored settings.
 */
public class RulesTest extends AppTestBase {

	static final String PAGE = "http://flights-board.example/page";
	static volatile String page;
	/**
	 * Volatile, because the server's handler thread reads page and counts requests while the test
	 * thread sets both.
	 */
	static volatile int requests;

	@BeforeClass
	public static void servePage() {
		server.createContext("/page", exchange -> {
			requests++;
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	List<Flight> scrape(String airportCode, String body) {
		setParam("P_AIRPORT_CODE", airportCode);
		setParam("P_DEPARTURES_MAIN_URL", PAGE);
		page = body;
		FlightsScrapingImp scraper = new GeneralBizImp().getScrapingImp(context, "D");
		// null for an airport with no parser, such as JFK. Otherwise it returns whatever
		// getFlights gives, which is null for a rejected page.
		return scraper == null ? null : scraper.getFlights();
	}

	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title><meta name=\"last-update\" content=\"09:58\"></head><body>" + body + "</body></html>";
	}

	@Test
	public void theTlvPageNeedsAStrictTitleDateAndABodyAndSkipsRecordsTooShort() {
		// Only the LY record, with seven fields, is kept. LY;Eilat with two fields and BA 164 with
		// six are dropped. That leaves a LAST_UPDATE row taken from the meta time, plus LY 315.
		List<Flight> flights = scrape("TLV", page("17/12/2026 10:00:00 - TLV", " LY  315 , New York ,10:30,10:45,ON TIME,12345,3;LY,Eilat;BA 164,London,12:40,13:20,DELAYED,12347"));
		assertEquals(2, flights.size());
		assertEquals("LAST_UPDATE", flights.get(0).getCode());
		assertEquals("09:58", flights.get(0).getPlannedDate());
		Flight ly = flights.get(1);
		assertEquals("LY 315 New York 10:30 10:45 ON TIME 12345", ly.getCompany() + " " + ly.getCode() + " " + ly.getDestination() + " " + ly.getPlannedDate() + " " + ly.getActualDate() + " " + ly.getStatus() + " " + ly.getInnerId());
		// Company and code are trimmed apart, but the extended id keeps the inner double space of
		// the flight field.
		assertEquals("2-10:30-LY  315", ly.getInnerIdExtend());

		// A bad day in the title gives null, and so does a blank body.
		assertNull(scrape("TLV", page("32/12/2026 10:00:00 - TLV", "LY 315,New York,10:30,10:45,ON TIME,12345,3")));
		assertNull(scrape("TLV", page("17/12/2026 10:00:00", " \n ")));
		// no valid record: an empty board, and no last-update row
		assertEquals(0, scrape("TLV", page("17/12/2026 10:00:00", "LY 315,New York")).size());
	}

	@Test
	public void theLhrPageJoinsItsStatusAndItsRowsReadRightToLeftInHebrew() {
		// Fields after the planned time are joined with a space, giving Boarding Gate 5. BA 1,
		// with four fields, is dropped.
		List<Flight> flights = scrape("LHR", page("17/12/2026 10:00:00", "BA 117,New York,10:30,Boarding, Gate 5;BA 1,Short,10:00,x"));
		assertEquals(2, flights.size());
		Flight ba = flights.get(1);
		assertEquals("2-10:30-BA 117", ba.getInnerIdExtend());
		assertEquals("Boarding Gate 5", ba.getStatusExtend());
		assertEquals("10:30 - New York - BA 117", ba.getFlightHeaderDisplay());
		assertEquals("Status: <b><font color='#80D8FF'>Boarding Gate 5</font></b>", ba.getFlightFooterDisplay());

		new GeneralBizImp().setLocalByKey(context, HEBREW);
		assertEquals("BA 117 - New York - 10:30", ba.getFlightHeaderDisplay());
		// an airport with no parser gives no board
		assertNull(scrape("JFK", page("17/12/2026 10:00:00", "BA 117,New York,10:30,Boarding,Gate 5")));
	}

	@Test
	public void theFetchFallsBackToTheAlternativeUrlAndRetriesWhileTheAnswerLacksItsEnd() {
		GeneralBizImp gb = new GeneralBizImp();
		StringBuilder answer = new StringBuilder();
		page = "<body>LY 315</body>";
		requests = 0;
		// The fetch skips MISSING and reads PAGE, making one request. The upper-case end marker
		// still matches </body>.
		assertEquals(200, gb.getHttp(new String[] { MISSING, PAGE }, 3000, 1, 2, answer, "", "</BODY>", false));
		assertEquals(page, answer.toString());
		assertEquals(1, requests);

		page = "<body>LY 315";
		requests = 0;
		// With the end marker absent, all three attempts are spent and the call returns -1. A null
		// marker accepts the same body.
		assertEquals(-1, gb.getHttp(new String[] { PAGE }, 3000, 1, 3, answer, "", "</body>", false));
		assertEquals(3, requests);
		assertEquals(200, gb.getHttp(new String[] { PAGE }, 3000, 1, 3, answer, "", null, false));

		// true returns the start of the match: content= begins at 25. false returns the index past
		// the match, which ends at the colon at 36, so 37 − 3 = 34, where 09:58 starts.
		assertEquals(25, gb.indexOfRegex("<meta name=\"last-update\" content=\"09:58\">", "content=", true));
		assertEquals(34, gb.indexOfRegex("<meta name=\"last-update\" content=\"09:58\">", "meta name.*?last.*?pdate.*?:", false) - 3);
		assertEquals(-1, gb.indexOfRegex("<title>", "meta", false));
	}

	@Test
	public void aStatusTakesTheColourOfItsKind() {
		GeneralBizImp gb = new GeneralBizImp();
		// Matching ignores case and the text around the status word. null gets white.
		assertEquals(context.getString(R.string.problem_status_color), gb.getColorByFlightStatus(context, " Delayed to 11:30 "));
		assertEquals(context.getString(R.string.problem_status_color), gb.getColorByFlightStatus(context, "CANCELED"));
		assertEquals(context.getString(R.string.final_status_color), gb.getColorByFlightStatus(context, "landed"));
		assertEquals(context.getString(R.string.status_color), gb.getColorByFlightStatus(context, "ON TIME"));
		assertEquals("#FFFFFF", gb.getColorByFlightStatus(context, null));
	}

	@Test
	public void settingsAreStoredEachInItsOwnFileAndNaStoresNothing() {
		GlobalProp gp = new GlobalProp();
		context.getSharedPreferences("FLIGHT_APP_PREF_TLV", 0).edit().putString("P_OLD", "shared").putString("P_SUBMIT_TEXT", "old").commit();
		gp.setParam(context, "P_SUBMIT_TEXT", "Register");
		// Each key gets its own file, named after the shared file. Reads try that file first, so
		// Register beats old, then the shared file, then the default or "".
		assertEquals("Register", context.getSharedPreferences("FLIGHT_APP_PREF_TLV_P_SUBMIT_TEXT", 0).getString("P_SUBMIT_TEXT", null));
		assertEquals("Register", gp.getParam(context, "P_SUBMIT_TEXT"));
		assertEquals("shared", gp.getParam(context, "P_OLD"));
		assertEquals("shared", gp.getParam(context, "P_OLD", "default"));
		assertEquals("default", gp.getParam(context, "P_NONE", "default"));
		assertEquals("", gp.getParam(context, "P_NONE"));

		gp.setParam(context, "P_SUBMIT_TEXT", "na");
		gp.setParamList(context, new String[] { "P_LANG", "P_TIME_ZONE" }, new String[] { "na", "Israel" });
		// A stored na reads as "" even when a default is given, including through setParamList.
		assertEquals("", gp.getParam(context, "P_SUBMIT_TEXT", "default"));
		assertEquals("", gp.getParam(context, "P_LANG", "default"));
		assertEquals("Israel", gp.getParam(context, "P_TIME_ZONE"));
	}
}
