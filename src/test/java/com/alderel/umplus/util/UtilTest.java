/*
 * Tests WebUtil URL splitting, JsonUtil parsing into GeneralResponse, and WebClientUtil form posts
 * against a JDK HttpServer that echoes what it received.
 */
package com.alderel.umplus.util;

import static org.junit.Assert.assertEquals;

import com.alderel.umplus.model.GeneralResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

	@Test
	public void urlQueryParsing() throws Exception {
		String url = "https://h:8443/svc/QRLogin?bizSN=7&msg=a%2Bb%20c&empty=&flag";
		// Values are percent-decoded, %2B to "+" and %20 to a space; "empty=" and a bare "flag"
		// both map to an empty string.
		assertEquals(Map.of("bizSN", "7", "msg", "a+b c", "empty", "", "flag", ""), WebUtil.getParamURLRequest(url));
		assertEquals("https://h:8443/svc/QRLogin", WebUtil.getUrlPath(url));
		assertEquals(Map.of(), WebUtil.getParamURLRequest("http://h/p"));
		assertEquals("http://h/p", WebUtil.getUrlPath("http://h/p"));
	}

	@Test
	public void jsonReplyToBean() {
		GeneralResponse r = JsonUtil.parseJson("{\"returnCode\":1016,\"returnMsg\":\"登录超时\",\"result\":{\"a\":1}}",
				GeneralResponse.class);
		// returnCode comes back as the string "1016" through getResult, and returnMsg through
		// getReturn.
		assertEquals("1016", r.getResult());
		assertEquals("登录超时", r.getReturn());
	}

	@Test
	public void httpPostSendsFormAndKeepsCookie() throws Exception {
		// Port 0 takes any free port; the handler echoes Content-Type, body and Cookie joined by
		// "|" and sets cookie SID.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = ex.getRequestHeaders().getFirst("Content-Type") + "|" + body + "|"
					+ ex.getRequestHeaders().getFirst("Cookie");
			ex.getResponseHeaders().add("Set-Cookie", "SID=s1; Path=/");
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
			// A space becomes "+", "&" becomes %26 and Chinese text its UTF-8 bytes; the first
			// request carries no cookie, so the header reads "null".
			assertEquals("application/x-www-form-urlencoded; charset=UTF-8|name=%E5%BC%A0+%26|null",
					WebClientUtil.httpPost(url, Map.of("name", "张 &"), 5000));
			// An empty map posts an empty body, and the cookie set by the first reply is sent
			// back.
			assertEquals("application/x-www-form-urlencoded; charset=UTF-8||SID=s1",
					WebClientUtil.httpPost(url.replace("login", "next"), Map.of(), 5000));
		} finally {
			server.stop(0);
		}
	}
}
