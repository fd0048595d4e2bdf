package com.alderel.umplus.util;

import net.sf.json.JSONObject;

public class JsonUtil {

	/** Fills a bean of the given class from a JSON object text (json-lib: keys go to the bean's setters). */
	@SuppressWarnings("unchecked")
	public static <T> T parseJson(String json, Class<T> clazz) {
		return (T) JSONObject.toBean(JSONObject.fromObject(json), clazz);
	}
}
