/*
 * Bean for an app's registration details plus a reply's result and message. The message lives in
 * strReturn, but its accessors are getReturn and setReturn, so for JSON bean mapping the property
 * is named "return".
 */
package com.alderel.umplus.model;

public class AppInfo {

	private String result;
	private String strReturn;
	private String appID;
	private String name;
	/**
	 * Of these fields, only result, strReturn and name have getters; visibility and the rest can
	 * be set but not read back through this class.
	 */
	private int visibility;
	private String description;
	private String contactPerson;
	private String contactPhone;
	private String contactEmail;
	private String assignTime;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getReturn() {
		return strReturn;
	}

	public void setReturn(String strReturn) {
		this.strReturn = strReturn;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public void setAssignTime(String assignTime) {
		this.assignTime = assignTime;
	}
}
