/*
 * Writes one row per operation into the log table, storing the given account name beside the
 * OperationLog fields; it only inserts, and it closes the helper after each insert.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;

import com.alderel.umplus.model.OperationLog;

public class LogDao {

	private DBHelper db;

	public LogDao(Context context) {
		db = new DBHelper(context);
	}

	/** Records the operation under the account name. */
	public void addLog(OperationLog log, String accountName) {
		ContentValues cv = new ContentValues();
		cv.put("accountname", accountName);
		cv.put("type", log.getType());
		cv.put("certsn", log.getCertsn());
		cv.put("message", log.getMessage());
		cv.put("sign", log.getSign());
		cv.put("createtime", log.getCreatetime());
		cv.put("invoker", log.getInvoker());
		cv.put("invokerid", log.getInvokerid());
		cv.put("signalg", log.getSignalg());
		cv.put("isupload", log.getIsupload());
		db.getWritableDatabase().insert("log", null, cv);
		db.close();
	}
}
