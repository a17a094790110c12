/*
 * Holds a survey's ids, team and description along with its date as a Calendar. Helpers turn dates
 * into strings for display in the default locale, or for the database with US-locale patterns, and
 * parse database strings back.
 */
package com.lanroto.qave.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Survey of a cave: its date, team names and an optional description.
 */

public class Survey {

	private long id, caveId;
	private Calendar date;
	private String team;
	private String description;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCaveId() {
		return caveId;
	}

	public void setCaveId(long caveId) {
		this.caveId = caveId;
	}

	public Calendar getDate() {
		return date;
	}
	
	public String getStringDate() {
		// An unset date shows as the literal text NULL rather than a formatted date.
		if (date == null) 
			return "NULL";
		else 
			return formatDate(date);
	}

	public void setDate(Calendar date) {
		this.date = date;
	}
	
	/**
	 * Tries the full timestamp pattern first, then the date-only one. If both fail, the stack
	 * trace is printed and the date becomes the current time from Calendar.getInstance.
	 */
	public void setDateFromString(String stringDate){
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			calendar.setTime(dateFormat.parse(stringDate));
		} catch (ParseException e) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try {
				calendar.setTime(dateFormat.parse(stringDate));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		date = calendar;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public static String formatDate(Calendar date){
		// Uses the default locale's date style, so the output differs between devices.
		return DateFormat.getDateInstance().format(date.getTime());
	}
	
	public static String formatDateToDb(Calendar date){
		return formatDateToDb(date, "yyyy-MM-dd");
	}
	
	public static String formatDateToDb(Calendar date, String format){
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		return dateFormat.format(date.getTime());
	}

	@Override
	public String toString() {
		return Long.toString(id);
	}
}
