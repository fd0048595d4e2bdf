/*
 * Implements SM2 on the curve built from the constants below: key generation, SM3withSM2 signing
 * and verifying with the user ID fixed in Z_PREFIX, and public-key encryption with C1||C3||C2
 * output. sign and verify share hash to compute e, and encrypt and decrypt share kdfXor and c3.
 * genPrivateKey also supplies the random k for each signature and encryption. Public keys are
 * passed as 65-byte uncompressed points, which hash relies on.
 */
package com.alderel.sm2utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECAlgorithms;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

public class JSm2Utils {

	/** SM3 摘要、SM3withSM2 签名、SM2 曲线 sm2p256v1 的 OID */
	public static final String SM3 = "1.2.156.10197.1.401";
	public static final String SM3_WITH_SM2 = "1.2.156.10197.1.501";
	public static final String SM2_CURVE = "1.2.156.10197.1.301";

	/** 解析证书所用的 spongycastle 提供者(JDK 不能解析 SM2 曲线上的公钥) */
	public static final Provider PROVIDER = new BouncyCastleProvider();

	// GM/T 0003.5 推荐曲线参数
	private static final String P = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF";
	private static final String A = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";
	private static final String B = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";
	private static final String GX = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
	private static final String GY = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
	private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	private static final ECCurve CURVE = new ECCurve.Fp(new BigInteger(P, 16), new BigInteger(A, 16),
			new BigInteger(B, 16), N, BigInteger.ONE);
	private static final ECPoint G = CURVE.createPoint(new BigInteger(GX, 16), new BigInteger(GY, 16));
	// Z 值的前半部分: ENTL || 默认用户 ID "1234567812345678" || a || b || xG || yG
	private static final byte[] Z_PREFIX = Hex.decode("0080" + "31323334353637383132333435363738" + A + B + GX + GY);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 由Base64编码的DER证书得到X509证书
	 */
	public static X509Certificate getX509CertFromBuffer(String base64) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
	}

	/** 新的 SM2 私钥 d, 1 <= d <= n-2 */
	public static BigInteger genPrivateKey() {
		BigInteger d;
		do {
			d = new BigInteger(256, RANDOM);
		} while (d.signum() == 0 || d.compareTo(N.subtract(BigInteger.ONE)) >= 0);
		return d;
	}

	/** 私钥对应的公钥: 未压缩的点 04||x||y (65 字节) */
	public static byte[] getPublicKey(BigInteger d) {
		return G.multiply(d).getEncoded(false);
	}

	/** 证书中的 SM2 公钥 (04||x||y) */
	public static byte[] getPublicKey(X509Certificate cert) throws Exception {
		return Certificate.getInstance(cert.getEncoded()).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	/** SM3withSM2 签名, 签名值为 DER SEQUENCE{r,s} */
	public static byte[] sign(BigInteger d, byte[] msg) throws IOException {
		// e is built from the public key derived from d, matching what verify computes from the
		// certificate's key.
		BigInteger e = hash(getPublicKey(d), msg);
		while (true) {
			BigInteger k = genPrivateKey();
			// r = (e + x1) mod N, where x1 is the x coordinate of kG; a new k is drawn if r is 0
			// or r + k equals N.
			BigInteger r = e.add(G.multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(N);
			if (r.signum() == 0 || r.add(k).equals(N))
				continue;
			// s = (1 + d)^-1 * (k - r*d) mod N; a zero s also means a new k.
			BigInteger s = d.add(BigInteger.ONE).modInverse(N).multiply(k.subtract(r.multiply(d))).mod(N);
			if (s.signum() != 0)
				return new DERSequence(new ASN1Encodable[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded();
		}
	}

	/** 用公钥 (04||x||y) 验证 SM3withSM2 签名 */
	public static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
		// Input that is not a DER sequence of two integers throws rather than returning false.
		ASN1Sequence seq = ASN1Sequence.getInstance(sig);
		BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
		BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0)
			return false;
		// t = (r + s) mod N. The point sG + tP has the x coordinate x1 that sign used when s came
		// from the matching d, so (e + x1) mod N must equal r.
		BigInteger t = r.add(s).mod(N);
		if (t.signum() == 0)
			return false;
		ECPoint x = ECAlgorithms.sumOfTwoMultiplies(G, s, CURVE.decodePoint(pub), t).normalize();
		return r.equals(hash(pub, msg).add(x.getAffineXCoord().toBigInteger()).mod(N));
	}

	/** SM2 公钥加密 (GM/T 0003.4), 密文为 C1||C3||C2: C1 = kG (04||x||y), C3 = SM3(x2||M||y2), C2 = M xor KDF(x2||y2) */
	public static byte[] encrypt(byte[] pub, byte[] msg) {
		ECPoint p = CURVE.decodePoint(pub);
		while (true) {
			BigInteger k = genPrivateKey();
			ECPoint s = p.multiply(k).normalize();
			// kdfXor gives null when the key stream bytes it used are all zero, and the loop then
			// tries another k.
			byte[] c2 = kdfXor(s, msg);
			if (c2 != null)
				return Arrays.concatenate(G.multiply(k).getEncoded(false), c3(s, msg), c2);
		}
	}

	/** 用私钥 d 解密 C1||C3||C2 密文, C3 不符时抛出异常 */
	public static byte[] decrypt(BigInteger d, byte[] data) throws Exception {
		// 97 is C1's 65 bytes plus C3's 32; exactly 97 bytes decrypts to an empty message.
		if (data.length < 97)
			throw new Exception("密文长度错误");
		ECPoint s = CURVE.decodePoint(Arrays.copyOfRange(data, 0, 65)).multiply(d).normalize();
		byte[] msg = kdfXor(s, Arrays.copyOfRange(data, 97, data.length));
		// The check value is compared in constant time.
		if (msg == null || !Arrays.constantTimeAreEqual(c3(s, msg), Arrays.copyOfRange(data, 65, 97)))
			throw new Exception("密文校验失败");
		return msg;
	}

	/** in xor KDF(x2||y2, len), KDF 为 SM3(x2||y2||ct) 的串联, ct 从 1 起; KDF 全为 0 时为 null */
	private static byte[] kdfXor(ECPoint s, byte[] in) {
		// Each coordinate encodes to 32 bytes, so z is 64 bytes.
		byte[] z = Arrays.concatenate(s.getAffineXCoord().getEncoded(), s.getAffineYCoord().getEncoded());
		byte[] out = new byte[in.length];
		byte[] t = new byte[32];
		// The all-zero flag starts false for empty input, so an empty message gives an empty
		// array, never null.
		boolean zero = in.length > 0;
		SM3Digest sm3 = new SM3Digest();
		for (int i = 0; i < in.length; i++) {
			// A new 32-byte block starts every 32 bytes: for a 70-byte input, counter 1 covers
			// bytes 0-31, 2 covers 32-63 and 3 covers 64-69.
			if (i % 32 == 0) {
				int ct = i / 32 + 1;
				sm3.update(z, 0, z.length);
				// The counter is appended as 4 big-endian bytes; doFinal resets sm3, so each block
				// hashes z and its own counter.
				sm3.update(new byte[] { (byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct }, 0, 4);
				sm3.doFinal(t, 0);
			}
			// Only the key stream bytes actually used count toward the all-zero check.
			zero &= t[i % 32] == 0;
			out[i] = (byte) (in[i] ^ t[i % 32]);
		}
		return zero ? null : out;
	}

	/** C3 = SM3(x2 || M || y2) */
	private static byte[] c3(ECPoint s, byte[] msg) {
		byte[] x2 = s.getAffineXCoord().getEncoded();
		byte[] y2 = s.getAffineYCoord().getEncoded();
		byte[] out = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(x2, 0, x2.length);
		sm3.update(msg, 0, msg.length);
		sm3.update(y2, 0, y2.length);
		sm3.doFinal(out, 0);
		return out;
	}

	/** e = SM3(Z || M), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
	private static BigInteger hash(byte[] pub, byte[] msg) {
		SM3Digest sm3 = new SM3Digest();
		byte[] out = new byte[32];
		sm3.update(Z_PREFIX, 0, Z_PREFIX.length);
		// Offset 1 and length 64 skip the 04 prefix, so pub must be the 65-byte uncompressed form.
		sm3.update(pub, 1, 64);
		sm3.doFinal(out, 0);
		// doFinal has reset the digest, so the same instance now hashes Z || M.
		sm3.update(out, 0, 32);
		sm3.update(msg, 0, msg.length);
		sm3.doFinal(out, 0);
		// e is read as unsigned, so it is never negative.
		return new BigInteger(1, out);
	}
}
