/*
 * Message codes for ZRCPayActivity: JsInterface posts them to mHandler, whose switch picks the
 * action, from screenshot blocking to delivering the pay result.
 */
package com.melberen.sdk;

public class ZRCBConst {
    /**
     * 日志输出标识
     */
    public static String DEBUG = "sdk";
    /**
     * js桥标识
     */
    public static String JSBRIDGE = "JSBridge";
    /**
     * 返回
     */
    public static final int GOBACK = 0;
    /**
     * 禁止截屏
     */
    public static final int OPENSCREENSHOT = 1;
    /**
     * 允许截屏
     */
    public static final int STOPSCREENSHOT = 2;
    /**
     * 检查手机中是否安装云闪付
     */
    public static final int CHECKWALLETINSTALLED = 3;
    /**
     * 调起云闪付快支付
     */
    public static final int UNIONPAY = 4;
    /**
     * 支付结果回调
     */
    public static final int PAYRESULTNOTIFY = 5;
}
