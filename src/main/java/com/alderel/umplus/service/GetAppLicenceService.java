package com.alderel.umplus.service;

import android.app.Activity;

/** Holds the activity that asked for the app licence (set by the SDK entry, dao.MainActivity). */
public class GetAppLicenceService {

	public static Activity mActivity = null;
}
