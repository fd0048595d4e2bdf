/*
 * Opens the umplus.db SQLite database at schema version 1 and creates its five tables on first
 * open, each with an autoincrement integer id key taken from KEY. Besides the DAO classes, which
 * call getReadableDatabase and getWritableDatabase directly, it offers thin wrappers that take a
 * where clause with no bound arguments.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: account, certificates, logs, app infos and app licences. */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Prefixed inside each create statement, so it must end with the comma and space that separate
	 * it from the next column.
	 */
	private static final String KEY = "id integer primary key autoincrement, ";

	public DBHelper(Context context) {
		super(context, "umplus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table applicence (" + KEY
				+ "appid text, apppackagename text, authkeyiD text, licence text, notBefore text, notAfter text)");
		db.execSQL("create table account (" + KEY + "name text, password text, status integer, "
				+ "identityname text, identitycode text, copyidphoto text)");
		db.execSQL("create table cert (" + KEY + "accountname text, certsn text, envsn text, certtype text, "
				+ "status integer, uploadstatus integer, algtype integer, signalg integer, privatekey text, "
				+ "containerid text, certificate text, certchain text, notbeforetime text, validtime text, "
				+ "keystore text, enccertificate text, enckeystore text)");
		db.execSQL("create table log (" + KEY + "accountname text, type integer, certsn text, message text, "
				+ "sign text, createtime text, invoker text, invokerid text, signalg integer, isupload integer)");
		db.execSQL("create table appinfo (" + KEY + "appidinfo text, name text, assigntime text, "
				+ "contactemail text, contactperson text, contactphone text, description text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	/** All columns of the rows matching where ("" for all rows). */
	public Cursor query(String table, String where) {
		// The caller owns the returned Cursor and must close it; where is used as raw SQL, with no
		// argument binding.
		return getReadableDatabase().query(table, null, where, null, null, null, null);
	}

	public void update(String table, ContentValues values, String where) {
		getWritableDatabase().update(table, values, where, null);
	}

	public void delete(String table, String where) {
		getWritableDatabase().delete(table, where, null);
	}

	public Cursor rawQuery(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}
}
