/*
 * Bean for a personal-info reply: a result code, a message (strReturn, exposed as the "return"
 * property through getReturn and setReturn), an integer status that starts at 0, the identity code
 * and the name.
 */
package com.alderel.umplus.model;

public class GetPersonalInfo {

	private String result;
	private String strReturn;
	private int status;
	private String identityCode;
	private String name;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getIdentityCode() {
		return identityCode;
	}

	public void setIdentityCode(String identityCode) {
		this.identityCode = identityCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
