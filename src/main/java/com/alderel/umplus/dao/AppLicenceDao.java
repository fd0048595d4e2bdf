/*
 * Saves and reads app licence records in the applicence table through one DBHelper. Each method
 * builds its own ContentValues or cursor and maps the columns to and from an AppLicence by
 * position. Every method closes the helper before it returns. Rows are found by numeric id or by
 * appid text.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.AppLicence;

import java.util.ArrayList;
import java.util.List;

public class AppLicenceDao {

	private DBHelper db ;
	
	public AppLicenceDao(Context context) {
    	db = new DBHelper(context);
	}
	/**
	 * 添加app授权许可
	 * @param licence
	 * @return
	 */
	public int addAPPLicence(AppLicence licence) {
		ContentValues cv = new ContentValues();
		cv.put("appid", licence.getAppid());
		cv.put("apppackagename", licence.getApppackagename());
		cv.put("authkeyiD", licence.getAuthkeyiD());
		cv.put("licence", licence.getLicence());
		cv.put("notBefore", licence.getNotBefore());
		cv.put("notAfter", licence.getNotAfter());
		
		// The insert result is cast down to int before it is returned as the new row's id.
		int id = (int)db.insert("applicence", cv);
		db.close();
		return id;
	}
	
	/**
	 * 通过id获取APPLicence
	 * @return AppLicence 
	 */		
	public AppLicence getAppLicenceByID(int id) {
		AppLicence appLicence = null;

		// The int id goes into the clause without quotes. If no row matches, the cursor is already
		// after the last row and null is returned.
		Cursor c = db.query("applicence", "id=" + id);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			appLicence = new AppLicence();
			// Columns are read by index, so the table order must be id, appid, apppackagename,
			// authkeyiD, licence, notBefore, notAfter.
			appLicence.setId(c.getInt(0));
			appLicence.setAppid(c.getString(1));
			appLicence.setApppackagename(c.getString(2));
			appLicence.setAuthkeyiD(c.getString(3));
			appLicence.setLicence(c.getString(4));
			appLicence.setNotBefore(c.getString(5));
			appLicence.setNotAfter(c.getString(6));
		}
		c.close();
		db.close();
		
		return appLicence;
	}

	/**
	 * 通过appid获取APPLicence
	 * @return AppLicence 
	 */	
	public AppLicence getAppLicenceByAppID(String appid) {
		AppLicence appLicence = null;
		// Each single quote is doubled so it stays inside the SQL literal: O'Brien becomes
		// appid='O''Brien'. A null appid becomes the text "null" through String.valueOf.
		Cursor c = db.query("applicence", "appid='" + String.valueOf(appid).replace("'", "''") + "'");
		c.moveToFirst();
		if (!c.isAfterLast()) {
			appLicence = new AppLicence();
			appLicence.setId(c.getInt(0));
			appLicence.setAppid(c.getString(1));
			appLicence.setApppackagename(c.getString(2));
			appLicence.setAuthkeyiD(c.getString(3));
			appLicence.setLicence(c.getString(4));
			appLicence.setNotBefore(c.getString(5));
			appLicence.setNotAfter(c.getString(6));
			
		}
		c.close();
		db.close();
		
		return appLicence;
	}
	
	/**
	 * 删除某个授权密钥
	 */	
	public void deleteAppLicenceByAppID(String appid) {
		db.delete("applicence", "appid='" + String.valueOf(appid).replace("'", "''") + "'");
		db.close();
	}
	
	/**
	 * 修改授权密钥信息
	 * @param licence
	 */
	public void updateAppLicence(AppLicence licence) {
		ContentValues cv = new ContentValues();
		cv.put("appid", licence.getAppid());
		cv.put("apppackagename", licence.getApppackagename());
		cv.put("authkeyiD", licence.getAuthkeyiD());
		cv.put("licence", licence.getLicence());
		cv.put("notBefore", licence.getNotBefore());
		cv.put("notAfter", licence.getNotAfter());
	
		// The row is matched by id alone, so the licence must carry a stored id, while its appid
		// may change.
		db.update("applicence", cv, "id=" + licence.getId());
		db.close();
	}
	
	/**
	 * 获取第一个注册的app，没有时返回空的AppLicence
	 * @return
	 */
	public AppLicence queryAppLicence() {
		List<AppLicence> applicences = new ArrayList<AppLicence>();
		AppLicence appLicence = new AppLicence();
		Cursor c = db.query("applicence", "");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			appLicence = new AppLicence();
			appLicence.setId(c.getInt(0));
			appLicence.setAppid(c.getString(1));
			appLicence.setApppackagename(c.getString(2));
			appLicence.setAuthkeyiD(c.getString(3));
			appLicence.setLicence(c.getString(4));
			appLicence.setNotBefore(c.getString(5));
			appLicence.setNotAfter(c.getString(6));
			applicences.add(appLicence);
			
			c.moveToNext();
		}
		c.close();
		db.close();
		
		// The first row read is returned. With an empty table the caller gets a blank AppLicence,
		// never null.
		if(applicences.size()>0){
			return applicences.get(0);
		}
		return appLicence;
	}
	
	
	public int getCount(){
		String sql = "select count(*) from applicence";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = 0;
		// count(*) always gives one row, so an empty table yields 0.
		if (!cursor.isAfterLast()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		
		return count;
	}
	
}
