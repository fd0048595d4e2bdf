package com.alderel.umplus.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WebUtil {

	/** The query parameters of a URL (name to decoded value); empty when it has no query. */
	public static Map<String, String> getParamURLRequest(String url) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		int q = url.indexOf('?');
		if (q < 0) {
			return params;
		}
		for (String pair : url.substring(q + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	/** The URL without its query. */
	public static String getUrlPath(String url) {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}
}
