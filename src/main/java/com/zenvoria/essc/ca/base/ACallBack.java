/*
 * Abstract callback that receives a success flag together with operation and status messages.
 */
package com.zenvoria.essc.ca.base;

public abstract class ACallBack {

	public abstract void doCallBack(boolean pCallBackFlag, String pOperMsg, String pStatusMsg)throws Exception ;

}
