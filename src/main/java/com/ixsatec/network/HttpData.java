/*
 * Holds content text and two raw Hashtables, cookies and headers, which the constructor creates
 * empty.
 */
package com.ixsatec.network;

import java.util.Hashtable;

public class HttpData {
	public String content;
	public Hashtable cookies;
	public Hashtable headers;
	public HttpData() {
		cookies = new Hashtable();
		headers = new Hashtable();
	}
}
