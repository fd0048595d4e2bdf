/*
 * Wraps Apache Commons HttpClient for one-shot GET and POST calls that return the response body as
 * a string. Each call builds a new HttpClient with HTTP/1.1, connect and read timeouts given in
 * seconds, and the default retry handler. It accepts only status 200, buffers the body through
 * IOHelper.writeToBytes and decodes it with the given charset, which defaults to UTF-8. Timeouts
 * and failed connections are rethrown as plain Exceptions that carry the URL. submitFunction
 * appends a query parameter to the URL and delegates to postJSON with a fixed 60-second timeout.
 */
package com.zenvoria.essc.ca.base;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpHelper {

	private static int BYTE_SIZE = 8192;

	/**
	 * 描述 : 根据URL和时间获取返回服务信息
	 * 
	 * @param url
	 *            : 请求的url地址
	 * @param nTimeOut
	 *            : 超时
	 * @return String : 服务信息
	 * @throws Exception
	 */
	public static String getMsg(String url, int nTimeOut) throws Exception {

		return getMsg(url, nTimeOut, "UTF-8");
	}

	/**
	 * 描述 : 根据URL和时间获取返回服务信息
	 * 
	 * @param url
	 *            : 请求的url地址
	 * @param nTimeOut
	 *            : 超时
	 * @param charsetForBytes
	 *            : 字符集
	 * @return String : 服务信息
	 * @throws Exception
	 */
	public static String getMsg(String url, int nTimeOut, String charsetForBytes) throws Exception {
		// The outer try only rethrows. The inner catch blocks do all the mapping of failures.
		try {

			// --------------------------判断传入的字符集 Begin------------------
			if ((charsetForBytes == null) || ("".equals(charsetForBytes.trim()))) {
				// A null, empty or blank charset falls back to UTF-8, so the decoding below always
				// receives a charset name.
				charsetForBytes = "UTF-8";
			}
			// --------------------------判断传入的字符集 End--------------------

			InputStream inputStream = null;
			GetMethod getMethod = null;

			try {
				HttpClient client = new HttpClient();
				client.getParams().setVersion(HttpVersion.HTTP_1_1);

				// nTimeOut is in seconds and is converted to milliseconds, so 30 gives 30000 ms
				// for both connect and read. A value of 0 means no timeout.
				client.getHttpConnectionManager().getParams().setConnectionTimeout(nTimeOut * 1000); // 设置连接超时时间
				client.getHttpConnectionManager().getParams().setSoTimeout(nTimeOut * 1000); // 设置读数据超时时间

				getMethod = new GetMethod(url);
				// ---------------------------开启HTTP重试机制[Begin]------------------
				getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
				// ---------------------------开启HTTP重试机制[End]------------------

				int statusCode = client.executeMethod(getMethod);

				// Any status other than 200 is thrown with the code in the message, including
				// other 2xx codes such as 204 and redirects such as 302.
				if (statusCode != HttpStatus.SC_OK) {
					throw new Exception("网络HTTP响应错误! (URL地址:" + url + ");HTTP响应码:【" + statusCode + "】");
				}
				inputStream = getMethod.getResponseBodyAsStream();

				// The whole body is read into memory and decoded here, before releaseConnection
				// runs in finally.
				byte[] bytes = IOHelper.writeToBytes(inputStream);
				return new String(bytes, charsetForBytes);

			} catch (SocketTimeoutException e) {
				// Timeouts and connect failures are replaced by short messages that include the
				// URL. The original exception is not attached as a cause.
				throw new Exception("服务超时! (URL地址:" + url + ")");
			} catch (ConnectException e) {
				throw new Exception("网络连接失败! (URL地址:" + url + ")");
			} catch (Throwable e) {
				// The stack trace is printed first. Checked and runtime Exceptions are then
				// rethrown unchanged, and Errors are wrapped so the method still declares only
				// Exception.
				e.printStackTrace();
				if (e instanceof Exception) {
					throw (Exception) e;
				} else {
					throw new Exception("服务调用失败! (URL地址:" + url + ");错误原因:【" + e.toString() + "】");
				}
			} finally {
				// Errors on close are ignored so they cannot replace the returned body or the
				// original failure.
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
					}

				if (getMethod != null) {
					// 凡是HttpMethod.releaseConnection()一定要执行
					getMethod.releaseConnection();
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 描述 : 根据 URL，发送内容，超时 获取服务返回信息
	 * 
	 * @param url
	 *            : 请求URL
	 * @param sendContent
	 *            : 发送内容
	 * @param nTimeOut
	 *            : 超时时间（单位：秒）
	 * @param charsetForBytes
	 *            : 字符集
	 * @return String : 服务返回信息
	 * @throws Exception
	 */
	public static String postMsg(String url, String sendContent, int nTimeOut, String charsetForBytes) throws Exception {
		try {

			// --------------------------判断传入的字符集 Begin------------------
			if ((charsetForBytes == null) || ("".equals(charsetForBytes.trim()))) {
				charsetForBytes = "UTF-8";
			}
			// --------------------------判断传入的字符集 End--------------------

			InputStream putStream = null;
			PostMethod postMethod = null;
			InputStream inputStream = null;
			try {
				HttpClient client = new HttpClient();
				client.getParams().setVersion(HttpVersion.HTTP_1_1);

				client.getHttpConnectionManager().getParams().setConnectionTimeout(nTimeOut * 1000); // 设置连接超时时间
				client.getHttpConnectionManager().getParams().setSoTimeout(nTimeOut * 1000); // 设置读数据超时时间

				postMethod = new PostMethod(url);

				// ---------------------------开启HTTP重试机制[Begin]------------------
				postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
				// ---------------------------开启HTTP重试机制[End]------------------

				byte[] sendContentBytes = sendContent.getBytes(charsetForBytes);
				putStream = new ByteArrayInputStream(sendContentBytes);

				postMethod.setRequestBody(putStream);

				// sendContent is sent unmodified under a form content type. Nothing here encodes
				// it.
				postMethod.addRequestHeader("Content-Type", "application/x-www-form-urlencoded"); // 设置正文内容类型

				int statusCode = client.executeMethod(postMethod);

				if (statusCode != HttpStatus.SC_OK) {
					throw new Exception("网络HTTP响应错误! (URL地址:" + url + ");HTTP响应码:【" + statusCode + "】");
				}

				inputStream = postMethod.getResponseBodyAsStream();

				byte[] bytes = IOHelper.writeToBytes(inputStream);
				return new String(bytes, charsetForBytes);
			} catch (SocketTimeoutException e) {
				throw new Exception("服务超时! (URL地址:" + url + ")");
			} catch (ConnectException e) {
				throw new Exception("网络连接失败! (URL地址:" + url + ")");
			} catch (Exception e) {
				if (e instanceof Exception) {
					throw e;
				} else {
					throw new Exception("服务调用失败! (URL地址:" + url + ");错误原因:【" + e.toString() + "】");
				}
			} finally {
				if (putStream != null)
					try {
						putStream.close();
					} catch (Exception e) {
					}
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				if (postMethod != null) {
					postMethod.releaseConnection(); // 凡是HttpMethod.releaseConnection()一定要执行
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 描述 : 根据 URL，发送内容，超时 获取服务返回信息
	 * 
	 * @param url
	 *            : 请求URL
	 * @param sendContent
	 *            : 发送内容
	 * @param nTimeOut
	 *            : 超时时间（单位：秒）
	 * @return String : 服务返回信息
	 * @throws Exception
	 */
	public static String postMsg(String url, String sendContent, int nTimeOut) throws Exception {

		return postMsg(url, sendContent, nTimeOut, "UTF-8");
	}

	/**
	 * 描述 : 根据 URL，发送JSON内容，超时 获取服务返回信息
	 * 
	 * @param url
	 *            : 请求URL
	 * @param sendJSONContent
	 *            : 发送内容
	 * @param nTimeOut
	 *            : 超时时间（单位：秒）
	 * @param charsetForBytes
	 *            : 字符集
	 * @return String : 服务返回信息
	 * @throws Exception
	 */
	public static String postJSON(String url, JSON sendJSONContent, int nTimeOut, String charsetForBytes)
			throws Exception {
		try {

			// --------------------------判断传入的字符集 Begin------------------
			if ((charsetForBytes == null) || ("".equals(charsetForBytes.trim()))) {
				charsetForBytes = "UTF-8";
			}
			// --------------------------判断传入的字符集 End--------------------

			InputStream putStream = null;
			PostMethod postMethod = null;
			InputStream inputStream = null;
			try {
				HttpClient client = new HttpClient();
				client.getParams().setVersion(HttpVersion.HTTP_1_1);

				client.getHttpConnectionManager().getParams().setConnectionTimeout(nTimeOut * 1000); // 设置连接超时时间
				client.getHttpConnectionManager().getParams().setSoTimeout(nTimeOut * 1000); // 设置读数据超时时间

				postMethod = new PostMethod(url);

				// ---------------------------开启HTTP重试机制[Begin]------------------
				postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
				// ---------------------------开启HTTP重试机制[End]------------------

				String sendContent = sendJSONContent.toJSONString();

				byte[] sendContentBytes = sendContent.getBytes(charsetForBytes);
				putStream = new ByteArrayInputStream(sendContentBytes);

				postMethod.setRequestBody(putStream);

				// The Accept header asks for JSON. The Content-type header always names utf-8,
				// whatever charset encodes the body.
				postMethod.setRequestHeader("Accept", "application/json");
				postMethod.addRequestHeader("Content-type", "application/json; charset=utf-8"); // 设置正文内容类型

				int statusCode = client.executeMethod(postMethod);

				if (statusCode != HttpStatus.SC_OK) {
					throw new Exception("网络HTTP响应错误! (URL地址:" + url + ");HTTP响应码:【" + statusCode + "】");
				}

				inputStream = postMethod.getResponseBodyAsStream();

				byte[] bytes = IOHelper.writeToBytes(inputStream);
				return new String(bytes, charsetForBytes);
			} catch (SocketTimeoutException e) {
				throw new Exception("服务超时! (URL地址:" + url + ")");
			} catch (ConnectException e) {
				throw new Exception("网络连接失败! (URL地址:" + url + ")");
			} catch (Exception e) {
				// Prints the stack trace before rethrowing, as getMsg does. postMsg does not print
				// it.
				e.printStackTrace();
				if (e instanceof Exception) {
					throw e;
				} else {
					throw new Exception("服务调用失败! (URL地址:" + url + ");错误原因:【" + e.toString() + "】");
				}
			} finally {
				if (putStream != null)
					try {
						putStream.close();
					} catch (Exception e) {
					}
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				if (postMethod != null) {
					postMethod.releaseConnection(); // 凡是HttpMethod.releaseConnection()一定要执行
				}
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Posts JSON to sendURL with a frameControlSubmitFunction query parameter naming the function,
	 * using a 60-second timeout and UTF-8. A null or empty sendURL or submitFunction throws an
	 * Exception before any request is sent.
	 */
	public static String submitFunction(String sendURL, String submitFunction, JSON sendJSONContent) throws Exception {

		if ((sendURL == null) || ("".equals(sendURL))) {
			throw new Exception("sendURL不可为空");
		}

		if ((submitFunction == null) || ("".equals(submitFunction))) {
			throw new Exception("submitFunction不可为空");
		}

		// Appends with & when the URL already has a query string and with ? otherwise, so a?x=1
		// with f gives a?x=1&frameControlSubmitFunction=f. The function name is not URL-encoded.
		if (sendURL.indexOf("?") >= 0) {
			sendURL = sendURL + "&frameControlSubmitFunction=" + submitFunction;
		} else {
			sendURL = sendURL + "?frameControlSubmitFunction=" + submitFunction;
		}
		// A null charset makes postJSON fall back to UTF-8.
		return postJSON(sendURL, sendJSONContent, 60, null);
	}

}
