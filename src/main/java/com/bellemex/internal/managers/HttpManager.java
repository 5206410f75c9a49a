/*
 * Fetches HTTP responses, either as bytes or as a stream, using a 10-second connect and read
 * timeout and the caller's User-Agent. The byte and stream methods keep their connection in a
 * field that disconnect closes, so an instance tracks only its most recent connection. The status
 * is checked before the body is read.
 */
package com.bellemex.internal.managers;

import android.os.Build;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpManager {

	private static final int ERROR_STATUS_CODE = 400;
	private static final int SOCKET_TIMEOUT = 10000;
	private HttpURLConnection urlConnection = null;
	
	public byte[] getResponseFromHttpRequest(String requestUrl, String userAgent, Map<?, ?> postValues) throws IOException, NetworkException {
		StringBuilder postData = new StringBuilder();
		
        // The map entries are appended to the URL as query parameters rather than sent in a
        // request body. The first is joined with ?, or with & when the URL already has a query,
        // and keys and values are URL-encoded as UTF-8. For example, a?x=1 with {k: v} becomes
        // a?x=1&k=v, and an empty map leaves the URL unchanged. Keys and values must be Strings,
        // or the cast throws.
        for (Map.Entry<?,?> param : postValues.entrySet()) {
            if (postData.length() != 0){
            	postData.append('&');
            }else{
            	if(!requestUrl.contains("?")){
            		postData.append('?');
            	}else{
            		postData.append('&');
            	}
            }
            
            postData.append(URLEncoder.encode((String)param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode((String)param.getValue(), "UTF-8"));
        }
        
        return getResponseFromHttpRequest(requestUrl + postData.toString(), userAgent);
	}

	public byte[] getResponseFromHttpRequest(String requestUrl, String userAgent) throws IOException, NetworkException {

		URL serverUrl = new URL(requestUrl);
		
		urlConnection = getConnection(serverUrl, userAgent);

		checkNetworkStatus(urlConnection);

		return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
	}
	
	public InputStream getResponseStream(String requestUrl, String userAgent) throws IOException, NetworkException {
		URL serverUrl = new URL(requestUrl);
		
		urlConnection = getConnection(serverUrl, userAgent);
		
		checkNetworkStatus(urlConnection);
		
		// The returned stream belongs to the stored connection, which disconnect closes.
		return urlConnection.getInputStream();
	}
	
	public void disconnect(){
		if(urlConnection!=null && urlConnection.getURL()!=null){
			urlConnection.disconnect();
		}
	}
	
	private HttpURLConnection getConnection(URL requesUrl, String userAgent) throws IOException{
		HttpURLConnection httpUrlConnection = (HttpURLConnection)requesUrl.openConnection();
		
		httpUrlConnection.setRequestProperty("User-Agent", userAgent);
		
		httpUrlConnection.setConnectTimeout(SOCKET_TIMEOUT);
		httpUrlConnection.setReadTimeout(SOCKET_TIMEOUT);
		
	 	// On API levels above 13 the request asks the server to close the connection after
	 	// responding, instead of keeping it alive.
	 	if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > 13)) {
	 		httpUrlConnection.setRequestProperty("Connection", "close");	 		
	    }
	 	
	 	return httpUrlConnection;
	}
	
	private void checkNetworkStatus(HttpURLConnection urlConnection) throws NetworkException, IOException{
    	int statusCode = urlConnection.getResponseCode();
		// Only 403, 501, 502 and 504 throw here. Every other status, including other 4xx and 5xx
		// codes, passes on to getInputStream.
		if (statusCode >= ERROR_STATUS_CODE) {
			if (statusCode == 502)
				throw new NetworkException("HTTP Bad Gateway", statusCode);
			else if (statusCode == 504)
				throw new NetworkException("HTTP Gateway Timeout.", statusCode);
			else if (statusCode == 501)
				throw new NetworkException("HTTP Not Implemented.", statusCode);
			else if (statusCode == 403)
				throw new NetworkException("HTTP Forbidden.", statusCode);
		}
	}
	/**
	 * Issues a HEAD request without the User-Agent or timeouts that getConnection sets, and
	 * returns the Content-Type header, or null when the server sends none.
	 */
	public String getContentType(String url) throws Exception{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("HEAD");
		connection.connect();
		return connection.getContentType();
	}
}
