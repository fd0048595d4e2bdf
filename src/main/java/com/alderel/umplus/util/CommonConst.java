package com.alderel.umplus.util;

public class CommonConst {

	/** App id for the SM2 key container; "" means not configured, so callers use their default. */
	public static final String JSHECACCISTD_SM2_APPID = "";
}
