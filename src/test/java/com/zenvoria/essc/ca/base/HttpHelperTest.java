/*
 * Tests HttpHelper's four calls against two local HTTP servers. One is an echo server built here,
 * which answers with the request's method, raw query, Content-Type and body. The other is
 * StandInServer on its fixed port, which serves the login-info action and 404 for unknown paths.
 * Success cases compare the exact echoed text, and error cases check that each exception message
 * contains an expected phrase.
 */
package com.zenvoria.essc.ca.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class HttpHelperTest {

	/**
	 * Lets lambdas that throw checked exceptions be listed and run together.
	 */
	interface Call {
		String run(String url) throws Exception;
	}

	private static final String STANDIN = "http://127.0.0.1:" + StandInServer.PORT;
	private static HttpServer echo;
	private static String echoUrl;

	/** A server that answers "method query content-type body". */
	@BeforeClass
	public static void startServers() throws Exception {
		StandInServer.ensureStarted();
		// Port 0 lets the system pick a free port, which is read back afterwards to build echoUrl.
		echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/echo", ex -> {
			// A missing query or header concatenates as "null", so a bare GET echoes "GET null
			// null " with an empty body after the last space.
			byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
		echoUrl = "http://127.0.0.1:" + echo.getAddress().getPort() + "/echo";
	}

	@AfterClass
	public static void stopEcho() {
		echo.stop(0);
	}

	@Test
	public void callsAnswerTheReplyText() throws Exception {
		JSONObject json = new JSONObject();
		json.put("userID", "张三");
		assertEquals("GET null null ", HttpHelper.getMsg(echoUrl, 5));
		assertEquals("POST null application/x-www-form-urlencoded a=中文", HttpHelper.postMsg(echoUrl, "a=中文", 5));
		assertEquals("POST null application/json; charset=utf-8 {\"userID\":\"张三\"}", HttpHelper.postJSON(echoUrl, json, 5, null));
		// submitFunction appends frameControlSubmitFunction to an existing query with "&", giving
		// x=1&frameControlSubmitFunction=f, and posts the JSON as the body.
		assertEquals("POST x=1&frameControlSubmitFunction=f application/json; charset=utf-8 {\"userID\":\"张三\"}",
				HttpHelper.submitFunction(echoUrl + "?x=1", "f", json));

		JSONObject info = JSON.parseObject(HttpHelper.submitFunction(STANDIN + "/elinb/openimmgmt/openimmgmt.action", "loadLoginInfo", json));
		assertEquals("张三", info.getString("userID"));
		assertTrue(info.getString("userSig").length() > 0);
	}

	@Test
	public void errorsEndInTheirExceptions() throws Exception {
		// Binding port 0 and then closing the socket yields a port with nothing listening, so
		// connecting to it fails.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		List<Call> calls = List.of(u -> HttpHelper.getMsg(u, 5), u -> HttpHelper.postMsg(u, "a=1", 5),
				u -> HttpHelper.postJSON(u, new JSONObject(), 5, null));
		for (Call c : calls) {
			fails(() -> c.run(STANDIN + "/nothing"), "HTTP响应码:【404】");
			fails(() -> c.run("http://127.0.0.1:" + closed + "/"), "网络连接失败");
		}
		fails(() -> HttpHelper.submitFunction("", "f", new JSONObject()), "sendURL不可为空");
		fails(() -> HttpHelper.submitFunction(echoUrl, null, new JSONObject()), "submitFunction不可为空");
	}

	/**
	 * fail() raises AssertionError, which the catch below does not take. A thrown Exception passes
	 * only if its message contains part, and that message is shown when it does not.
	 */
	private static void fails(java.util.concurrent.Callable<?> call, String part) {
		try {
			call.call();
			fail("no exception, expected " + part);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(part));
		}
	}
}
