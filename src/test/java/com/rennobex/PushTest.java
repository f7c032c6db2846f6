/*
 * Drives push handling through the manifest's receiver and reads the results from the stored
 * settings, the posted notifications and the EasyTracker log lines. The tests cover the
 * registration id the details screen obtains, a flight update turned into a notification and a
 * coloured list entry, and the keepalive and registration-echo time checks, which log without
 * notifying.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

public class PushTest extends AppTestBase {

	// a push as the GCM service delivers it: an ordered broadcast to the manifest's receiver
	void push(String key, String value) throws InterruptedException {
		context.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value), null);
		// Idling runs the receiver and anything it posted to the main thread, so the caller's
		// assertions see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String text) {
		// Matches a substring against every line under the tag, so a line from an earlier push in
		// the same test also counts.
		return ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(entry -> entry.msg.contains(text));
	}

	NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theDetailsScreenRegistersForPushesOrSaysTheyAreNotSupported() throws Exception {
		loadConfiguration();
		FlightsDetails details = FlightsDetailsTest.open(LY315);
		CheckBox notification = (CheckBox) details.findViewById(R.id.checkBoxNotification);
		// Registration completes later, so the test polls. The stored id is the configured sender
		// id, a colon and a generated suffix.
		waitUntil(notification::isEnabled);
		assertTrue(param("PROPERTY_REG_ID").startsWith("100200300:"));
		assertEquals(context.getString(R.string.app_notification), notification.getText().toString());

		setParam("PROPERTY_REG_ID", "");
		// With both ids blank, registering fails, and a newly opened screen shows the
		// not-supported text on a disabled checkbox.
		setParam("P_NOTIFICATION_SENDER_ID", "");
		CheckBox unsupported = (CheckBox) FlightsDetailsTest.open(LY315).findViewById(R.id.checkBoxNotification);
		waitUntil(() -> unsupported.getText().toString().equals(context.getString(R.string.app_notification_not_supported)));
		assertFalse(unsupported.isEnabled());
	}

	@Test
	public void aFlightUpdateBecomesANotificationAndAListEntryWithItsStatusColoured() throws Exception {
		loadConfiguration();
		setParam("PROPERTY_REG_ID", "stored");
		push("message", "LY 315 Status: DELAYED. New time 11:30");

		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification text drops the flight, while the list entry keeps the whole message
		// after a dd/MM HH:mm stamp and '@TIME@', with the status in the problem colour.
		assertEquals("Status: DELAYED. New time 11:30", shadowOf(shown).getContentText().toString());
		assertEquals(context.getString(R.string.flight_update_title), shadowOf(shown).getContentTitle().toString());
		assertTrue(param("NOTIFICATION_LIST").matches("\\d\\d/\\d\\d \\d\\d:\\d\\d@TIME@LY 315 Status: <b><font color='"
				+ context.getString(R.string.problem_status_color) + "'> DELAYED</b>. New time 11:30"));

		push("message", "LY 315 Status: DEPARTED. Have a good flight");
		// Entries are joined by '@MSG@' with the newest first, so list[0] holds DEPARTED in the
		// final colour.
		String[] list = param("NOTIFICATION_LIST").split("@MSG@");
		assertEquals(2, list.length);
		assertTrue(list[0].contains(context.getString(R.string.final_status_color) + "'> DEPARTED</b>."));
	}

	@Test
	public void aRegistrationIdInABroadcastIsStoredOnlyWhileNoneIsAndIsUsedForNothingElse() throws Exception {
		push("registration_id", "from-broadcast");
		assertEquals("from-broadcast", param("PROPERTY_REG_ID"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// A second id arriving alongside a message leaves the first id in place and still posts
		// the notification.
		context.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("registration_id", "another").putExtra("message", "LY 315 Status: ON TIME."), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from-broadcast", param("PROPERTY_REG_ID"));
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void keepaliveChecksTheServersTime() throws Exception {
		loadConfiguration();
		setParam("PROPERTY_REG_ID", "stored");
		push("message", "keepalive," + new Date().getTime());
		waitUntil(() -> logged("KEEP ALIVE is OK"));

		// A time of 1000 ms after the epoch is far from now, so the interval check fails. Neither
		// keepalive posts a notification.
		push("message", "keepalive,1000");
		waitUntil(() -> logged("KEEP ALIVE ERROR!!! keepAliveInterval="));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void theRegistrationEchoChecksTheTimeOfTheRegistration() throws Exception {
		loadConfiguration();
		setParam("PROPERTY_REG_ID", "stored");
		// With no REG_ECHO_TIME stored, the echo logs that none was registered. A current time
		// then passes the check, and 1000 fails it.
		push("message", "reg_notification_echo");
		assertTrue(logged("no regit in echo check"));

		setParam("REG_ECHO_TIME", String.valueOf(new Date().getTime()));
		push("message", "reg_notification_echo");
		assertTrue(logged("REG_ECHO_TIME is OK"));

		setParam("REG_ECHO_TIME", "1000");
		push("message", "reg_notification_echo");
		assertTrue(logged("REG_ECHO_TIME ERROR!!! regeEchoInterval="));
	}
}
