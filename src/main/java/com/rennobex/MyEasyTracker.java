/*
 * Sends analytics events through EasyTracker and swallows any failure, so callers never see an
 * exception.
 */
package com.rennobex;

import android.text.format.Time;

import com.google.analytics.tracking.android.EasyTracker;

public class MyEasyTracker {

	  public void sendEvent(String category, String action, String label) {
		  try {

			    Time time = new Time();
			    time.setToNow();
			    String strTimeDate = time.format("%Y/%m/%d %H:%M:%S")   ;
		        // The action is prefixed with the local timestamp and the app version, and the
		        // event value is always 0.
		        EasyTracker.getTracker().sendEvent(category, strTimeDate+" v" + GlobalParameters.APP_VERSION + ": " + action, label, 0L);
		  } catch (Exception ex) {

		  }
	  }

}
