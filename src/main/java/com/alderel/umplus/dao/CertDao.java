/*
 * Maps rows of the cert table to Cert objects and back, scoping most lookups and updates to an
 * account name. All reads go through query, which returns rows ordered by id, and single-row
 * lookups take the first of those through first. Writes build their columns with values, which
 * always sets accountname, so each stored row carries the account it was added or updated under.
 * Each method closes the helper after its one database call.
 */
package com.alderel.umplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alderel.umplus.model.Cert;

import java.util.ArrayList;
import java.util.List;

/** Certificates kept per account name. */
public class CertDao {

	/**
	 * Order matters: query reads each column by its index in this array, so id is index 0 and
	 * enckeystore index 16.
	 */
	private static final String[] COLS = { "id", "certsn", "envsn", "certtype", "status", "uploadstatus",
			"algtype", "signalg", "privatekey", "containerid", "certificate", "certchain", "notbeforetime",
			"validtime", "keystore", "enccertificate", "enckeystore" };

	private DBHelper db;

	public CertDao(Context context) {
		db = new DBHelper(context);
	}

	public Cert getCertByID(int id) {
		// Matches on id alone, with no account filter.
		return first(query("id=?", String.valueOf(id)));
	}

	/** The account's cert of that serial number (hex, letter case ignored), null when none. */
	public Cert getCertByCertsn(String certsn, String accountName) {
		return first(query("lower(certsn)=lower(?) and accountname=?", certsn, accountName));
	}

	/** The account's cert of that request number, null when none. */
	public Cert getCertByEnvsn(String envsn, String accountName) {
		return first(query("envsn=? and accountname=?", envsn, accountName));
	}

	public List<Cert> getAllCerts(String accountName) {
		return query("accountname=?", accountName);
	}

	/** Adds the cert for the account; the new row's id is set on cert and returned. */
	public int addCert(Cert cert, String accountName) {
		// Android's insert returns the new row id as a long, or -1 when the insert fails; after
		// the cast a failed insert leaves cert with id -1.
		int id = (int) db.getWritableDatabase().insert("cert", null, values(cert, accountName));
		db.close();
		cert.setId(id);
		return id;
	}

	public void updateCert(Cert cert, String accountName) {
		// The row is matched by both id and account, so passing another account's name changes
		// nothing; id itself is not among the values and stays as it is.
		db.getWritableDatabase().update("cert", values(cert, accountName), "id=? and accountname=?",
				new String[] { String.valueOf(cert.getId()), accountName });
		db.close();
	}

	public void deleteCert(int id) {
		db.getWritableDatabase().delete("cert", "id=?", new String[] { String.valueOf(id) });
		db.close();
	}

	private static Cert first(List<Cert> certs) {
		// With several matches the lowest id wins, since query orders by id.
		return certs.isEmpty() ? null : certs.get(0);
	}

	private List<Cert> query(String where, String... args) {
		List<Cert> certs = new ArrayList<Cert>();
		Cursor c = db.getReadableDatabase().query("cert", COLS, where, args, null, null, "id");
		while (c.moveToNext()) {
			Cert cert = new Cert();
			cert.setId(c.getInt(0));
			cert.setCertsn(c.getString(1));
			cert.setEnvsn(c.getString(2));
			cert.setCerttype(c.getString(3));
			cert.setStatus(c.getInt(4));
			cert.setUploadstatus(c.getInt(5));
			cert.setAlgtype(c.getInt(6));
			cert.setSignalg(c.getInt(7));
			cert.setPrivatekey(c.getString(8));
			cert.setContainerid(c.getString(9));
			cert.setCertificate(c.getString(10));
			cert.setCertchain(c.getString(11));
			cert.setNotbeforetime(c.getString(12));
			cert.setValidtime(c.getString(13));
			cert.setKeystore(c.getString(14));
			cert.setEnccertificate(c.getString(15));
			cert.setEnckeystore(c.getString(16));
			certs.add(cert);
		}
		c.close();
		db.close();
		return certs;
	}

	private static ContentValues values(Cert cert, String accountName) {
		ContentValues cv = new ContentValues();
		cv.put("accountname", accountName);
		cv.put("certsn", cert.getCertsn());
		cv.put("envsn", cert.getEnvsn());
		cv.put("certtype", cert.getCerttype());
		cv.put("status", cert.getStatus());
		cv.put("uploadstatus", cert.getUploadstatus());
		cv.put("algtype", cert.getAlgtype());
		cv.put("signalg", cert.getSignalg());
		cv.put("privatekey", cert.getPrivatekey());
		cv.put("containerid", cert.getContainerid());
		cv.put("certificate", cert.getCertificate());
		cv.put("certchain", cert.getCertchain());
		cv.put("notbeforetime", cert.getNotbeforetime());
		cv.put("validtime", cert.getValidtime());
		cv.put("keystore", cert.getKeystore());
		cv.put("enccertificate", cert.getEnccertificate());
		cv.put("enckeystore", cert.getEnckeystore());
		return cv;
	}
}
