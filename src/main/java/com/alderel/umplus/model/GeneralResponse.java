package com.alderel.umplus.model;

/**
 * A service reply {"returnCode":..., "returnMsg":..., ...} as filled by JsonUtil.parseJson:
 * getResult() gives the return code, getReturn() the message.
 */
public class GeneralResponse {

	private String returnCode;
	private String returnMsg;

	public String getResult() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturn() {
		return returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}
}
