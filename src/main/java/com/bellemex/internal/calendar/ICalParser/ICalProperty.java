/*
 * Holds one parsed property: its name, its raw value text and any ;key=value parameters.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Map;

public class ICalProperty {
	
	private final String name;
	private final String value;
	private final Map<String, String> params;
	
	public ICalProperty(String name, String value, Map<String, String> params) {
		this.name = name;
		this.value = value;
		
		// params must not be null; an empty map is stored as null, so getParams returns null
		// rather than an empty map.
		if (!params.isEmpty())
			this.params = params;
		else
			this.params = null;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
