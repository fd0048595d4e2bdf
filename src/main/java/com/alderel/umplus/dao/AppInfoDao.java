/*
 * Reads and writes rows of the appinfo table through its own DBHelper, mapping the seven columns
 * to and from an AppInfoEx; each method does one query or insert and then closes the helper before
 * returning.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.AppInfoEx;

/** Names and contacts of the apps that called the SDK, by app id. */
public class AppInfoDao {

	private DBHelper db;

	public AppInfoDao(Context context) {
		db = new DBHelper(context);
	}

	/** The app info of that app id, null when none. */
	public AppInfoEx getAppInfoByAppID(String appid) {
		AppInfoEx info = null;
		// Columns are read back by position, so the order of this array must match the getString
		// indexes 0 to 6 below.
		Cursor c = db.getReadableDatabase().query("appinfo", new String[] { "appidinfo", "name", "assigntime",
				"contactemail", "contactperson", "contactphone", "description" }, "appidinfo=?",
				new String[] { appid }, null, null, null);
		// Only the first matching row is used; any further rows with the same app id are ignored.
		if (c.moveToFirst()) {
			info = new AppInfoEx();
			info.setAppidinfo(c.getString(0));
			info.setName(c.getString(1));
			info.setAssigntime(c.getString(2));
			info.setContactemail(c.getString(3));
			info.setContactperson(c.getString(4));
			info.setContactphone(c.getString(5));
			info.setDescription(c.getString(6));
		}
		c.close();
		db.close();
		return info;
	}

	public void addAPPInfo(AppInfoEx info) {
		ContentValues cv = new ContentValues();
		cv.put("appidinfo", info.getAppidinfo());
		cv.put("name", info.getName());
		cv.put("assigntime", info.getAssigntime());
		cv.put("contactemail", info.getContactemail());
		cv.put("contactperson", info.getContactperson());
		cv.put("contactphone", info.getContactphone());
		cv.put("description", info.getDescription());
		db.getWritableDatabase().insert("appinfo", null, cv);
		db.close();
	}
}
