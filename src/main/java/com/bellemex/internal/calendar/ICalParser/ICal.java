/*
 * Collects one parsed calendar: the version and product id properties, plus four lists of
 * ICalEvent objects for events, to-dos, journals and free/busy blocks. The parser calls add once
 * per component, and add builds an ICalEvent from the property map and files it in the list that
 * matches the component name.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICal {
	
	private ICalProperty version = null;
	private ICalProperty prodid = null;
	
	private List<ICalEvent> events = null;
	private List<ICalEvent> todos = null;
	private List<ICalEvent> journals = null;
	private List<ICalEvent> freebusys = null;

	
	public ICal() {
		events = new ArrayList<ICalEvent>();
		todos = new ArrayList<ICalEvent>();
		journals = new ArrayList<ICalEvent>();
		freebusys = new ArrayList<ICalEvent>();
	}
	
	public ICalProperty getVersion() {
		return this.version;
	}
	
	public List<ICalEvent> getEvents() {
		return this.events;
	}
	
	public void setVersion(ICalProperty version) {
		this.version = version;
	}
	
	
	public void setProdid(ICalProperty prodid) {
		this.prodid = prodid;
	}
	
	/**
	 * Name matching ignores case, so "EVENT" taken from BEGIN:VEVENT goes to events; any other
	 * name still builds the event and then drops it.
	 */
	public void add(String name, Map<String, List<ICalProperty>> componentMap, List<ICalAlarm> alarms) {
		name = name.toLowerCase();
		ICalEvent iCalEvent;
		try {
			iCalEvent = new ICalEvent(componentMap);
	
			if(name.equals("todo"))
				this.todos.add(iCalEvent);
			else if(name.equals("journal"))
				this.journals.add(iCalEvent);
			else if(name.equals("freebusy"))
				this.freebusys.add(iCalEvent);
			else if(name.equals("event"))
				this.events.add(iCalEvent);
			
			if (alarms != null)
				iCalEvent.setAlarms(alarms);
		} catch (ParseException e) {
			// A component without a readable start or end is skipped with a printed stack trace,
			// and the rest of the calendar keeps loading.
			e.printStackTrace();
		}
	}
}
