/*
 * Exercises the signing, envelope, certificate-field and chain-check calls of javasafeengine,
 * JSm2Utils, JShcaCciStd and PKIUtil on certificates built during the test. One builder makes
 * every certificate, signed either with an RSA CA key pair or with an SM2 private key through a
 * buffering ContentSigner. The results are packaged as Base64 DER, PKCS#7 chains or a PKCS#12
 * store. The RSA test covers plain, PKCS#7 and batch signatures, envelopes and field extraction.
 * The SM2 test works through a key container: PIN checks, PKCS#10, the stored certificate, PKCS#7
 * and a PIN change.
 */
package com.alderel;

import static org.junit.Assert.*;

import com.alderel.sm2utils.JSm2Utils;
import com.alderel.umplus.util.PKIUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Base64;

public class CryptoTest {
	/**
	 * NOW is read once at class load, so every certificate in a run gets the same serial and its
	 * validity is reckoned from the same instant.
	 */
	private static final long DAY = 86400000L, NOW = System.currentTimeMillis();
	private static final String CA = "C=CN,O=Test CA,CN=Root", USER = "C=CN,ST=SH,L=Pudong,O=Org,CN=Zhang San,E=z@x.cn";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * Wraps a raw SM2 point as an EC public key on the named curve JSm2Utils.SM2_CURVE, the form
	 * the certificate builder takes.
	 */
	private static SubjectPublicKeyInfo sm2Spki(byte[] point) {
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
				new ASN1ObjectIdentifier(JSm2Utils.SM2_CURVE)), point);
	}

	/** signer: a KeyPair (SHA256withRSA) or a BigInteger SM2 private key (SM3withSM2) */
	private static X509Certificate cert(String subject, SubjectPublicKeyInfo spki, Object signer, long to)
			throws Exception {
		// The issuer is always the CA name, even for self-issued CA certificates. Validity spans
		// the two days ending at to, so NOW + DAY gives a certificate valid now and NOW - DAY one
		// that expired a day ago.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(CA), BigInteger.valueOf(NOW),
				new Date(to - 2 * DAY), new Date(to), new X500Name(subject), spki);
		b.addExtension(new ASN1ObjectIdentifier("1.2.156.10260.4.1.1"), false, new DERUTF8String("SF310101199001011234"));
		ContentSigner s = signer instanceof KeyPair
				? new JcaContentSignerBuilder("SHA256withRSA").build(((KeyPair) signer).getPrivate()) : new ContentSigner() {
			// The builder streams the to-be-signed bytes into this buffer, and getSignature
			// SM2-signs everything written to it, so each signer serves exactly one certificate.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new AlgorithmIdentifier(new ASN1ObjectIdentifier(JSm2Utils.SM3_WITH_SM2));
			}
			public OutputStream getOutputStream() {
				return out;
			}
			public byte[] getSignature() {
				try {
					return JSm2Utils.sign((BigInteger) signer, out.toByteArray());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// Parses the encoding again through JSm2Utils, so RSA and SM2 results both come back as
		// X509Certificate objects.
		return JSm2Utils.getX509CertFromBuffer(Base64.toBase64String(b.build(s).getEncoded()));
	}

	private static X509Certificate rsaCert(String subject, KeyPair key, KeyPair ca, long to) throws Exception {
		return cert(subject, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()), ca, to);
	}

	private static String b64(X509Certificate c) throws Exception {
		return Base64.toBase64String(c.getEncoded());
	}

	/**
	 * A one-element certification path encoded as PKCS#7, the chain form that PKIUtil's verify
	 * methods take.
	 */
	private static String chain(X509Certificate c) throws Exception {
		return Base64.toBase64String(CertificateFactory.getInstance("X.509", JSm2Utils.PROVIDER)
				.generateCertPath(Arrays.asList(c)).getEncoded("PKCS7"));
	}

	private static String p12(KeyPair key, X509Certificate c) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("", key.getPrivate(), "pwd".toCharArray(), new Certificate[] { c });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "pwd".toCharArray());
		return Base64.toBase64String(out.toByteArray());
	}

	@Test
	public void rsaSignaturesEnvelopeAndCertItems() throws Exception {
		KeyPair ca = rsa(), key = rsa();
		X509Certificate c = rsaCert(USER, key, ca, NOW + DAY);
		String p12 = p12(key, c);
		javasafeengine jse = new javasafeengine();
		byte[] msg = "hello".getBytes();
		byte[] sig = jse.signMessage(msg, p12, "", 0, "pwd");
		assertTrue(javasafeengine.verifyMessage(msg, sig, c));
		assertFalse(javasafeengine.verifyMessage("hellO".getBytes(), sig, c));

		// In the batch form, the input is Base64 messages, each followed by a comma. The output
		// holds one signature per message in the same order, comma-separated, so split drops the
		// trailing empty field and leaves 2.
		String[] p7 = new String(javasafeengine.getP7Signature("", Base64.toBase64String(msg) + ","
				+ Base64.toBase64String("b".getBytes()) + ",", "sn", p12, "", "", "pwd")).split(",");
		assertEquals(2, p7.length);
		assertTrue(javasafeengine.verifyP7Signature(Base64.decode(p7[0]), msg, c));
		assertTrue(javasafeengine.verifyP7Signature(Base64.decode(p7[1]), "b".getBytes(), c));
		assertFalse(javasafeengine.verifyP7Signature(Base64.decode(p7[1]), msg, c));

		String env = javasafeengine.envelopEncrypt(msg, c);
		assertArrayEquals(msg, jse.envelopDecrypt(env, p12, "pwd", ""));
		try {
			jse.envelopDecrypt(env, p12, "bad", "");
			fail();
		} catch (Exception expected) {
		}

		byte[] der = c.getEncoded();
		// Item numbers map to fields of the DNs above: 1 gives version 3; 4, 5 and 8 give the
		// issuer C, O and CN; 13 to 19 give subject parts, with 17 the CN and 19 the E value. Item
		// 3 is empty for this certificate.
		String[] want = { "3", "CN", "Test CA", "Root", "CN", "Org", "Pudong", "Zhang San", "SH", "z@x.cn", "" };
		int[] items = { 1, 4, 5, 8, 13, 14, 16, 17, 18, 19, 3 };
		for (int i = 0; i < items.length; i++)
			assertEquals(want[i], jse.getCertDetail(items[i], der));
		// Item 2 is the serial as hex text; 11 and 12 are the validity bounds as UTC
		// yyyyMMddHHmmss, which compare equal to the Dates because X.509 times hold whole seconds.
		assertEquals(c.getSerialNumber(), new BigInteger(jse.getCertDetail(2, der), 16));
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(c.getNotBefore(), utc.parse(jse.getCertDetail(11, der)));
		assertEquals(c.getNotAfter(), utc.parse(jse.getCertDetail(12, der)));
		// A subject with no CN yields an empty string, not null; an absent extension, below,
		// yields null.
		assertEquals("", jse.getCertDetail(17, rsaCert("O=NoName", key, ca, NOW + DAY).getEncoded()));
		assertEquals("SF310101199001011234", jse.getCertExtInfo("1.2.156.10260.4.1.1", c));
		assertNull(jse.getCertExtInfo("1.2.156.112570.12.102", c));

		KeyPair other = rsa();
		// verifyCertificate returns 1 when the chain signed the certificate, 0 when the
		// certificate has expired, and -1 when the chain keeps the CA name but uses another key.
		assertEquals(1, PKIUtil.verifyCertificate(b64(c), chain(rsaCert(CA, ca, ca, NOW + DAY))));
		assertEquals(0, PKIUtil.verifyCertificate(b64(rsaCert(USER, key, ca, NOW - DAY)), chain(rsaCert(CA, ca, ca, NOW + DAY))));
		assertEquals(-1, PKIUtil.verifyCertificate(b64(c), chain(rsaCert(CA, other, other, NOW + DAY))));
	}

	@Test
	public void sm2ContainerPinP10AndP7() throws Exception {
		JShcaCciStd sdk = new JShcaCciStd(tmp.getRoot());
		JShcaCciStd.shcaCciStdGenKeyPairRes res = sdk.genSM2KeyPair("11111111");
		assertEquals(0, res.retcode);
		byte[] pub = Base64.decode(res.pubkey);
		String id = res.containerID;
		assertEquals("", sdk.getSM2PKCS10("CN=Zhang San", pub, "bad", id));
		CertificationRequest p10 = CertificationRequest.getInstance(Base64.decode(sdk.getSM2PKCS10("CN=Zhang San", pub, "11111111", id)));
		byte[] info = p10.getCertificationRequestInfo().getEncoded();
		byte[] p10Sig = p10.getSignature().getBytes();
		// The PKCS#10 signature covers the DER of CertificationRequestInfo, so flipping its last
		// bit must break verification.
		assertTrue(JSm2Utils.verify(pub, info, p10Sig));
		info[info.length - 1] ^= 1;
		assertFalse(JSm2Utils.verify(pub, info, p10Sig));

		BigInteger caKey = JSm2Utils.genPrivateKey();
		X509Certificate c = cert(USER, sm2Spki(pub), caKey, NOW + DAY);
		// Saving needs the container PIN: -1 for a wrong one, 0 on success, after which the stored
		// Base64 reads back unchanged.
		assertEquals(-1, sdk.saveSM2SignatureCert(id, "bad", b64(c)));
		assertEquals(0, sdk.saveSM2SignatureCert(id, "11111111", b64(c)));
		assertEquals(b64(c), sdk.readSM2SignatureCert(id));
		assertEquals("Zhang San", new javasafeengine().getCertDetail(17, c.getEncoded()));

		assertEquals(0, sdk.verifyUserPin(id, "11111111"));
		assertEquals(-1, sdk.verifyUserPin(id, "22222222"));
		byte[] msg = "hello".getBytes();
		// Signs with the key held in the SDK's container under the given PIN; a wrong PIN throws
		// instead of returning.
		byte[] p7 = javasafeengine.getP7SMSignature(sdk, Base64.toBase64String(msg), "11111111", "", "");
		assertTrue(javasafeengine.verifyP7Signature(p7, msg, c));
		assertFalse(javasafeengine.verifyP7Signature(p7, "hellO".getBytes(), c));
		try {
			javasafeengine.getP7SMSignature(sdk, Base64.toBase64String(msg), "bad", "", "");
			fail();
		} catch (Exception expected) {
		}

		// changePin needs the old PIN; afterwards only the new one verifies.
		assertEquals(-1, sdk.changePin(id, "bad", "22222222"));
		assertEquals(0, sdk.changePin(id, "11111111", "22222222"));
		assertEquals(-1, sdk.verifyUserPin(id, "11111111"));
		assertEquals(0, sdk.verifyUserPin(id, "22222222"));

		byte[] caPub = JSm2Utils.getPublicKey(caKey);
		String caChain = chain(cert(CA, sm2Spki(caPub), caKey, NOW + DAY));
		// verifySM2Certificate uses other codes than the RSA check: 0 for valid, 1 for expired, -1
		// when another SM2 key signed the chain.
		assertEquals(0, PKIUtil.verifySM2Certificate(b64(c), caChain));
		assertEquals(1, PKIUtil.verifySM2Certificate(b64(cert(USER, sm2Spki(pub), caKey, NOW - DAY)), caChain));
		BigInteger other = JSm2Utils.genPrivateKey();
		assertEquals(-1, PKIUtil.verifySM2Certificate(b64(c), chain(cert(CA, sm2Spki(JSm2Utils.getPublicKey(other)), other, NOW + DAY))));
	}
}
