/*
 * Fixed settings shared by the app: identity strings, retry counts, timeouts and sleeps, message
 * delimiters, scraping markers and the table of selectable airports. APP_CODE is part of every
 * preference file name that GlobalProp uses, so changing it hides the values stored under the old
 * code.
 */
package com.rennobex;

import java.util.HashMap;

public class GlobalParameters {

	public static final String APP_VERSION = "3.9";
	public static final String APP_CODE = "TLV";
	public static final String GA_TRACKING = "UA-XXXXXXXX-X";

	public static final int IS_PROD_ENV = 1;

	public static final int CONNECTION_TRIES = 3;
	public static  final int REGID_CONNECTION_TRIES = 3;
	public static final int INIT_CONNECTION_TRIES = 2;

	/**
	 * These are passed to setConnectTimeout and setReadTimeout, so they are in milliseconds.
	 */
	public static final int CONNECTION_TIME_OUT = 30000;
	public static final int INIT_CONNECTION_TIME_OUT = 3000;

	public static final int SLEEP_TIME = 300;
	public static final int INIT_SLEEP_TIME = 300;
	public static final int REGID_SLEEP_TIME = 3000;

	public static final String MESSAGE_DELIMITER = "@MSG@";
	public static final String TIME_DELIMITER = "@TIME@";

	/**
	 * This is a character length, not an entry count; getConfiguration prunes a stored flight list
	 * only above it.
	 */
	public static final int CLEAN_FLIGHT_LIST_LENGTH = 1000;

	/**
	 * Keys are the strings passed as hmAirportKey to setAirportConfig and setLocalByKey. Each
	 * config URL embeds APP_VERSION, so a version change points to a different remote file.
	 */
	public static  final HashMap<String, Airport> HM_AIRPORTS = new HashMap<String, Airport>();
	static {
		 HM_AIRPORTS.put("TLV - Ben Gurion - English", new Airport(
		 "http://flights-config.example/androidConfigTLV" + APP_VERSION +
		 "en.properties",
		 "TLV","en", "Israel"));
		 HM_AIRPORTS.put("TLV - נתבג - עברית", new Airport(
		 "http://flights-config.example/androidConfigTLV" + APP_VERSION +
		 ".properties",
		 "TLV","iw", "ישראל"));
	}

	public static final String SCRAPING_WORD_PREFIX = "<body>";
	public static final String SCRAPING_WORD_SUFFIX = "</body>";
	public static final String SCRAPING_WORD_TITLE_PREFIX = "<title>";
	public static final String SCRAPING_WORD_TITLE_SUFFIX = "</title>";
	public static final String SCRAPING_TIMESTAMP_FORMAT = "dd/MM/yyyy HH:mm:ss";
	public static final String SCRAPING_LAST_UPDATE_POSITION = "meta name.*?last.*?pdate.*?:";

	public static final String REGEX_FLIGHT_COMPANY_AND_CODE = ".*";
	public static final String REGEX_FLIGHT_CODE = ".*";
	public static final String REGEX_FLIGHT_COMPANY = ".*";
	public static final String REGEX_FLIGHT_TERMINAL = ".*";
	public static final String REGEX_FLIGHT_STATUS = ".*";
	public static final String REGEX_FLIGHT_DESTINATION = ".*";

	public GlobalParameters() {

	}
}
