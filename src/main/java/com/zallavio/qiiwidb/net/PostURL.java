/*
 * Mutable pair of a target URL and form parameters for HttpPostTask.
 */
package com.zallavio.qiiwidb.net;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PostURL {
	public String Url;
	public ArrayList<NameValuePair> Params;
}
