/*
 * Holds one reminder: the trigger, action and description properties from a VALARM block, and its
 * lead time before the event start in whole minutes, where 0 means the lead time is still to be
 * worked out from the trigger.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Date;

public class ICalAlarm {
	
	public static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60 * 1000;
	
	ICalProperty trigger, action, description;
	private int duration;
	
	public ICalAlarm() {
		this(0);
	}
	
	public ICalAlarm(int duration) {
		this.duration = duration;
	}
	
	public ICalAlarm(Date triggerDate, Date startDate) {
		this();
		// Whole minutes between trigger and start, truncated and made positive: a trigger at 09:30
		// for a 10:00 start gives 1,800,000 ms / 60,000 = 30.
		long duration = (startDate.getTime() - triggerDate.getTime())/MILLISECOND_MINUTE_CONVERTION_UNIT;
		if(duration < 0) {
			duration = -duration;
		}
		this.duration = (int)duration;
	}
	
	public long getTriggerDurationInMinutes(Date startDate) {
		// This needs trigger to be set; the result is cached, but a computed 0 looks the same as
		// unset and is worked out again on the next call.
		if(duration == 0) {
			String durationValue = trigger.getValue();
			ICalDuration iCalDuration = new ICalDuration(durationValue);
			Date triggerDate = iCalDuration.getTime(startDate);
			long durationInMinutes = (triggerDate.getTime() - startDate.getTime())/MILLISECOND_MINUTE_CONVERTION_UNIT;
			if (durationInMinutes < 0) {
				durationInMinutes = -durationInMinutes;
			}
			duration = (int) durationInMinutes;
		}
		return duration;
	}
	
	/**
	 * Names are compared case-sensitively, so the caller passes lowercase names; any other name is
	 * ignored.
	 */
	public void add(String nom, ICalProperty calProperty) {
		if (nom.equals("trigger"))
			this.trigger = calProperty;
		else if (nom.equals("action"))
			this.action = calProperty;
		else if (nom.equals("description"))
			this.description = calProperty;
		
	
	}
}
