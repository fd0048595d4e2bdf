/*
 * Tests shcaOcsp.check, which asks the OCSP address named in a certificate's authority information
 * access; the cases expect 0 for a good answer and -1 otherwise. Certificates come from StandInCa,
 * whose port argument sets the address they name. Answers come from StandInServer or from a local
 * HttpServer built in the test. The cases cover Base64 and X509Certificate overloads with or
 * without an issuer, RSA and SM2 issuers, no AIA, no listener, a malformed answer, and which
 * issuer the request's CertID names.
 */
package com.alderel;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.ocsp.OCSPRequest;
import org.spongycastle.asn1.ocsp.Request;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import standin.StandInCa;
import standin.StandInServer;

public class shcaOcspTest {

	/**
	 * One RSA public key, made once, is the subject key of every issued certificate; if generation
	 * fails, the class fails to load.
	 */
	private static final PublicKey KEY;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static {
		try {
			KEY = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A stand-in server of this classloader on a free port: its responder knows the serials this StandInCa issues. */
	private static int startStandInServer() throws IOException {
		int port;
		// Binding port 0 gets a free port; the socket is closed before the server is started on
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer.main(new String[] { String.valueOf(port) });
		return port;
	}

	@Test
	public void checkAsksTheOcspUrlOfTheCertificate() throws Exception {
		int port = startStandInServer();
		X509Certificate cert = new StandInCa(port).issue(KEY, "user", Map.of());
		String base64 = Base64.getEncoder().encodeToString(cert.getEncoded());
		// Without an issuer argument, check must find the issuer itself; all three overloads must
		// report the certificate as good.
		assertEquals(0, shcaOcsp.check(base64));
		assertEquals(0, shcaOcsp.check(base64, StandInCa.CA_CERT_BASE64));
		assertEquals(0, shcaOcsp.check(cert, StandInCa.CA_CERT));
	}

	@Test
	public void anSm2CertificatePassesOnlyWithItsSm2Issuer() throws Exception {
		int port = startStandInServer();
		JShcaCciStd sdk = new JShcaCciStd(tmp.getRoot());
		JShcaCciStd.shcaCciStdGenKeyPairRes key = sdk.genSM2KeyPair("11111111");
		String p10 = sdk.getSM2PKCS10("CN=Li Si", Base64.getDecoder().decode(key.pubkey), "11111111", key.containerID);
		X509Certificate cert = new StandInCa(port).issueFromPkcs10(Base64.getDecoder().decode(p10), true, "Li Si", Map.of());
		assertEquals(0, shcaOcsp.check(cert, StandInCa.SM2_CA_CERT));
		assertEquals(0, shcaOcsp.check(Base64.getEncoder().encodeToString(cert.getEncoded())));
		assertEquals(-1, shcaOcsp.check(cert, StandInCa.CA_CERT));
	}

	@Test
	public void noAiaNoAnswerOrAnErrorStatusGiveMinusOne() throws Exception {
		// CA_CERT names no OCSP address, so there is nothing to ask.
		assertEquals(-1, shcaOcsp.check(StandInCa.CA_CERT, null));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Nothing listens on the freed port, so the request cannot connect; the same port is
		// reused for the server below.
		assertEquals(-1, shcaOcsp.check(new StandInCa(port).issue(KEY, "user", Map.of()), null));

		// The answer StandInCa builds for three bytes that are not an OCSP request, served
		// unchanged from /ocsp.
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

	@Test
	public void theOcspEntryIsAskedForTheIssuerAndOnlyItsGoodAnswerPasses() throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				byte[] request = ex.getRequestBody().readAllBytes();
				// Takes the CertID of the first request entry and records the path together with
				// whether its issuer hashes match CA_CERT.
				CertID id = Request.getInstance(OCSPRequest.getInstance(request).getTbsRequest().getRequestList().getObjectAt(0)).getReqCert();
				asked.add(ex.getRequestURI().getPath() + " " + new CertificateID(id).matchesIssuer(
						new X509CertificateHolder(StandInCa.CA_CERT.getEncoded()), new JcaDigestCalculatorProviderBuilder().build()));
				byte[] answer = StandInCa.ocspAnswer(request);
				ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
				ex.getResponseBody().write(answer);
				ex.close();
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			X509Certificate issued = new StandInCa(server.getAddress().getPort()).issue(KEY, "user", Map.of());
			assertEquals(0, shcaOcsp.check(issued, StandInCa.CA_CERT));
			// The CertID is built from the issuer passed in, so with the SM2 CA the request is
			// still sent but names another issuer, recorded as /ocsp false.
			assertEquals(-1, shcaOcsp.check(issued, StandInCa.SM2_CA_CERT));

			// not issued by the CA (its answer: unknown); the AIA names the CA issuers before the OCSP address
			KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			X500Name ca = X500Name.getInstance(StandInCa.CA_CERT.getSubjectX500Principal().getEncoded());
			// Serial TEN under the CA's name, but self-signed with an unrelated key and valid for
			// a single instant.
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.TEN, new Date(), new Date(), ca, pair.getPublic());
			b.addExtension(Extension.authorityInfoAccess, false, new DERSequence(new ASN1Encodable[] {
					new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ca")),
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")) }));
			X509Certificate unknown = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
			assertEquals(-1, shcaOcsp.check(unknown, StandInCa.CA_CERT));
			// Exactly three requests, all to /ocsp; the caIssuers URL listed first is never
			// fetched.
			assertEquals(List.of("/ocsp true", "/ocsp false", "/ocsp true"), asked);
		} finally {
			server.stop(0);
		}
	}
}
