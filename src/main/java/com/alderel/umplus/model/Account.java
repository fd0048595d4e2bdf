/*
 * Plain bean for an account: login name, password, an integer status, and the identity name, code
 * and ID photo copy. Each getter returns exactly the reference or value the matching setter
 * stored, with no checks, so strings start null and status starts at 0 until set.
 */
package com.alderel.umplus.model;

public class Account {

	private String name;
	private String password;
	private int status;
	private String identityName;
	private String identityCode;
	private String copyIDPhoto;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getIdentityName() {
		return identityName;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}

	public String getIdentityCode() {
		return identityCode;
	}

	public void setIdentityCode(String identityCode) {
		this.identityCode = identityCode;
	}

	public String getCopyIDPhoto() {
		return copyIDPhoto;
	}

	public void setCopyIDPhoto(String copyIDPhoto) {
		this.copyIDPhoto = copyIDPhoto;
	}
}
