package com.rennobex;

import java.util.ArrayList;

/**
 * This is an interface to be implemented to get the logic and process the data
 */
public interface FlightsScrapingImp {
	
	/**
	 * Returns the parsed flights, or null when fetching or parsing fails.
	 */
	public ArrayList<Flight> getFlights();
	
}
