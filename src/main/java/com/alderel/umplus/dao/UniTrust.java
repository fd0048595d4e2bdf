package com.alderel.umplus.dao;

public class UniTrust {

	/** Callers wait on this lock; the SDK's screens notify it once Result holds the answer. */
	public static final Object sLock = new Object();
}
