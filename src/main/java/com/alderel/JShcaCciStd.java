/*
 * Keeps SM2 key containers as properties files in one directory, each named by its container ID
 * plus ".sm2". A file holds the public key in plain form, the PIN-encrypted private key with its
 * salt and IV, and any certificates saved later. genSM2KeyPair creates a container, and every
 * later call names it by that ID. Calls that need the private key unlock it with the PIN through
 * cipher, which rebuilds the AES key from the stored salt. readSM2SignatureCert must run before
 * sign, because sign works on the container last recorded in current.
 */
package com.alderel;

import com.alderel.sm2utils.JSm2Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;

/**
 * SM2 密钥容器: 每个容器是目录中的一个文件, 私钥用由 PIN 派生的密钥(PBKDF2 + AES-GCM)加密保存,
 * 只有凭 PIN 才能使用. 返回码 0 为成功, -1 为 PIN 错误或容器不可用.
 */
public class JShcaCciStd {

	/**
	 * Result of genSM2KeyPair. retcode keeps its default 0 on success and becomes -1 on any
	 * failure, in which case pubkey stays null.
	 */
	public static class shcaCciStdGenKeyPairRes {
		public int retcode;
		/** 公钥 04||x||y, Base64 */
		public String pubkey;
		public String containerID;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private final File dir;
	/** 当前打开的容器 (readSM2SignatureCert) */
	String current;

	public JShcaCciStd(File dir) {
		this.dir = dir;
	}

	public shcaCciStdGenKeyPairRes genSM2KeyPair(String pin) {
		shcaCciStdGenKeyPairRes res = new shcaCciStdGenKeyPairRes();
		try {
			BigInteger d = JSm2Utils.genPrivateKey();
			Properties p = new Properties();
			p.setProperty("pub", Base64.toBase64String(JSm2Utils.getPublicKey(d)));
			lock(p, pin, d);
			// The random UUID is both the container ID and the file name, so each call creates a
			// new file.
			res.containerID = UUID.randomUUID().toString();
			store(res.containerID, p);
			res.pubkey = p.getProperty("pub");
		} catch (Exception e) {
			res.retcode = -1;
		}
		return res;
	}

	/** SM3withSM2 签名的 PKCS#10 (Base64), 失败时为 "" */
	public String getSM2PKCS10(String dn, byte[] pubKey, String pin, String containerID) {
		try {
			CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(dn), new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new ASN1ObjectIdentifier(
							JSm2Utils.SM2_CURVE)), pubKey), new DERSet());
			// The DER-encoded request info is signed with the container's private key, so a wrong
			// PIN fails here and the method returns "".
			byte[] sig = JSm2Utils.sign(unlock(load(containerID), pin), info.getEncoded(ASN1Encoding.DER));
			return Base64.toBase64String(new CertificationRequest(info, new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(JSm2Utils.SM3_WITH_SM2)), new DERBitString(sig)).getEncoded());
		} catch (Exception e) {
			return "";
		}
	}

	public int saveSM2SignatureCert(String containerID, String pin, String cert) {
		// Empty strings are written for the encryption certificate and key, replacing any stored
		// before.
		return saveSM2DoubleCert(containerID, pin, cert, "", "");
	}

	/** 保存签名证书与加密证书、加密私钥 (均为 Base64, 原样保存) */
	public int saveSM2DoubleCert(String containerID, String pin, String cert, String encCert, String encKey) {
		try {
			Properties p = load(containerID);
			// unlock only checks the PIN here: a wrong PIN fails the GCM tag check and throws
			// before anything is written.
			unlock(p, pin);
			p.setProperty("cert", cert);
			p.setProperty("enccert", encCert);
			p.setProperty("enckey", encKey);
			store(containerID, p);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 打开容器并读出签名证书 (Base64), 没有时为 null */
	public String readSM2SignatureCert(String containerID) {
		// current is set even when the file cannot be read, so a later sign fails on that ID.
		current = containerID;
		try {
			return load(containerID).getProperty("cert");
		} catch (IOException e) {
			return null;
		}
	}

	public int verifyUserPin(String containerID, String pin) {
		try {
			unlock(load(containerID), pin);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public int changePin(String containerID, String oldPin, String newPin) {
		try {
			Properties p = load(containerID);
			// The old PIN must unlock first. lock then draws a new salt and IV and overwrites
			// salt, iv and key, so the old PIN stops working once store writes the file.
			lock(p, newPin, unlock(p, oldPin));
			store(containerID, p);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 用当前容器的私钥做 SM3withSM2 签名 */
	byte[] sign(String pin, byte[] data) throws Exception {
		return JSm2Utils.sign(unlock(load(current), pin), data);
	}

	/** 用容器的私钥解密 SM2 密文 (C1C3C2); PIN 错误或容器不可用时抛出异常, 如 verifyUserPin 的 -1 */
	public byte[] decryptSM2(String containerID, String pin, byte[] data) throws Exception {
		BigInteger d;
		try {
			d = unlock(load(containerID), pin);
		} catch (Exception e) {
			throw new Exception("证书密码错误");
		}
		return JSm2Utils.decrypt(d, data);
	}

	/**
	 * Each call draws a fresh 16-byte salt and 12-byte IV. d is written as exactly 32 unsigned
	 * bytes, so with GCM's 16-byte tag the stored key is 48 bytes.
	 */
	private static void lock(Properties p, String pin, BigInteger d) throws Exception {
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		// salt and iv must be in p before cipher runs, because cipher reads both back from p.
		p.setProperty("salt", Base64.toBase64String(salt));
		p.setProperty("iv", Base64.toBase64String(iv));
		p.setProperty("key", Base64.toBase64String(cipher(Cipher.ENCRYPT_MODE, p, pin).doFinal(
				BigIntegers.asUnsignedByteArray(32, d))));
	}

	private static BigInteger unlock(Properties p, String pin) throws Exception {
		return new BigInteger(1, cipher(Cipher.DECRYPT_MODE, p, pin).doFinal(Base64.decode(p.getProperty("key"))));
	}

	private static Cipher cipher(int mode, Properties p, String pin) throws Exception {
		// PBKDF2 with SHA-256, 10000 rounds and the container's salt turns the PIN into a 256-bit
		// AES key, so the same PIN gives the same key only with the same stored salt.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
				pin.toCharArray(), Base64.decode(p.getProperty("salt")), 10000, 256)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.decode(p.getProperty("iv"))));
		return c;
	}

	private Properties load(String containerID) throws IOException {
		Properties p = new Properties();
		// A missing container surfaces as FileNotFoundException, an IOException, which callers
		// turn into -1, "" or null.
		try (InputStream in = new FileInputStream(new File(dir, containerID + ".sm2"))) {
			p.load(in);
		}
		return p;
	}

	private void store(String containerID, Properties p) throws IOException {
		// Overwrites the whole file, so callers load, change and store the full set of properties.
		try (OutputStream out = new FileOutputStream(new File(dir, containerID + ".sm2"))) {
			p.store(out, null);
		}
	}
}
