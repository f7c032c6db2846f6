/*
 * Downloads an arrivals or departures page from a main or alternative URL and turns the flight
 * block in it into Flight objects. getFlights first checks the HTTP status and reads an optional
 * last-update time. It rejects the page unless the date in its title parses strictly. It then cuts
 * out the text between the prefix and suffix markers, splits it into records on ";" and keeps only
 * those that flightValidation accepts. A null return means the page could not be used; a list
 * starts with a LAST_UPDATE entry when a time was found.
 */
package com.rennobex;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This class implements the FlightsScrapingImp and returns the arrivals/departures
 */
public class FlightsScrapingImpLHR implements FlightsScrapingImp {	

	private String MAIN_URL = "";
	private String ALTERNATIVE_URL = "";
	private String FLIGHTS_TYPE = "";

	private Context context;	

	/**
	 * "A" loads the arrivals URL parameters; any other value loads the departures ones. A null
	 * flightsType throws here.
	 */
	public FlightsScrapingImpLHR(Context context, String flightsType){		
		this.context = context;	
		this.FLIGHTS_TYPE = flightsType;

		if(flightsType.equals("A")){
			MAIN_URL = (new GlobalProp()).getParam(context, "P_ARRIVALS_MAIN_URL");
			ALTERNATIVE_URL = (new GlobalProp()).getParam(context, "P_ARRIVALS_ALTERNATIVE_URL");
		}
		else{
			MAIN_URL = (new GlobalProp()).getParam(context, "P_DEPARTURES_MAIN_URL");
			ALTERNATIVE_URL = (new GlobalProp()).getParam(context, "P_DEPARTURES_ALTERNATIVE_URL");
		}

	}


	@SuppressLint("SimpleDateFormat")
	@Override
	public ArrayList<Flight> getFlights() {
		ArrayList<Flight> results;
		try{
			results = new ArrayList<Flight>();

			GeneralBizImp gb = new GeneralBizImp();			
			StringBuilder sbFlightInfo = new StringBuilder();
			// getHttp tries both URLs with the timeout, sleep and retry settings, writes the body
			// into sbFlightInfo and returns the HTTP status. Only 200 is processed.
			int status = gb.getHttp(new String[]{MAIN_URL, ALTERNATIVE_URL}, GlobalParameters.CONNECTION_TIME_OUT, GlobalParameters.SLEEP_TIME, GlobalParameters.CONNECTION_TRIES, sbFlightInfo, "scraping", GlobalParameters.SCRAPING_WORD_SUFFIX, false);

			if(status == 200){
				String flightInfo = sbFlightInfo.toString();

				String lastUpdateTime = "";
				try{
					int startLastUpdatePosition=gb.indexOfRegex(flightInfo, GlobalParameters.SCRAPING_LAST_UPDATE_POSITION,false);
					// The time is the five characters from three before the match to two after it;
					// a match at index 103 gives substring(100, 105). A match within ten
					// characters of the end is ignored, and a match below index 3 throws and
					// leaves the time empty.
					if(startLastUpdatePosition>-1 && startLastUpdatePosition<flightInfo.length()-10)
						lastUpdateTime = flightInfo.substring(startLastUpdatePosition-3,startLastUpdatePosition+2);
				}
				catch(Exception ex){
					lastUpdateTime = "";
				}

				int startDatePosition = flightInfo.indexOf(GlobalParameters.SCRAPING_WORD_TITLE_PREFIX) + GlobalParameters.SCRAPING_WORD_TITLE_PREFIX.length();
				int endDatePosition = flightInfo.indexOf(GlobalParameters.SCRAPING_WORD_TITLE_SUFFIX);	       		       	        
				if(startDatePosition<=-1 || endDatePosition<=-1)
					return null;

				try{
					String titleInfo = flightInfo.substring(startDatePosition, endDatePosition);

					// Only the title text before the first "-" is parsed. Strict parsing rejects
					// out-of-range fields, and any failure returns null for the whole page.
					String date = titleInfo.split("-")[0].trim();	
					SimpleDateFormat sdf = new SimpleDateFormat(GlobalParameters.SCRAPING_TIMESTAMP_FORMAT);
					sdf.setLenient(false);			
					sdf.parse(date);
				}
				catch(Exception ex){	
					return null;
				}				


				int startPosition = flightInfo.indexOf(GlobalParameters.SCRAPING_WORD_PREFIX);
				int endPosition = flightInfo.indexOf(GlobalParameters.SCRAPING_WORD_SUFFIX);	       		       	        
				if(startPosition<=-1 || endPosition<=-1)
					return null;

				flightInfo = flightInfo.substring(startPosition + GlobalParameters.SCRAPING_WORD_PREFIX.length(),endPosition);				

				// A block with only whitespace counts as no data and returns null, not an empty
				// list.
				if(flightInfo.replaceAll("\\s+", "").equals(""))
					return null;

				String[] flightsInfoArray = flightInfo.split(";");							

				boolean firstFlag = true;
				for(int i=0; i<flightsInfoArray.length; i++){
					Flight newFlight = flightValidation(flightsInfoArray[i].trim());	
					if(newFlight != null){
						// The LAST_UPDATE entry is added just before the first valid flight, so it
						// only appears when at least one flight passed. Its time is stored in
						// plannedDate.
						if(firstFlag){
							if(!lastUpdateTime.equals(""))
								results.add(new Flight(context, "", "", "LAST_UPDATE", "", "", lastUpdateTime, "", "", "", "", ""));
							firstFlag = false;
						}
						results.add(newFlight);
					}
				}						
			}
			else{
				results = null;				
			}
		}
		catch(Exception ex){
			results = null;			
		}
		return results;
	}

