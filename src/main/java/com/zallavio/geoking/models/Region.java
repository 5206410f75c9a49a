/*
 * Plain record of public fields with no behavior; callers set everything directly.
 */
package com.zallavio.geoking.models;

public class Region {
	public long Id;
	public String Name;
	public boolean IsHeader;
	public boolean IsLast;
}
