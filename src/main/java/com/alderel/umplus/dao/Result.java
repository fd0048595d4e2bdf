package com.alderel.umplus.dao;

/** The SDK's answer (a JSON text) for the caller waiting on UniTrust.sLock. */
public class Result {

	private static String payResult;

	public static void setPayResult(String result) {
		payResult = result;
	}

	public static String getPayResult() {
		return payResult;
	}
}
