/*
 * Stores the login account through DBHelper. addAccount replaces the whole table, getLoginAccount
 * reads its first row, and update rewrites the row of the same name. Each method closes the helper
 * when done, so every call reopens the database.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alderel.umplus.model.Account;

/** The one login account record. */
public class AccountDao {

	private DBHelper db;

	public AccountDao(Context context) {
		db = new DBHelper(context);
	}

	public int count() {
		// count(*) always returns exactly one row, so moveToFirst succeeds even on an empty table.
		Cursor c = db.rawQuery("select count(*) from account", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		return count;
	}

	/** The login account, null when there is none. */
	public Account getLoginAccount() {
		Account account = null;
		// Columns are read back by position, so this array's order must match the indices below.
		Cursor c = db.getReadableDatabase().query("account", new String[] { "name", "password", "status",
				"identityname", "identitycode", "copyidphoto" }, null, null, null, null, null);
		if (c.moveToFirst()) {
			account = new Account();
			account.setName(c.getString(0));
			account.setPassword(c.getString(1));
			account.setStatus(c.getInt(2));
			account.setIdentityName(c.getString(3));
			account.setIdentityCode(c.getString(4));
			account.setCopyIDPhoto(c.getString(5));
		}
		c.close();
		db.close();
		return account;
	}

	/** Stores the account that logged in, in place of the one kept before. */
	public void addAccount(Account account) {
		SQLiteDatabase d = db.getWritableDatabase();
		// Deleting every row before the insert leaves the new account as the only record.
		d.delete("account", null, null);
		d.insert("account", null, values(account));
		db.close();
	}

	/** Writes the account's fields to the record of its name. */
	public void update(Account account) {
		// Rows are matched by name, so an account whose name differs from the stored one updates
		// nothing.
		db.getWritableDatabase().update("account", values(account), "name=?", new String[] { account.getName() });
		db.close();
	}

	private static ContentValues values(Account account) {
		ContentValues cv = new ContentValues();
		cv.put("name", account.getName());
		cv.put("password", account.getPassword());
		cv.put("status", account.getStatus());
		cv.put("identityname", account.getIdentityName());
		cv.put("identitycode", account.getIdentityCode());
		cv.put("copyidphoto", account.getCopyIDPhoto());
		return cv;
	}
}
