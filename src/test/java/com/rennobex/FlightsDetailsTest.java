/*
 * Tests the flight details screen against the test flights server. It covers what the
 * configuration lets the screen show, the input checks that run before the confirm dialog, and
 * registering and cancelling on the server along with the stored lists that follow. It also covers
 * refusing an unknown flight and the daily limit. Helpers open the screen from the board or
 * straight from an intent, tick a choice and type its text, press the dialog's positive button,
 * and wait for the next toast.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FlightsDetailsTest extends AppTestBase {

	// The details of LY 315 as a tap on its row of the board opens them.
	FlightsDetails openFromBoard() throws Exception {
		FragmentTabs board = Robolectric.buildActivity(FragmentTabs.class).setup().get();
		LoaderDeparturesFlights.LoaderDeparturesFlightsListFragment list = BoardTest.list(board);
		// Position 1 is LY 315, below the last-update row; the row view is passed as null.
		list.onListItemClick(list.getListView(), null, 1, 1);
		return Robolectric.buildActivity(FlightsDetails.class, shadowOf(board).getNextStartedActivity()).setup().get();
	}

	/**
	 * This skips the board: the intent carries only a fixed details text and the flight's inner
	 * id.
	 */
	static FlightsDetails open(String flightInnerIdExtend) {
		Intent intent = new Intent().putExtra("flightDetails", "Flight: X").putExtra("flightInnerIdExtend", flightInnerIdExtend);
		return Robolectric.buildActivity(FlightsDetails.class, intent).setup().get();
	}

	static View view(FlightsDetails details, int id) {
		return details.findViewById(id);
	}

	static void type(FlightsDetails details, int checkBox, int editText, String text) {
		// The click ticks the box and shows its field, so it must come before the text; a second
		// click on the same box would untick it.
		view(details, checkBox).performClick();
		((EditText) view(details, editText)).setText(text);
	}

	/**
	 * The confirm dialog must be the latest dialog shown.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String toastAfter(Runnable action) throws Exception {
		// Clearing first keeps an earlier toast from passing as this action's.
		ShadowToast.reset();
		action.run();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	// registers the open flight for e-mail updates, through the confirm dialog
	static void registerByEmail(FlightsDetails details) throws Exception {
		type(details, R.id.checkBoxEmail, R.id.editTextEmail, "traveller@example.com");
		details.submitFlightValidation(null);
		confirm();
		// The wait ends on either the delete button, which success shows, or a toast, which
		// failure shows, so a refused registration does not run into the timeout.
		waitUntil(() -> view(details, R.id.buttonSubmitDelete).getVisibility() == View.VISIBLE || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void aTapOnAFlightShowsItsDetailsAndTheChoicesTheConfigurationAllows() throws Exception {
		loadConfiguration();
		FlightsDetails details = openFromBoard();
		assertFalse(details.isFinishing());
		// The details text is built from the board's row for the flight: planned and actual times,
		// status and terminal.
		assertTrue(((TextView) view(details, R.id.flightDetails)).getText().toString()
				.startsWith("Flight: LY 315. Destination: New York. Planned: 10:30. Actual: 10:45. Status: ON TIME. Terminal: 3."));
		// Opening the details stores the destination that the ad parameters use.
		assertEquals("New York", param("LAST_DESTINATION_CLICK"));
		for (int id : new int[] { R.id.notificationHeader, R.id.checkBoxNotification, R.id.checkBoxEmail, R.id.checkBoxSms, R.id.buttonSubmit }) {
			assertEquals(View.VISIBLE, view(details, id).getVisibility());
		}
		assertEquals("Register for updates", ((Button) view(details, R.id.buttonSubmit)).getText().toString());

		details.aboutClick(null);
		Intent about = shadowOf(details).getNextStartedActivity();
		LoaderAboutFlightsActivity aboutScreen = Robolectric.buildActivity(LoaderAboutFlightsActivity.class, about).setup().get();
		assertEquals("TLV Departures 3.9", ((TextView) aboutScreen.findViewById(R.id.aboutText)).getText().toString());

		details.onBackPressed();
		// Back goes to the board and finishes the details.
		assertEquals(FragmentTabs.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());

		setParam("P_EMAIL_ENABLED", "0");
		// With e-mail and submitting turned off, the whole registration block is hidden, the
		// notification and SMS boxes included.
		setParam("P_SUBMIT_FLIGHT", "0");
		details = open(LY315);
		for (int id : new int[] { R.id.notificationHeader, R.id.checkBoxNotification, R.id.checkBoxEmail, R.id.checkBoxSms, R.id.buttonSubmit }) {
			assertEquals(View.GONE, view(details, id).getVisibility());
		}
	}

	@Test
	public void aFlightIsRegisteredAfterTheServerFindsIt() throws Exception {
		loadConfiguration();
		FlightsDetails details = open(LY315);
		registerByEmail(details);

		assertEquals(View.VISIBLE, view(details, R.id.buttonSubmitDelete).getVisibility());
		assertEquals(View.GONE, view(details, R.id.buttonSubmit).getVisibility());
		// The last field is the number the server gave the registration, so only the date and
		// flight are pinned.
		assertEquals(TODAY + "," + LY315 + ",1", param("SHARE_FLIGHTS_ID_LIST").replaceAll(",\\d+$", ",1"));
		assertEquals(param("SHARE_FLIGHTS_ID_LIST"), param("SHARE_FLIGHTS_ID_LIST_HST"));
		// reopened, it is known as registered
		assertEquals(View.VISIBLE, view(open(LY315), R.id.buttonSubmitDelete).getVisibility());
	}

	@Test
	public void aRegistrationIsCancelledOnTheServer() throws Exception {
		loadConfiguration();
		FlightsDetails details = open(LY315);
		registerByEmail(details);

		details.deleteFlightValidation(null);
		confirm();
		// Cancelling brings the register button back.
		waitUntil(() -> view(details, R.id.buttonSubmit).getVisibility() == View.VISIBLE);
		assertEquals("", param("SHARE_FLIGHTS_ID_LIST"));
		assertEquals(View.GONE, view(details, R.id.buttonSubmitDelete).getVisibility());

		// the server no longer knows that registration: cancelling it again fails and keeps it
		setParam("SHARE_FLIGHTS_ID_LIST", TODAY + "," + LY315 + ",999");
		FlightsDetails again = open(LY315);
		assertEquals(context.getString(R.string.delete_registration_failed), toastAfter(() -> {
			again.deleteFlightValidation(null);
			confirm();
		}));
		assertEquals(TODAY + "," + LY315 + ",999", param("SHARE_FLIGHTS_ID_LIST"));
	}

	@Test
	public void theChoiceAndTheInputAreCheckedBeforeAnythingIsSent() throws Exception {
		loadConfiguration();
		FlightsDetails details = open(LY315);
		// Submitting with no box ticked is refused before any input is checked.
		assertEquals(context.getString(R.string.choose_notification_type), toastAfter(() -> details.submitFlightValidation(null)));
		// This address is refused, while the same address with .com added passes below.
		type(details, R.id.checkBoxEmail, R.id.editTextEmail, "traveller@example");
		assertEquals(View.VISIBLE, view(details, R.id.editTextEmail).getVisibility());
		assertEquals(context.getString(R.string.invalid_mail), toastAfter(() -> details.submitFlightValidation(null)));
		((EditText) view(details, R.id.editTextEmail)).setText("traveller@example.com");
		// Nine digits are refused; the ten-digit number in the next step passes.
		type(details, R.id.checkBoxSms, R.id.editTextSms, "050-123-456");
		assertEquals(context.getString(R.string.invalid_sms), toastAfter(() -> details.submitFlightValidation(null)));

		((EditText) view(details, R.id.editTextSms)).setText("050-123-4567");
		details.submitFlightValidation(null);
		// A missing dialog yields an empty message, so the assertion below fails with that empty
		// text.
		String confirmation = ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(confirmation, confirmation.startsWith(context.getString(R.string.check_input)));
		// The confirm message lists the inputs, with the dashes removed from the phone number.
		assertTrue(confirmation, confirmation.contains("traveller@example.com") && confirmation.contains("0501234567"));
		// Nothing is stored until the dialog is confirmed.
		assertEquals("", param("SHARE_FLIGHTS_ID_LIST"));
	}

	@Test
	public void aFlightThatTheServerDoesNotKnowIsRefused() throws Exception {
		loadConfiguration();
		// A flight id that the server's departures do not include.
		FlightsDetails details = open("2-23:59-XX 1");
		type(details, R.id.checkBoxEmail, R.id.editTextEmail, "traveller@example.com");
		assertEquals(context.getString(R.string.registration_error_flight_not_found), toastAfter(() -> {
			details.submitFlightValidation(null);
			confirm();
		}));
		assertEquals("", param("SHARE_FLIGHTS_ID_LIST"));
		assertEquals(View.VISIBLE, view(details, R.id.buttonSubmit).getVisibility());
	}

	@Test
	public void theDailyLimitStopsRegistrationsButNotThoseOfRegisteredCustomers() throws Exception {
		loadConfiguration();
		// Two history entries are dated today and one is older, so only two count toward the
		// limit.
		setParam("SHARE_FLIGHTS_ID_LIST_HST", TODAY + ",2-1,1;" + TODAY + ",2-2,2;01/01/2020,2-3,3");
		FlightsDetails details = open(LY315);
		assertTrue(view(details, R.id.buttonSubmit).isEnabled());

		// a registered customer's registration is not counted
		setParam("P_CUSTOMERS_LIST", "vip,na,traveller@example.com,na");
		// The e-mail is in the customers list, so the history is left unchanged.
		registerByEmail(details);
		assertEquals(TODAY + ",2-1,1;" + TODAY + ",2-2,2;01/01/2020,2-3,3", param("SHARE_FLIGHTS_ID_LIST_HST"));

		// the third of today's registrations reaches the limit of three
		setParam("SHARE_FLIGHTS_ID_LIST", "");
		setParam("P_CUSTOMERS_LIST", "");
		// This registration is not exempt, and it brings today's count to three.
		registerByEmail(details = open(LY315));
		details = open("2-14:15-AF 1621");
		// At the limit, another flight's details disable the register button and the choices, and
		// show the limit message.
		assertFalse(view(details, R.id.buttonSubmit).isEnabled());
		assertFalse(view(details, R.id.checkBoxEmail).isEnabled());
		assertEquals("You can register up to 3 flights a day", ((TextView) view(details, R.id.submitMessage)).getText().toString());
		assertEquals(View.VISIBLE, view(details, R.id.submitMessage).getVisibility());
	}
}
