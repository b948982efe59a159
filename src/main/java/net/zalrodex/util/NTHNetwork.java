package net.zalrodex.util;

import java.util.HashMap;
import java.util.Iterator;

import net.zalrodex.service.PhonePushReceiver;

import org.json.JSONObject;

public class NTHNetwork {

	/**
	 * Posts each field of json as a form field to url. Returns the answer's body, or null on failure.
	 */
	public static String requestServer(String url, JSONObject json) {
		HashMap<String, String> data = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, json.optString(key));
		}
		return PhonePushReceiver.request(url, data);
	}
}
