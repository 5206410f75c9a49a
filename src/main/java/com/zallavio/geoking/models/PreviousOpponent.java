/*
 * Plain record of public fields with no behavior; callers set everything directly.
 */
package com.zallavio.geoking.models;

public class PreviousOpponent {
	public long Id;
	public String Username;
	public boolean IsHeader;
	public boolean IsLast;
	public boolean Premium;
}
