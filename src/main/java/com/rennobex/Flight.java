/*
 * Holds one flight's fields as strings and builds localized display text from them for headers,
 * footers and detail views. Display methods read their labels from the Context's string resources
 * and choose the header order from the ltrTrue resource. They wrap the status in an HTML bold,
 * coloured font tag using GeneralBizImp.getColorByFlightStatus. When statusExtend is non-empty, it
 * replaces the status, actual date and terminal in the footer and details. Any formatting error
 * gives an empty string instead of an exception.
 */
package com.rennobex;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * represents a flight container object 
 */
@SuppressLint("DefaultLocale")
public class Flight {

	/**
	 * "A" picks the From label in getDetails; any other value, including empty, picks the
	 * Destination label.
	 */
	private String flightType = "";

	private String code = "";
	private String company = "";	
	private String destination = "";
	private String plannedDate = "";
	private String actualDate = "";
	private String status = "";
	private String statusExtend = "";	
	private String terminal = "";
	/**
	 * The scrapers fill this with "1-" for arrivals or "2-" otherwise, followed by the planned
	 * time and the raw code field.
	 */
	private String innerId = "";
	private String innerIdExtend = "";

	/**
	 * Every display method needs it for string resources. If it is null, they fail inside their
	 * try and return an empty string.
	 */
	private Context context;

	public Flight(Context context, String flightType, String innerId, String code, String company, String destination, String plannedDate, String actualDate,
			String status, String terminal, String statusExtend, String innerIdExtend){
		this.context = context;		
		this.flightType = flightType;
		this.innerId = innerId;
		this.code = code;
		this.company = company;
		this.destination = destination;
		this.plannedDate = plannedDate;
		this.actualDate = actualDate;
		this.status = status;
		this.terminal = terminal;
		setStatusExtend(statusExtend);
		this.innerIdExtend = innerIdExtend;
	}	

	@Override 
	public String toString(){
		// Joins several forms of the fields into one string. For example, code "XY123", company
		// "AB" and destination "New York" give "New York NewYork ABXY123 XY123AB XY 123".
		return destination + " " + destination.replaceAll("\\s", "") + " " + company + code + " " + code + company + " " + code.replaceAll("\\d", "") + " " + code.replaceAll("\\D", ""); 
	}

	public String getFlightHeaderDisplay(){
		String toReturn = "";
		try{	
			if(company != null && !company.equals("")){
				String strFilledHeader = "%s - %s - %s";

				// When ltrTrue is "true" the planned date comes first, as in "10:30 - Paris - AB
				// 123". Otherwise the order is reversed, with company and code first.
				if(context.getString(R.string.ltrTrue).equals("true"))
					toReturn = String.format(strFilledHeader, plannedDate, destination, company + " " + code);	
				else
					toReturn = String.format(strFilledHeader, company + " " + code, destination, plannedDate);	
			}
			else{
				// Without a company, the code alone fills the first or last slot.
				String strFilledHeader = "%s - %s - %s";	

				if(context.getString(R.string.ltrTrue).equals("true"))
					toReturn = String.format(strFilledHeader, plannedDate, destination, code);	
				else
					toReturn = String.format(strFilledHeader, code, destination, plannedDate);					
			}
		}
		catch(Exception ex){
		}

		return toReturn;

	}	

	public String getFlightFooterDisplay(){
		String toReturn = "";
		try{	
			// A non-empty statusExtend replaces the actual-date and status pair, so the footer
			// shows only the status label and the coloured statusExtend.
			if(statusExtend != null && !statusExtend.equals("")){				
				String strFilledFooter = context.getString(R.string.status) + ": %s";
				toReturn = String.format(strFilledFooter, getColorDesignByStatus(statusExtend));					
			}
			else{				
				String strFilledFooter = context.getString(R.string.actual_date) + ": %s | " + context.getString(R.string.status) + ": %s";
				toReturn = String.format(strFilledFooter, actualDate, getColorDesignByStatus(status));				
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return toReturn;

	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getPlannedDate() {
		return plannedDate;
	}
	public void setPlannedDate(String plannedDate) {
		this.plannedDate = plannedDate;
	}
	public String getActualDate() {
		return actualDate;
	}
	public void setActualDate(String actualDate) {
		this.actualDate = actualDate;
	}	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getInnerId() {
		return innerId;
	}
	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	public String getStatusExtend() {
		return statusExtend;
	}

	public void setStatusExtend(String statusExtend) {
		this.statusExtend = statusExtend;
	}
	
	public String getInnerIdExtend() {
		return innerIdExtend;
	}

	public void setInnerIdExtend(String innerIdExtend) {
		this.innerIdExtend = innerIdExtend;
	}

	public String getDetails(){
		String toReturn = "";

		try{
			if(statusExtend != null && !statusExtend.equals("")){				
				// The extended form leaves out actual date and terminal and fills four
				// placeholders instead of six.
				String strFilled = context.getString(R.string.flight) + ": %s. " + (flightType.equals("A") ? context.getString(R.string.from) : context.getString(R.string.destination)) + ": %s. " + 
						context.getString(R.string.planned_date) + ": %s. " + context.getString(R.string.status) + ": %s.";				
				toReturn = String.format(strFilled, 
						company + " " + code, destination, plannedDate, getColorDesignByStatus(statusExtend));
			}
			else{				
				String strFilled = context.getString(R.string.flight) + ": %s. " + (flightType.equals("A") ? context.getString(R.string.from) : context.getString(R.string.destination)) + ": %s. " + 
						context.getString(R.string.planned_date) + ": %s. " + context.getString(R.string.actual_date) + ": %s. " + context.getString(R.string.status) + ": %s. " + 
						context.getString(R.string.terminal) + ": %s.";				
				toReturn = String.format(strFilled, 
						company + " " + code, destination, plannedDate, actualDate, getColorDesignByStatus(status), terminal);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return toReturn;

	}

	/**
	 * The result is HTML markup, so the colour only shows where the caller renders it as HTML. The
	 * status text is inserted as-is inside the tag.
	 */
	private String getColorDesignByStatus(String status){
		GeneralBizImp gb = new GeneralBizImp();	         
		String toReturn = "<b><font color='" + gb.getColorByFlightStatus(context, status) + "'>" + status + "</font></b>" ;
		return toReturn;
	}


}
