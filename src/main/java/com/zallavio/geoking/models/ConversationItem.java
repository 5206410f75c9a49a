/*
 * Plain record of public fields with no behavior; callers set everything directly.
 */
package com.zallavio.geoking.models;

public class ConversationItem {
	public String Message;
	public long UserId;
	public String Username;
	public boolean Premium;
	public long MessageSentTime;
	public boolean FromMe;
}
