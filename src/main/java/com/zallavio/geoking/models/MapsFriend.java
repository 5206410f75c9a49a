/*
 * Plain record of public fields; no logic, validation or defaults beyond Java's.
 */
package com.zallavio.geoking.models;

public class MapsFriend {
	public long Id;
	public String Name;
	public boolean IsSearchResults;
	public boolean IsHeader;
	public boolean IsLast;
	public boolean IsSearchField;
	public boolean Premium;
}