	/**
	 * Flight validation
	 */
	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	private Flight flightValidation(String flightInfoRecord){
		Flight newFlight = null;
		try{
			boolean continueProcess = true;	

			newFlight = null;

			// Records are comma-separated: code, destination, planned time, and two status parts.
			// Fewer than five fields throws, and the record is dropped. For example, "XY123,
			// Paris, 10:30, Landed, 10:25" gives the status "Landed 10:25".
			String code = flightInfoRecord.split(",")[0].trim().replaceAll("\\s+", " ");	 
			String destination = flightInfoRecord.split(",")[1].trim().replaceAll("\\s+", " ");		       	                             	         
			String plannedDate = flightInfoRecord.split(",")[2];

			String actualDate = plannedDate;
			String status = flightInfoRecord.split(",")[3].trim().replaceAll("\\s+", " ") + " " + flightInfoRecord.split(",")[4].trim().replaceAll("\\s+", " ");
			// An arrival with raw fields "XY123" and "10:30" gets the id "1-10:30-XY123". The
			// untrimmed raw fields are used.
			String innerIdExtend = (FLIGHTS_TYPE != null && FLIGHTS_TYPE.toUpperCase().trim().equals("A") ? "1-" : "2-" ) + flightInfoRecord.split(",")[2] + "-" +
					flightInfoRecord.split(",")[0];

			if(continueProcess && !code.matches(GlobalParameters.REGEX_FLIGHT_CODE))
				continueProcess = false;

			if(continueProcess && !destination.matches(GlobalParameters.REGEX_FLIGHT_DESTINATION))
				continueProcess = false;

			if(continueProcess && !status.matches(GlobalParameters.REGEX_FLIGHT_STATUS))
				continueProcess = false;	    	            

			// Company, status and terminal stay empty, and the combined status goes into
			// statusExtend, so Flight shows the shorter extended form. innerId is always "0".
			if(continueProcess)
				newFlight = new Flight(context, FLIGHTS_TYPE, "0", code, "", destination, plannedDate, actualDate, "", "", status, innerIdExtend);

		}
		catch(Throwable ex){
			newFlight = null;
		}
		return newFlight;
	}

}
