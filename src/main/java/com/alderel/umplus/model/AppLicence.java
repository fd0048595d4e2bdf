/*
 * Bean for one app licence record: a numeric id, the app id and package name, a key id, the
 * licence text and its validity window. Every value is stored and returned as given.
 */
package com.alderel.umplus.model;

public class AppLicence {

	private int id;
	private String appid;
	private String apppackagename;
	private String authkeyiD;
	private String licence;
	/**
	 * notBefore and notAfter are plain strings; this class neither parses them nor checks that one
	 * comes before the other.
	 */
	private String notBefore;
	private String notAfter;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getApppackagename() {
		return apppackagename;
	}

	public void setApppackagename(String apppackagename) {
		this.apppackagename = apppackagename;
	}

	public String getAuthkeyiD() {
		return authkeyiD;
	}

	public void setAuthkeyiD(String authkeyiD) {
		this.authkeyiD = authkeyiD;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}
}
