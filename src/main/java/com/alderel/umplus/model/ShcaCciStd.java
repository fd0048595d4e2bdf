/*
 * Each getInstance call builds a new container rooted at the app's files directory, and gSdk is
 * not assigned here. initService only stores the settings on the instance and sets the static
 * errorCode, which every instance shares, to 0, and it always returns that 0.
 */
package com.alderel.umplus.model;

import android.content.Context;

import com.alderel.JShcaCciStd;

/**
 * SM2 密钥容器的应用入口: 容器放在应用的私有目录 (getFilesDir) 中, 不访问服务器
 */
public class ShcaCciStd extends JShcaCciStd {

	public static ShcaCciStd gSdk = null;
	/** initService 之前为 -1, 之后为 0 */
	public static int errorCode = -1;

	private String appID;
	private String serviceUrl;
	private int timeout;
	private boolean option1;
	private boolean option2;

	private ShcaCciStd(Context context) {
		super(context.getFilesDir());
	}

	public static ShcaCciStd getInstance(Context context) {
		return new ShcaCciStd(context);
	}

	/** 记下服务设置 */
	public int initService(String appID, boolean option1, String serviceUrl, int timeout, boolean option2) {
		this.appID = appID;
		this.option1 = option1;
		this.serviceUrl = serviceUrl;
		this.timeout = timeout;
		this.option2 = option2;
		errorCode = 0;
		return errorCode;
	}
}
