/*
 * Looks up a device's remote address through an HTTP query and caches the result. getQueryResult
 * first checks the shared table from AppUtil. On a miss, connect runs the GET on a worker thread
 * and waits for it, then xmlParse fills a map from the response's XML tags. Only RemoteIP and
 * MediaPort are kept, as a two-item list under the device id.
 */
package com.dallatia.rxcam.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DDNSHttpQuery {

	private HttpResponse httpRes;
	private HttpGet httpGet;
	private HttpClient httpClient;
	private final String SERVER = "http://ddns.example";
	private static final String queryStr = "/queryinfo.php?DevID=";

	/**
	 * Blocks the caller until the worker thread finishes the request. Returns 0 only when the
	 * status is 200, the body exists and parsing completes; every exception or missing piece gives
	 * -1.
	 */
	private int connect(String dvrid, final Map<String, String> address) {
		httpGet = new HttpGet(SERVER + queryStr + dvrid);
		httpClient = new DefaultHttpClient();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					httpRes = httpClient.execute(httpGet);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (httpRes != null) {
			StatusLine statusLine = httpRes.getStatusLine();
			if (statusLine == null) {
				System.out.println("HttpResponse is null");
			} else {
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					try {
						HttpEntity resEntity = httpRes.getEntity();
						if (resEntity != null) {
							String strResult = EntityUtils.toString(resEntity);
							strResult = strResult.trim();
							xmlParse(strResult, address);
							return 0;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns input unchanged when the case-insensitive pattern has no match; otherwise returns
	 * input.replaceAll(regex, sRep).
	 */
	private String eregi_replace(String regex, String sRep, String input) {
		// (?i)正则表达式：不区分大小写。(?)可以单独使用
		String iPatternStr = "(?i)" + regex;
		Pattern iPattern = Pattern.compile(iPatternStr);
		Matcher iMatcher = iPattern.matcher(input);
		if (iMatcher.find()) {
			input = input.replaceAll(regex, sRep);
		}
		return input;
	}

	private void xmlParse(String result, Map<String, String> address)
			throws Exception {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// The first three characters of the body are dropped before parsing, so a body shorter
		// than three characters throws and connect returns -1.
		xmlPullParser.setInput(new StringReader(result.substring(3)));
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("start xml document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("end xml document");
				break;
			case XmlPullParser.START_TAG:
				String tagName = xmlPullParser.getName();
				// A result tag whose text contains "Error" aborts the parse, and connect then
				// returns -1. Values already put in the map are discarded by getQueryResult.
				if (tagName.equalsIgnoreCase("result")) {
					if (xmlPullParser.nextText().contains("Error"))
						throw new Exception();
				} else if (tagName.equalsIgnoreCase("RemoteIP")) {
					address.put("RemoteIP", xmlPullParser.nextText());
				} else if (tagName.equalsIgnoreCase("LocalIP")) {
					address.put("LocalIP", xmlPullParser.nextText());
				} else if (tagName.equalsIgnoreCase("MediaPort")) {
					address.put("MediaPort", xmlPullParser.nextText());
				} else if (tagName.equalsIgnoreCase("ChannelNum")) {
					address.put("ChannelNum", xmlPullParser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = xmlPullParser.next();
		}
	}

	/**
	 * Returns the whole shared table, not one entry, or null when the lookup fails. A cached id is
	 * never queried again. A missing tag stores a null in its list slot.
	 */
	public Map<String, List<String>> getQueryResult(String dvrid) {
		Map<String, List<String>> queryResult = AppUtil.getDDNSHashtable();
		if (!queryResult.containsKey(dvrid)) {
			Map<String, String> address = new HashMap<String, String>();
			if (connect(dvrid, address) != -1) {
				List<String> addressList = new ArrayList<String>();
				String remoteIP = address.get("RemoteIP");
				String port = address.get("MediaPort");
				addressList.add(remoteIP);
				addressList.add(port);
				queryResult.put(dvrid, addressList);
				address.clear();
			} else {
				address.clear();
				queryResult = null;
			}
		}
		return queryResult;
	}
}
