/*
 * Holds one account's login token and the time it was set, and treats the login as valid for less
 * than one minute. setLoginToken stores the token and the current time. Either checkLogin overload
 * then reports whether the login is still valid, and it resets the state whenever a check fails.
 * accountUID is only assigned by checkLogin(String), which resets the state when the UID changes,
 * so call it before setLoginToken and before the no-argument checkLogin.
 */
package com.zenvoria.essc.ca.base;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述: 登陆信息保存，当内存重启或1分钟后，登陆即失效，需重新登陆
 *
 */
public class CaLoginInfo {

	private boolean loginFlag = false;
	
	private Date loginTiem = null;
	
	private String accountUID = "";
	
	private String loginToken = "";


	/**
	 * @return loginToken: 登陆令牌
	 */
	public String getLoginToken(){
		return loginToken;
	}

	
	/**
	 * 描述：设置令牌及生效时间
	 * @param token:令牌
	 * @throws Exception
	 */
	public void setLoginToken(String token)throws Exception{
		if(token==null || "".equals(token)){
			throw new Exception("checkLogin错误，当前accountUID不可为空");
		}
		// Each successful call restarts the one-minute window from the current time.
		this.loginTiem = new Date();
		this.loginFlag  = true;
		this.loginToken = token;
	}
	
	private void clear(){
		this.loginFlag  = false;
		this.loginTiem  = null;
		this.loginToken = "";
	}
	
	/**
	 * 描述：校验上次登陆是否还在有效期内
	 * @return boolean:是否失效 (true:有效，false:失效)
	 * @throws Exception
	 */
	public boolean checkLogin()throws Exception{
		
		// accountUID starts empty and only checkLogin(String) sets it, so this overload throws
		// until that method has run.
		if(accountUID==null || "".equals(accountUID)){
			throw new Exception("checkLogin错误，当前accountUID不可为空");
		}
		
		if(!this.loginFlag){
			clear();
			return this.loginFlag;
		}
		
		if(this.loginTiem==null){
			clear();
			return this.loginFlag;
		}
		
		if(this.loginToken==null || "".equals(loginToken)){
			clear();
			return this.loginFlag;
		}
		
		// Both times are read as epoch milliseconds from the same Calendar, and setTime replaces
		// the current time with the login time.
		Calendar calendar = Calendar.getInstance();
		Long currentMS = calendar.getTimeInMillis();
		
		calendar.setTime(loginTiem);
		Long loginMS = calendar.getTimeInMillis();
		
		// The login expires once 60000 ms or more have passed. A token set 59999 ms ago is still
		// valid, and one set 60000 ms ago is cleared.
		if(currentMS - loginMS >= 60*1000){
			clear();
			return loginFlag;
		}
		
		return loginFlag;
	}
	
	/**
	 * Resets the login like clear() and also records the given UID. No other code assigns
	 * accountUID.
	 */
	private void clear(String pAccoutUID){
		this.loginFlag  = false;
		this.loginTiem  = null;
		this.accountUID = pAccoutUID;
		this.loginToken = "";
	}
	
	/**
	 * 描述：校验上次登陆是否还在有效期内
	 * @return boolean:是否失效 (true:有效，false:失效)
	 * @throws Exception
	 */
	public boolean checkLogin(String pAccoutUID)throws Exception{
		
		if(pAccoutUID==null || "".equals(pAccoutUID)){
			throw new Exception("checkLogin错误，入参accountUID不可为空");
		}
		
		// The argument is stored only when state is reset: a UID other than the stored one starts
		// logged out.
		if(!pAccoutUID.equals(this.accountUID)){
			clear(pAccoutUID);
			return this.loginFlag;
		}
		
		if(!this.loginFlag){
			clear(pAccoutUID);
			return this.loginFlag;
		}
		
		if(this.loginTiem==null){
			clear(pAccoutUID);
			return this.loginFlag;
		}
		
		if(this.loginToken==null || "".equals(loginToken)){
			clear(pAccoutUID);
			return this.loginFlag;
		}
		
		Long currentMS =  (new Date()).getTime();		
		Long loginMS = this.loginTiem.getTime();
		
		// Uses the same 60000 ms limit as the no-argument overload, computed from Date timestamps.
		if(currentMS - loginMS >= 60*1000){
			clear(pAccoutUID);
			return loginFlag;
		}
		
		return loginFlag;
	}
}
