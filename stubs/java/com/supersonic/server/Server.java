/* Stand-in for the Supersonic mediation SDK Server (the real SDK can't be had here). */
package com.supersonic.server;

/** Where the SDK's requests go. */
public class Server {

	public static String getUniqueUsersBaseURL() {
		return "http://www.adserver.example/api/rest/v6/" + ServerURL.UNIQUE_USERS;
	}
}
