package com.alderel.umplus.dao;

import android.content.Context;

public class MResource {

	/** The id of the resource type/name in the app package (0 when there is none). */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
