package com.alderel;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import standin.StandInCa;
import standin.StandInServer;

public class shcaOcspTest {

	private static final PublicKey KEY;

	static {
		try {
			KEY = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	public void checkAsksTheOcspUrlOfTheCertificate() throws Exception {
		StandInServer.ensureStarted();
		X509Certificate cert = new StandInCa(StandInServer.PORT).issue(KEY, "user", Map.of());
		String base64 = Base64.getEncoder().encodeToString(cert.getEncoded());
		assertEquals(0, shcaOcsp.check(base64));
		assertEquals(0, shcaOcsp.check(base64, StandInCa.CA_CERT_BASE64));
		assertEquals(0, shcaOcsp.check(cert, StandInCa.CA_CERT));
	}

	@Test
	public void noAiaNoAnswerOrAnErrorStatusGiveMinusOne() throws Exception {
		assertEquals(-1, shcaOcsp.check(StandInCa.CA_CERT, null));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertEquals(-1, shcaOcsp.check(new StandInCa(port).issue(KEY, "user", Map.of()), null));

		byte[] malformed = StandInCa.ocspAnswer(new byte[] { 1, 2, 3 });
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocsp", ex -> {
			ex.sendResponseHeaders(200, malformed.length);
			ex.getResponseBody().write(malformed);
			ex.close();
		});
		server.start();
		try {
			assertEquals(-1, shcaOcsp.check(new StandInCa(port).issue(KEY, "user", Map.of()), null));
		} finally {
			server.stop(0);
		}
	}
}
