/*
 * Plain record of public fields with no behavior; callers set everything directly.
 */
package com.zallavio.geoking.models;

public class ToplistUser {
	public int Position;
	public long Id;
	public String Username;
	public boolean IsLast;
	public int Level;
	public boolean Premium;
}
