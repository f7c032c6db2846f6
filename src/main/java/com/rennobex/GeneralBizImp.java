/*
 * Shared helpers for the flight screens: HTTP fetching with retries, loading a remote properties
 * file into stored settings, pruning stored flight lists, purchase signature checks, choosing a
 * scraper by airport code, and small regex, random, date, locale and color utilities. All stored
 * state goes through GlobalProp. getConfiguration depends on setAirportConfig having stored the
 * airport values first, because it fetches nothing while any of them is empty. getConfiguration
 * clears P_PARMR_FLAG on entry and sets it to 1 only after every fetched property has been
 * written, so that flag marks a completed load.
 */
package com.rennobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.vending.billing.util.Security;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class GeneralBizImp {

	// Tries each URL in order, up to tries attempts apiece, and stops at the first attempt that
	// returns 200 and passes the text check; with two URLs and tries of 3 that is at most six
	// requests. The body goes into toReturn with line breaks dropped, and a non-null builder is
	// emptied before every attempt. Returns 200 on success, otherwise -1 or the last non-200 code
	// read.
	public int getHttp(String[] urlToGet, int timeOut, int sleep, int tries, StringBuilder toReturn,
			String description, String msgSuffixCondition, boolean mailFlag) {
		int statusReturn = -1;
		HttpURLConnection conn = null;
		try {

			for (int u = 0; u < urlToGet.length && statusReturn != 200; u++) {

				for (int i = tries; i > 0 && statusReturn != 200; i--) {

					try {

						String thisUrlToGet = urlToGet[u];
						// Each attempt puts the current millisecond time in place of the
						// placeholder, so repeated requests for the same address carry different
						// query strings.
						thisUrlToGet = thisUrlToGet.replace("timestampunique=@timestamp_unique_holder@",
								"timestampunique=" + new Date().getTime());
						URL url = new URL(thisUrlToGet);

						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(timeOut);
						conn.setReadTimeout(timeOut);

						if (toReturn == null) {
							toReturn = new StringBuilder();
						} else {
							toReturn.setLength(0);
						}

						// For error status codes getInputStream throws, so such attempts land in
						// the empty catch below and sleep before retrying.
						InputStream input = conn.getInputStream();
						InputStreamReader isr = new InputStreamReader(input, "UTF-8");
						BufferedReader in = new BufferedReader(isr);
						String inputLine = null;
						while ((inputLine = in.readLine()) != null) {
							toReturn.append(inputLine);
						}
						in.close();

						System.out.println(toReturn.toString());

						// The code is read only after the whole body; only 200 stops both loops,
						// and any other code lets the next attempt run.
						statusReturn = conn.getResponseCode();

						// the response must contain the expected text, otherwise retry
						if (msgSuffixCondition != null
								&& false == toReturn.toString().trim().toLowerCase()
										.contains(msgSuffixCondition.toLowerCase())) {
							// The check is case-insensitive on the trimmed body; forcing -1 makes
							// a 200 response without the expected text count as a failed attempt.
							statusReturn = -1;
							Thread.sleep(sleep);
						}
						// Skips the sleep at the end of the loop: a success needs none, and a
						// failed text check has already slept.
						continue;
					} catch (Exception e) {
					}

					// Reached only after an exception; an interruption here escapes the inner try,
					// and the outer catch returns -1.
					Thread.sleep(sleep);
				}
			}
		} catch (Exception e) {
			statusReturn = -1;
		} finally {

			try {
				// conn holds the last attempt's connection; when none was opened it is null and
				// the resulting exception is swallowed.
				conn.disconnect();
			} catch (Exception e) {
			}
		}

		return statusReturn;
	}

	// Fetches the airport's properties file, copies every entry into stored settings, then prunes
	// the two stored flight lists; a failed fetch keeps the earlier stored values and leaves the
	// flag empty.
	public void getConfiguration(Context context) {

		// clear the flag until the configuration has been loaded
		 new GlobalProp().setParam(context,"P_PARMR_FLAG","");
		 
		// ###############get properties from url##################
		String mainConfUrl = new GlobalProp().getParam(context, "P_CONFIGURATION_MAIN_URL");
		int connectTries = GlobalParameters.INIT_CONNECTION_TRIES;
		Properties prop = null;
		// At most INIT_CONNECTION_TRIES (2) attempts with a 3000 ms timeout each. No attempt runs
		// when isAllAirportInfo finds a missing airport value, and the loop stops once a file has
		// loaded.
		for (int i = 0; i < connectTries && prop == null && isAllAirportInfo(context); i++) {
			try {

				URL url = new URL(mainConfUrl + "?timestampunique=" + new Date().getTime());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(GlobalParameters.INIT_CONNECTION_TIME_OUT);
				conn.setReadTimeout(GlobalParameters.INIT_CONNECTION_TIME_OUT);

				InputStream is = conn.getInputStream();
				Reader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				prop = new Properties();
				try {
					prop.load(br);
				} finally {
					br.close();
				}
			} catch (Exception e) {
				// Any failure, including a partial load, discards the object, so the next attempt
				// starts over and the store step is skipped.
				prop = null;
			}
		}

		// ###############set properties##################
		if (prop != null) {
			try {
				GlobalProp gp = new GlobalProp();
				for (Enumeration<String> e = (Enumeration<String>) prop.propertyNames(); e.hasMoreElements();) {

					String key = e.nextElement();
					// Values are trimmed, and setParam turns a value of na into an empty string.
					gp.setParam(context, key, prop.getProperty(key).trim());

				}
				// isProdEnv(1) is true while IS_PROD_ENV is 1, so these overrides, written after
				// the fetched values and replacing them, apply only when that constant holds
				// another value.
				if (!isProdEnv(1)) {
					gp.setParam(context, "P_SERVER_URL", "http://flights-testing.example/");
					gp.setParam(context, "P_MAX_SUBMITS", "30");

					gp.setParam(context, "P_ADMOB_BANNER_ID_LIST", "2");
					gp.setParam(context, "P_ADMOB_INTERSTITIALS_LIST", "3");
					gp.setParam(context, "P_ADMOB_INTERSTITIALS_INTERVAL", "200000");
					gp.setParam(context, "P_ADMOB_INTERSTITIALS_AFTER_SUBMIT", "2");
					gp.setParam(context, "P_ADMOB_INTERSTITIALS_BEFORE_SUBMIT", "3");

				}
				
				// ###########finally setting hat flag!!!#########
				gp.setParam(context, "P_PARMR_FLAG", "1");

			} catch (Exception e) {
				// A failure part way through leaves some keys written and the flag still empty; it
				// is reported through MyEasyTracker.sendEvent.
				new MyEasyTracker().sendEvent("ui_error", "error in parse prop list (could be becuse of permission wifi)",
						"e1=" + e.getMessage());
			}
		}

		// ****************** clean flight list of entries older than one month ************//
		try {
			String userFlightsRegistrationList = new GlobalProp().getParam(context, "SHARE_FLIGHTS_ID_LIST");

			// Pruning runs only when the stored string is longer than CLEAN_FLIGHT_LIST_LENGTH
			// (1000 characters); shorter lists are left as they are.
			if (!userFlightsRegistrationList.equals("")
					&& userFlightsRegistrationList.length() > GlobalParameters.CLEAN_FLIGHT_LIST_LENGTH) {

				String getUserFlightRegistrationListLastMonth = getUserFlightRegistrationListLastMonth(userFlightsRegistrationList);
				// Writes back only when entries were dropped; on a parse error the helper returns
				// its input unchanged, so nothing is written.
				if (!getUserFlightRegistrationListLastMonth.equals(userFlightsRegistrationList)) {
					new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST", getUserFlightRegistrationListLastMonth(userFlightsRegistrationList));
				}
			}

			// *****************clean history flight list of entries older than one month*********//
			userFlightsRegistrationList = new GlobalProp().getParam(context, "SHARE_FLIGHTS_ID_LIST_HST");

			// The history list follows the same length rule and write-back rule.
			if (!userFlightsRegistrationList.equals("")
					&& userFlightsRegistrationList.length() > GlobalParameters.CLEAN_FLIGHT_LIST_LENGTH) {

				String getUserFlightRegistrationListLastMonth = getUserFlightRegistrationListLastMonth(userFlightsRegistrationList);
				if (!getUserFlightRegistrationListLastMonth.equals(userFlightsRegistrationList)) {
					new GlobalProp().setParam(context, "SHARE_FLIGHTS_ID_LIST_HST", getUserFlightRegistrationListLastMonth(userFlightsRegistrationList));
				}
			}
		} catch (Exception e) {
			new MyEasyTracker().sendEvent("ui_error", "error in getConfiguration function! in cleaning flight list maintenance",
					"e=" + e.getMessage());
		}

	}

	// Compares the argument with IS_PROD_ENV; getConfiguration passes 1.
	private boolean isProdEnv(int prodFlagOn) {
		if (prodFlagOn == GlobalParameters.IS_PROD_ENV) {
			return true;
		}
		return false;
	}

	// True only when the airport key, config URL, airport code and time zone are all non-empty;
	// these are values that setAirportConfig writes.
	private boolean isAllAirportInfo(Context context) {
		GlobalProp gp = new GlobalProp();

		if (gp.getParam(context, "P_HM_AIROPRT_KEY").equals("")
				|| gp.getParam(context, "P_CONFIGURATION_MAIN_URL").equals("")
				|| gp.getParam(context, "P_AIRPORT_CODE").equals("")
				|| gp.getParam(context, "P_TIME_ZONE").equals("")

		) {
			gp.setParam(context, "P_HM_AIROPRT_KEY", "");// reset the airport key when any of them is empty
			return false;
		}

		return true;
	}

	/**
	 * get the flightIdList and operate the next process :
	 * 1.split the String of data into the user registrations
	 * 2.drop all the elements that are older than 1 month by the current date
	 * 3.join the remaining elements back into a ';' separated list.
	 * @param flightIdList ';' separated entries, each starting with a dd/MM/yyyy date
	 * @return the entries of the last month, or the input when a date can't be parsed
	 */
	private String getUserFlightRegistrationListLastMonth(String flightIdList) {
		String toReturn = flightIdList;
		try {

			Time now = new Time();
			now.setToNow();
			// Formatting today as a date and parsing it back gives midnight at the start of today,
			// so the cutoff is midnight one month earlier: an entry dated exactly one month back
			// is kept, and one dated a day before that is dropped.
			String today = now.format("%d/%m/%Y");

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sdf.setLenient(false);
			cal.setTime(sdf.parse(today));
			cal.add(Calendar.MONTH, -1);
			Date dPassMonth = cal.getTime();

			String[] flightIdArray = flightIdList.split(";");
			String flightIdListCurrent = "";
			for (int i = 0; i < flightIdArray.length; i++) {

				
				// Only the text before the first comma is parsed, with a lenient parser. An entry
				// with an unreadable date, including an empty entry from two adjacent separators,
				// throws ParseException, and the whole input is returned unchanged.
				Date flightDate=new SimpleDateFormat("dd/MM/yyyy").parse(flightIdArray[i].split(",")[0]);
				if (flightDate.getTime() >= dPassMonth.getTime()) {
					// Kept entries are joined with ';' and no leading separator; if every entry is
					// too old the result is an empty string.
					flightIdListCurrent = (flightIdListCurrent.equals("") ? "" : flightIdListCurrent + ";") + flightIdArray[i];
				}
			}
			toReturn = flightIdListCurrent;

		} catch (ParseException e) {
			new MyEasyTracker().sendEvent("ui_error", "error in function getUserFlightRegistrationListLastMonth"
					, "flightIdList=" + flightIdList + ". e=" + e.getMessage());
		}

		return toReturn;
	}

	// Returns false without building a key when signedData is null or signature is null or empty;
	// otherwise the result is what Security.verify reports for the decoded key.
	public boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {

		boolean flag = false;
		if (signedData != null) {
			if (!TextUtils.isEmpty(signature)) {
				PublicKey key = Security.generatePublicKey(base64PublicKey);
				flag = Security.verify(key, signedData, signature);
			}

		} else {
			flag = false;
		}
		return flag;
	}

	// Returns null for any airport code other than TLV or LHR, including an empty stored value, so
	// callers must handle null.
	public FlightsScrapingImp getScrapingImp(Context context, String flightsScrapType) {
		FlightsScrapingImp fsImp = null;
		String airPortCode = new GlobalProp().getParam(context, "P_AIRPORT_CODE");

		if (airPortCode.equals("TLV")) {
			fsImp = new FlightsScrapingImpTLV(context, flightsScrapType);
		} else if (airPortCode.equals("LHR")) {
			fsImp = new FlightsScrapingImpLHR(context, flightsScrapType);
		}
		return fsImp;
	}

	// Returns where the first match begins (isStart true) or ends (false), or -1 when nothing
	// matches; for source abc<body>x and pattern <body> that is 3 or 9. An invalid pattern throws
	// from Pattern.compile, outside the try, to the caller.
	public int indexOfRegex(String source, String regexExpression, boolean isStart) {

		int toReturn = -1;
		Pattern p = Pattern.compile(regexExpression);

		try {
			Matcher m = p.matcher(source);
			if (isStart) {
				if (m.find()) {
					toReturn = m.start();
				} else {
					toReturn = -1;
				}

			} else {
				if (m.find()) {
					toReturn = m.end();
				} else {
					toReturn = -1;
				}
			}

		} catch (Exception e) {
			new MyEasyTracker().sendEvent("ui_error", "error in indexOfRegex", "e=" + e.getMessage());
			toReturn = -1;
		}
		return toReturn;
	}

	public boolean isTrueByPercent(int percentage) {
		boolean toReturn = false;

		// Math.random() is in [0,1), so rNum is a whole number from 1 to 100; percentage 30 is
		// true for 30 of those 100 values, 0 is never true, and 100 or more is always true.
		int rNum = (int) (Math.random() * (100) + 1);
		if (percentage >= rNum) {
			toReturn = true;
		}

		return toReturn;
	}

	// Formats epoch milliseconds in the default time zone with the same pattern as
	// SCRAPING_TIMESTAMP_FORMAT; returns an empty string if formatting fails.
	public String getDateByLongTime(long timeStamp) {

		String toReturn = "";
		try {
			Calendar thisCalendar = Calendar.getInstance();
			thisCalendar.setTimeInMillis(timeStamp);

			toReturn = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(thisCalendar.getTime());

		} catch (Exception e) {

		}
		return toReturn;
	}

	// Stores the chosen airport's key and settings, which getConfiguration needs before it will
	// fetch anything. An unknown key gives a null airport, and the call throws before anything is
	// stored.
	public void setAirportConfig(Context context, String hmAirportKey) {
		Airport a = GlobalParameters.HM_AIRPORTS.get(hmAirportKey);
		GlobalProp gp = new GlobalProp();
		String[] keys = new String[] { "P_HM_AIROPRT_KEY", "P_CONFIGURATION_MAIN_URL", "P_AIRPORT_CODE", "P_TIME_ZONE","P_LANG" };
		String[] values = new String[] { hmAirportKey, a.getConfigUrl(), a.getCode(), a.getTimeZone(),a.getLang()};
		gp.setParamList(context, keys, values);
	}

	// Switches the default locale and the app resources to the airport's language; an unknown key
	// or other failure is printed and leaves the locale unchanged.
	public void setLocalByKey(Context context, String hmAirportKey) {
		 try {
			 Airport a = GlobalParameters.HM_AIRPORTS.get(hmAirportKey);
			 Locale locale = new Locale(a.lang);
			 Locale.setDefault(locale);
			 Configuration config = new Configuration();
			 config.locale = locale;
			 context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		     } catch (Exception e) {
			 e.printStackTrace();
		   }
	}

	// Only the stored value 1 enables notifications; an empty, missing or any other value gives
	// false.
	public boolean isNotificationEnable(Context context) {
		boolean isNotificationEnable = false;
		try {
			String notificationString=new GlobalProp().getParam(context, "P_NOTIFICATION_ENABLED");
			if(notificationString.equals("1")){
				isNotificationEnable=true;	
			}
			
		} catch (Exception e) {
		}
		return isNotificationEnable;
	}
	
	// Returns #FFFFFF for a null status. Otherwise the trimmed status must match a regex resource
	// in full; the problem regex is tried first, so a status matching both gets the problem color,
	// and one matching neither gets the default status color.
	public String getColorByFlightStatus(Context context,String status){
		String toReturn=null;
		try {
			toReturn="#FFFFFF";
			if (status != null) {
				status=status.trim();
				if (status.matches(context.getString(R.string.problem_status_regex))) {
					toReturn = context.getString(R.string.problem_status_color);
				} else if (status.matches(context.getString(R.string.final_status_regex))) {
					toReturn = context.getString(R.string.final_status_color);
				} else {
					toReturn = context.getString(R.string.status_color);
				}
			}
		} catch (Exception e) {
			
		}
		return toReturn;
	}
}
