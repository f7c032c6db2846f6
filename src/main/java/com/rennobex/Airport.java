package com.rennobex;

/**
 * An airport of GlobalParameters.HM_AIRPORTS: where its configuration is, its code, language and time zone.
 */
public class Airport {

	private String configUrl;
	private String code;
	String lang;
	private String timeZone;

	public Airport(String configUrl, String code, String lang, String timeZone) {
		this.configUrl = configUrl;
		this.code = code;
		this.lang = lang;
		this.timeZone = timeZone;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public String getCode() {
		return code;
	}

	public String getLang() {
		return lang;
	}

	public String getTimeZone() {
		return timeZone;
	}
}
