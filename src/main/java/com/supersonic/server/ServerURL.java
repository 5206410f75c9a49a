/*
 * Builds request URLs as query strings. Each builder puts key/value pairs into a vector of pairs,
 * and createURLParams joins them with "&" and URL-encodes each value. The result is appended to a
 * base URL: the one from Server for unique users, the fixed BASE_URL for providers, or a
 * caller-supplied URL for a request.
 */
package com.supersonic.server;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class ServerURL {
    public static final String UNIQUE_USERS = "uniqueusers?";
    public static final String ULTRA_CPV = "ultra/cpv?";
    public static final String ULTRA_WALL = "ultra/wall?";

    public static final String PLATFORM = "platform";
    public static final String ANDROID = "android";
    public static final String APPLICATION_KEY = "applicationKey";
    public static final String APPLICATION_USER_ID = "applicationUserId";
    public static final String IMPRESSION = "impression";
    public static final String AMPERSAND = "&";
    public static final String EQUAL = "=";
    public static final String SDK_VERSION = "1.2";

    /**
     * Already ends with "&" after the platform parameter, so getCPVProvidersURL appends its
     * parameters directly.
     */
    private static String BASE_URL = "http://www.adserver.example/api/rest/v6/" + ULTRA_CPV + PLATFORM + EQUAL + ANDROID + AMPERSAND;
    
    public static String getUniqueUsersURL(String appKey, String userId) throws UnsupportedEncodingException {        
        Vector<Pair<String, String>> array = new Vector<Pair<String, String>>();
        array.add(new Pair<String, String>(APPLICATION_KEY, appKey));
        array.add(new Pair<String, String>(APPLICATION_USER_ID, userId));
        String params = createURLParams(array);
        String url = Server.getUniqueUsersBaseURL() + params;
        return url;
    }
    
    /**
     * For appKey "k" and userId "u 1", this appends "applicationKey=k&applicationUserId=u+1" to
     * BASE_URL.
     */
    public static String getCPVProvidersURL(String appKey, String userId) throws UnsupportedEncodingException {        
        Vector<Pair<String, String>> array = new Vector<Pair<String, String>>();
        array.add(new Pair<String, String>(APPLICATION_KEY, appKey));
        array.add(new Pair<String, String>(APPLICATION_USER_ID, userId));
        String params = createURLParams(array);
        String url = BASE_URL + params;
        return url;
    }    
    
    public static String getRequestURL(String baseURL, boolean impression) throws UnsupportedEncodingException {    
        
        Vector<Pair<String, String>> array = new Vector<Pair<String, String>>();
        array.add(new Pair<String, String>(IMPRESSION, Boolean.toString(impression)));
        String params = createURLParams(array);
        // The caller's URL must already contain a query part; "&" is always inserted, so "x?a=1"
        // with true becomes "x?a=1&impression=true".
        String url = baseURL + AMPERSAND + params;
        
        return url;
    }
    
    /**
     * Only values are encoded, as UTF-8 with spaces becoming "+", while keys are used as given. An
     * empty vector yields "".
     */
    public static String createURLParams(Vector<Pair<String, String>> array) throws UnsupportedEncodingException {        
        
        String paramsString = "";
        
        for( Pair<String, String> p : array){
            if (paramsString.length() > 0) {
                paramsString += AMPERSAND;
            }
            paramsString += p.first + EQUAL + URLEncoder.encode(p.second, "UTF-8");                
        }
        
        return paramsString;        
    }

}
