/*
 * Plain record of public fields; no logic, validation or defaults beyond Java's.
 */
package com.zallavio.geoking.models;

public class FacebookFriend {
	public long GeoKingId;
	public String Name;
	public String Username;
	public String FacebookId;
	public boolean Premium;
	public boolean IsHeader;
	public boolean IsLast;
}
