/*
 * Bean for an app's details whose property names are all lowercase. Because the accessor names fix
 * the bean property names, JsonUtil.parseJson fills them only from lowercase keys. For example,
 * "assigntime" reaches setAssigntime, while "assignTime" matches no setter here.
 */
package com.alderel.umplus.model;

public class AppInfoEx {

	private String appidinfo;
	private String name;
	/**
	 * Kept as the raw text given; no date parsing or format check happens in this class.
	 */
	private String assigntime;
	private String contactemail;
	private String contactperson;
	private String contactphone;
	private String description;

	public String getAppidinfo() {
		return appidinfo;
	}

	public void setAppidinfo(String appidinfo) {
		this.appidinfo = appidinfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssigntime() {
		return assigntime;
	}

	public void setAssigntime(String assigntime) {
		this.assigntime = assigntime;
	}

	public String getContactemail() {
		return contactemail;
	}

	public void setContactemail(String contactemail) {
		this.contactemail = contactemail;
	}

	public String getContactperson() {
		return contactperson;
	}

	public void setContactperson(String contactperson) {
		this.contactperson = contactperson;
	}

	public String getContactphone() {
		return contactphone;
	}

	public void setContactphone(String contactphone) {
		this.contactphone = contactphone;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
