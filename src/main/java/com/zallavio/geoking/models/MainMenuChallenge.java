/*
 * Plain data holder: a four-value enum plus public fields, with no behavior or validation; callers
 * set and read every field directly.
 */
package com.zallavio.geoking.models;

public class MainMenuChallenge {
	/**
	 * Kinds stored in challengeType; nothing here keeps it in step with the separate isHeader
	 * flag.
	 */
	public enum MainMenuChallengeType {
		MainMenuChallengeTypeHeader,
		MainMenuChallengeTypeMyTurn, 
		MainMenuChallengeTypeWaiting, 
		MainMenuChallengeTypeFinished
	}
	public MainMenuChallengeType challengeType;
	public long matchId;
	public long opponentId;
	public long user2Id;
	public String opponentUsername;
	
	public long myUserId;
	public long actionUserId;
	public long myUserDistance;
	public long opponentUserDistance;

	public boolean myUserSurrendered;
	public boolean opponentUserSurrendered;
	
	public boolean accepted;
	public boolean isSpecial;
	public boolean isHeader;
	public boolean isLast;
	
	public int unreadCount;
	public long lastAction;
	
	public String specialRegionName;
	public String specialRegionLocalName;
	
	public boolean MyUserPremium;
	public boolean OpponentPremium;
}
