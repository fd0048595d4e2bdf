/*
 * Bean for one operation log entry: its type, certificate serial, message and signature, creation
 * time, who invoked it, the signing algorithm code and an upload flag. All values are stored as
 * given.
 */
package com.alderel.umplus.model;

public class OperationLog {

	public static final int LOG_TYPE_DAO_LOGIN = 1;
	public static final int LOG_TYPE_DAO_SIGN = 2;
	public static final int LOG_TYPE_DAO_LOGIN_INTERNET = 3;
	public static final int LOG_TYPE_APPLYCERT = 4;

	/**
	 * Meant to hold one of the LOG_TYPE constants 1 to 4; it starts at 0, which matches none of
	 * them, and setType accepts any int.
	 */
	private int type;
	private String certsn;
	private String message;
	private String sign;
	private String createtime;
	private String invoker;
	private String invokerid;
	private int signalg;
	/**
	 * An int flag that starts at 0; this class gives no meaning to its values.
	 */
	private int isupload;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCertsn() {
		return certsn;
	}

	public void setCertsn(String certsn) {
		this.certsn = certsn;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getInvoker() {
		return invoker;
	}

	public void setInvoker(String invoker) {
		this.invoker = invoker;
	}

	public String getInvokerid() {
		return invokerid;
	}

	public void setInvokerid(String invokerid) {
		this.invokerid = invokerid;
	}

	public int getSignalg() {
		return signalg;
	}

	public void setSignalg(int signalg) {
		this.signalg = signalg;
	}

	public int getIsupload() {
		return isupload;
	}

	public void setIsupload(int isupload) {
		this.isupload = isupload;
	}
}
