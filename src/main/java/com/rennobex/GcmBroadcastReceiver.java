/*
 * Handles incoming cloud-messaging broadcasts: it first stores a registration id taken from the
 * intent when none is saved yet, then sorts message-type intents by their "message" extra.
 * Keepalive messages start a background time check, echo messages compare against a saved
 * registration time, and any other text is stored in a history list and shown as a notification.
 * onReceive stores the context in the ctx field before calling keepAlive or sendNotification, and
 * both of those read it from there. Outcomes are reported through MyEasyTracker events rather than
 * thrown.
 */
package com.rennobex;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Every notification is posted under this same id, so a new one replaces the one currently
	 * shown.
	 */
	public static final int NOTIFICATION_ID = 1;

	private NotificationManager mNotificationManager;

	NotificationCompat.Builder builder;
	
	/**
	 * Set on each onReceive call; keepAlive's background task and sendNotification read it later.
	 */
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {

		// *** workaround
		// only in case the regid property is still empty in the SharedPreferences we set it from the broadcast
		try {
			// A thrown exception here, or a missing extras bundle, lands in the catch below, and
			// processing goes on with the message.
			String regidProp = new GlobalProp().getParam(context, "PROPERTY_REG_ID");

			if (regidProp.equals("")) {
				String regidFromMsg = intent.getExtras().getString("registration_id");
				if (regidFromMsg != null && !regidFromMsg.equals("")) {
					new MyEasyTracker().sendEvent("ui_info_reg_id_broadcast", "getting regid from GcmBroadcastReceiver.onReceive", "");
					new GlobalProp().setParam(context, "PROPERTY_REG_ID", regidFromMsg);
					// Returning here skips the message handling and setResultCode for this
					// broadcast.
					return;
				}
			}
		} catch (Exception e) {
			new MyEasyTracker().sendEvent("ui_error_reg_id_broadcast", "GcmBroadcastReceiver.sendNotification regid workaround exception: " + e, "");
		}
		// end *** workaround

		intent.getExtras().getString("price");

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		ctx = context;

		String messageType = gcm.getMessageType(intent);

		// A missing message becomes the sentinel text, which the message branch below logs as an
		// error.
		String myMessage = (intent.getExtras().getString("message") == null) ? "No messgae" : intent.getExtras().getString("message");

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.onReceive gets GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR", "");
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.onReceive gets GoogleCloudMessaging.MESSAGE_TYPE_DELETED", "");
		} else if (messageType != null && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

			if (myMessage.equals("No messgae")) {
				new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.onReceive msg=" + myMessage, "");
			} else if (myMessage.startsWith("keepalive")) {
				keepAlive(myMessage);
			} else if (myMessage.startsWith("reg_notification_echo")) {

				try {

					String regEchoTimeV = new GlobalProp().getParam(ctx, "REG_ECHO_TIME");
					// The config value is parsed as an int, so a non-numeric value throws and is
					// reported by the catch below.
					int echoIntervalError = Integer.parseInt(new GlobalProp().getParam(context, "P_REG_ECHO_INTERVAL_ERROR"));
					if (regEchoTimeV == null || regEchoTimeV.equals("") || regEchoTimeV.equals("na")) {
						new MyEasyTracker().sendEvent("ui_error_reg_echo_exception", "GcmBroadcastReceiver no regit in echo check", "");
					} else {
						// Age in milliseconds of the saved echo time; for example, saved 1000 and
						// now 4000 give 3000, which is an error only if it exceeds the configured
						// limit.
						long regeEchoInterval = (new Date().getTime() - Long.valueOf(regEchoTimeV));
						if (regeEchoInterval > echoIntervalError) {
							new MyEasyTracker().sendEvent("ui_error_reg_echo", "GcmBroadcastReceiver REG_ECHO_TIME ERROR!!! regeEchoInterval=" + regeEchoInterval + ", echoIntervalError=" + echoIntervalError + ", regTime=" + regEchoTimeV, "");
						} else {
							int regEchoShowInfo = Integer.parseInt(new GlobalProp().getParam(ctx, "P_REG_ECHO_SHOW_SUCCESS_INFO"));
							if (regEchoShowInfo == 1)
								new MyEasyTracker().sendEvent("ui_info_reg_echo", "GcmBroadcastReceiver REG_ECHO_TIME is OK. regeEchoInterval=" + regeEchoInterval + ", echoIntervalError=" + echoIntervalError + ", regTime=" + regEchoTimeV, "");
						}
					}

				} catch (Exception e) {
					new MyEasyTracker().sendEvent("ui_error_reg_echo_exception", "GcmBroadcastReceiver REG_ECHO_TIME ERROR!!! e=" + e.toString(), "");
				}

			} else {

				String myHtmlMsg = myMessage;

				if (myMessage.contains(ctx.getString(R.string.status))) {

					GeneralBizImp gb = new GeneralBizImp();

					// extract the status value and highlight it with its color
					String flightStatus = "";
					try {
						// For example, if the status label were "Status", "Flight X Status:
						// Delayed. Gate 5" first loses everything up to and including the
						// character after the colon, giving "Delayed. Gate 5", then everything
						// from the first period, leaving "Delayed".
						flightStatus = myHtmlMsg.replaceAll(".*" + ctx.getString(R.string.status) + ".*?:.+?", "").replaceAll("[.].*", "");
					} catch (Exception e) {
					}

					// The label is passed to replaceAll and so is read as a regex pattern; the
					// extracted status selects the font color.
					myHtmlMsg = myHtmlMsg.replaceAll(ctx.getString(R.string.status) + ":", ctx.getString(R.string.status) + ": <b><font color='" + gb.getColorByFlightStatus(ctx, flightStatus) + "'>");
					// Every period in the HTML text gets a closing bold tag in front of it, not
					// only the first one.
					myHtmlMsg = myHtmlMsg.replace(".", "</b>.");
					// The plain notification text starts at the status label, so in the example
					// above it becomes "Status: Delayed. Gate 5".
					myMessage = myMessage.substring(myMessage.indexOf(ctx.getString(R.string.status)));
				}

				sendNotification(myMessage, myHtmlMsg);
			}
		}

		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Runs on an AsyncTask because it makes an HTTP call, so onReceive returns before the check
	 * finishes.
	 */
	private void keepAlive(final String myMessage) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean isComplete = false;

				try {

					GeneralBizImp gb = new GeneralBizImp();

					int checkPercent = Integer.parseInt(new GlobalProp().getParam(ctx, "P_KEEPALIVE_CHECK_PERCENT"));
					// The time check runs only when this percentage test passes, while the
					// heartbeat broadcasts below are sent on every run that gets past the config
					// parsing.
					if (gb.isTrueByPercent(checkPercent)) {

						int keeApliveIntervalError = Integer.parseInt(new GlobalProp().getParam(ctx, "P_KEEPALIVE_INTERVAL_ERROR"));
						String urlTime = new GlobalProp().getParam(ctx, "P_KEEPALIVE_GETTIME_URL");

						StringBuilder returnMessage = new StringBuilder();
						// The response body is read from returnMessage afterwards, and an empty
						// builder means no time was received.
						gb.getHttp(new String[] { urlTime }, GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, returnMessage, "get time", null, false);

						if (returnMessage != null && returnMessage.length() > 0) {

							// Server time minus the second comma-separated field of the message;
							// for "keepalive,1000" and a server reply of 1500 this gives 500.
							long keepAliveInterval = Long.valueOf(returnMessage.toString()) - Long.valueOf(myMessage.split(",")[1]);

							if (keepAliveInterval > keeApliveIntervalError) {
								new MyEasyTracker().sendEvent(
										"ui_error_keeAplive_check",
										"GcmBroadcastReceiver KEEP ALIVE ERROR!!! keepAliveInterval=" + String.valueOf(keepAliveInterval) + ", keeApliveIntervalError=" + String.valueOf(keeApliveIntervalError)
												+ ", message=" + myMessage, "");
							} else {
								int doNotify = Integer.parseInt(new GlobalProp().getParam(ctx, "P_KEEPALIVE_SHOW_SUCCESS_INFO"));
								if (doNotify == 1) {
									new MyEasyTracker().sendEvent("ui_info_keeAplive_check", "GcmBroadcastReceiver KEEP ALIVE is OK. keepAliveInterval=" + String.valueOf(keepAliveInterval) + ", keeApliveIntervalError="
											+ String.valueOf(keeApliveIntervalError) + ", message=" + myMessage, "");
								}
							}
						} else {
							new MyEasyTracker().sendEvent("ui_error_keeAplive_check_time", "GcmBroadcastReceiver KEEP ALIVE ERROR!!! didn't get time from the service url=" + urlTime, "");
						}
					}

					// Sent outside the percentage check, and a failure here is logged on its own
					// without stopping the task from being marked complete.
					try {
						// we keep the heart-beat for the gtalk
						ctx.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
						ctx.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
					} catch (Exception e) {
						new MyEasyTracker().sendEvent("ui_error_notification_heartbeat", "error in notification heartbeat broadcast", "e=" + e.getMessage());
					}

					isComplete = true;

				} catch (Exception e) {
					// Parse errors, including a message without a comma, end up here, and the task
					// then returns false.
					new MyEasyTracker().sendEvent("ui_error_keeAplive_check_exception", "GcmBroadcastReceiver  KEEP ALIVE ERROR!!! e=" + e.toString(), "");
				}

				return isComplete;
			}

			@Override
			protected void onPostExecute(Boolean isComplete) {
			}

		}.execute(null, null, null);
	}

	// Put the GCM message into a notification and post it.
	private void sendNotification(String msg, String htmlMsg) {

		try {
			// write the msg and time to notification list
			try {
				GlobalProp gp = new GlobalProp();
				Time dtNow = new Time();
				dtNow.setToNow();
				String currentList = gp.getParam(ctx, "NOTIFICATION_LIST");
				// The new entry is put at the front as time, TIME_DELIMITER and the HTML text, and
				// the old list follows after MESSAGE_DELIMITER only if it is not empty, so the
				// newest entry comes first.
				gp.setParam(ctx, "NOTIFICATION_LIST", dtNow.format("%d/%m %H:%M") + GlobalParameters.TIME_DELIMITER + htmlMsg + (currentList.equals("") ? "" : GlobalParameters.MESSAGE_DELIMITER + currentList));

			} catch (Exception e3) {
				new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.sendNotification (in trying to write the message to SHARE_NOTIFICATION list) msg=" + msg + "e=" + e3.getMessage(), "");
			}

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The plain text, not the HTML, is shown in both the collapsed and the expanded view.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_notification).setContentTitle(ctx.getString(R.string.flight_update_title))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setSound(soundUri);

			try {
				Intent notificationIntent = new Intent(ctx, ApplicationMainSelection.class);
				// Request code 0 together with FLAG_UPDATE_CURRENT reuses a single pending intent
				// and updates its extras instead of creating a new one.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
				// If building the intent fails, the notification is still posted, but without a
				// tap action or auto-cancel.
				mBuilder.setAutoCancel(true);
			} catch (Exception e2) {
				new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.sendNotification (in trying to set onclick intent) msg=" + msg + "e=" + e2.getMessage(), "");
			}

			mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} catch (Exception e) {
			new MyEasyTracker().sendEvent("ui_error", "GcmBroadcastReceiver.sendNotification msg=" + msg + "e=" + e.getMessage(), "");
		}
	}
}
