/*
 * Handles certificate parsing and signing for two key kinds: RSA keys read from a Base64 PKCS#12
 * with its password, and SM2 keys held in a JShcaCciStd container. p7 packs a signature into a
 * PKCS#7 SignedData that carries the original data and the signer's certificate. verifyP7Signature
 * picks RSA or SM2 checking from the digest OID inside such a package. Envelopes use CMS key
 * transport to an RSA certificate with AES-128-CBC content encryption.
 */
package com.alderel;

import com.alderel.sm2utils.JSm2Utils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.ContentInfo;
import org.spongycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.SignedData;
import org.spongycastle.asn1.pkcs.SignerInfo;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

/**
 * 软件密码引擎: 证书解析, RSA(PKCS#12)与 SM2(密钥容器)的签名, 验签, 数字信封
 */
public class javasafeengine {

	/** DER 编码的证书, 解析失败时为 null */
	public X509Certificate getCertFromBuffer(byte[] der) {
		try {
			// JSm2Utils takes Base64, so the DER is re-encoded; its spongycastle provider also
			// parses certificates with SM2 keys.
			return JSm2Utils.getX509CertFromBuffer(Base64.toBase64String(der));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 证书项: 1 版本, 2 序列号(十六进制), 4/5/8 颁发者 C/O/CN, 11/12 有效期起止(yyyyMMddHHmmss, UTC),
	 * 13/14/16/17/18/19 主题 C/O/L/CN/ST/E; 证书中没有的项为 ""
	 */
	public String getCertDetail(int item, byte[] der) {
		try {
			// A parse failure gives a null cert, whose first use throws, so the method returns "".
			X509Certificate cert = getCertFromBuffer(der);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ASN1ObjectIdentifier oid;
			switch (item) {
			case 1:
				return String.valueOf(cert.getVersion());
			case 2:
				// toByteArray keeps a sign byte, so a serial of 0x80 comes out as "0080".
				return new String(Hex.encode(cert.getSerialNumber().toByteArray()));
			case 11:
				return format.format(cert.getNotBefore());
			case 12:
				return format.format(cert.getNotAfter());
			case 4: case 13:
				oid = BCStyle.C;
				break;
			case 5: case 14:
				oid = BCStyle.O;
				break;
			case 8: case 17:
				oid = BCStyle.CN;
				break;
			case 16:
				oid = BCStyle.L;
				break;
			case 18:
				oid = BCStyle.ST;
				break;
			case 19:
				oid = BCStyle.E;
				break;
			default:
				return "";
			}
			// Items below 13 read the issuer and the rest the subject, so item 5 gives the
			// issuer's O and item 14 the subject's O.
			RDN[] rdns = X500Name.getInstance((item < 13 ? cert.getIssuerX500Principal()
					: cert.getSubjectX500Principal()).getEncoded()).getRDNs(oid);
			// Only the first matching RDN is used; a value that is not an ASN.1 string throws and
			// gives "".
			return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
		} catch (Exception e) {
			return "";
		}
	}

	/** 扩展项的字符串值(扩展值为 DER 字符串), 没有该扩展时为 null */
	public String getCertExtInfo(String oid, X509Certificate x509) {
		try {
			// The returned value is still wrapped in an OCTET STRING, so its octets are parsed
			// again to reach the DER string.
			byte[] value = x509.getExtensionValue(oid);
			return value == null ? null : ((ASN1String) ASN1Primitive.fromByteArray(
					ASN1OctetString.getInstance(value).getOctets())).getString();
		} catch (Exception e) {
			return null;
		}
	}

	/** SHA256withRSA 签名, 密钥取自 Base64 编码的 PKCS#12 (alias, flag 不用) */
	public byte[] signMessage(byte[] data, String p12, String alias, int flag, String pwd) throws Exception {
		// loadP12 takes the first key entry it finds, whatever alias is passed.
		return rsaSign(loadP12(p12, pwd).getPrivateKey(), data);
	}

	/** 验证 signMessage 的签名 */
	public static boolean verifyMessage(byte[] data, byte[] sign, X509Certificate cert) throws GeneralSecurityException {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(cert.getPublicKey());
		s.update(data);
		return s.verify(sign);
	}

	/**
	 * PKCS#7 SignedData (RSA): msgs 为逗号分隔的 Base64 原文; 返回各签名包(Base64)以逗号连接的文本
	 */
	public static byte[] getP7Signature(String hashAlg, String msgs, String certSN, String p12, String alias,
			String flag, String pwd) throws Exception {
		KeyStore.PrivateKeyEntry entry = loadP12(p12, pwd);
		X509Certificate cert = (X509Certificate) entry.getCertificate();
		StringBuilder out = new StringBuilder();
		// Each message is decoded, signed and wrapped on its own. The output is comma-joined
		// Base64 text even for a single message, unlike getP7SMSignature.
		for (String msg : msgs.split(",")) {
			byte[] data = Base64.decode(msg);
			byte[] p7 = p7(data, cert, false, rsaSign(entry.getPrivateKey(), data));
			out.append(out.length() == 0 ? "" : ",").append(Base64.toBase64String(p7));
		}
		return out.toString().getBytes();
	}

	/**
	 * PKCS#7 SignedData (SM3withSM2), 用密钥容器当前打开(readSM2SignatureCert)的容器签名; msgs 为逗号分隔的
	 * Base64 原文; 一条原文时返回签名包(DER), 多条时返回各签名包(Base64)以逗号连接的文本
	 */
	public static byte[] getP7SMSignature(JShcaCciStd sdk, String msgs, String pin, String certSN, String flag)
			throws Exception {
		// sdk.current must already name a container opened by readSM2SignatureCert; sdk.sign uses
		// that same container.
		X509Certificate cert = JSm2Utils.getX509CertFromBuffer(sdk.readSM2SignatureCert(sdk.current));
		String[] items = msgs.split(",");
		StringBuilder out = new StringBuilder();
		byte[] p7 = null;
		for (String msg : items) {
			byte[] data = Base64.decode(msg);
			p7 = p7(data, cert, true, sdk.sign(pin, data));
			out.append(out.length() == 0 ? "" : ",").append(Base64.toBase64String(p7));
		}
		// msgs without a comma gives that message's DER package; "m1,m2" gives the bytes of
		// "p1,p2". An empty msgs splits into one empty item, so empty data is signed.
		return items.length == 1 ? p7 : out.toString().getBytes();
	}

	/** 用证书验证一个 PKCS#7 签名包 (RSA 或 SM2) 对原文 data 的签名 */
	public static boolean verifyP7Signature(byte[] p7, byte[] data, X509Certificate cert) throws Exception {
		// Only the first SignerInfo is checked, and it is checked against the data argument, not
		// the content carried in the package.
		SignerInfo si = SignerInfo.getInstance(SignedData.getInstance(ContentInfo.getInstance(p7).getContent())
				.getSignerInfos().getObjectAt(0));
		byte[] sig = si.getEncryptedDigest().getOctets();
		// The digest OID written by p7 selects the scheme: SM3 means SM2 with the certificate's
		// raw public key; anything else means SHA256withRSA.
		if (JSm2Utils.SM3.equals(si.getDigestAlgorithm().getAlgorithm().getId())) {
			return JSm2Utils.verify(JSm2Utils.getPublicKey(cert), data, sig);
		}
		return verifyMessage(data, sig, cert);
	}

	/** 为 RSA 证书做 PKCS#7 数字信封 (AES-128-CBC), Base64 */
	public static String envelopEncrypt(byte[] data, X509Certificate cert) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// The random content key is encrypted to this one certificate's public key.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		return Base64.toBase64String(gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
	}

	/** 用 PKCS#12 中的私钥打开 Base64 编码的 PKCS#7 数字信封, 返回原文 */
	public byte[] envelopDecrypt(String envelope, String p12, String pwd, String certSN) throws Exception {
		// Only the first recipient is tried.
		RecipientInformation ri = new CMSEnvelopedData(Base64.decode(envelope))
				.getRecipientInfos().getRecipients().iterator().next();
		return ri.getContent(new JceKeyTransEnvelopedRecipient(loadP12(p12, pwd).getPrivateKey()));
	}

	/** 摘要 (provider 不用: 由系统选择提供者) */
	public byte[] digest(byte[] data, String alg, String provider) {
		try {
			// An algorithm name no installed provider knows becomes an unchecked
			// IllegalArgumentException.
			return MessageDigest.getInstance(alg).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] rsaSign(PrivateKey key, byte[] data) throws GeneralSecurityException {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	private static KeyStore.PrivateKeyEntry loadP12(String p12, String pwd) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The one password opens both the store and the key entry below.
		ks.load(new ByteArrayInputStream(Base64.decode(p12)), pwd.toCharArray());
		// Aliases are tried in the store's order and the first key entry wins; a store without one
		// throws.
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pwd.toCharArray()));
			}
		}
		throw new KeyStoreException("no key in PKCS#12");
	}

	/** 不带签名属性的 SignedData, 原文在内 */
	private static byte[] p7(byte[] data, X509Certificate cert, boolean sm2, byte[] sig) throws Exception {
		// No signed attributes are included, so the signature must be over the raw data itself,
		// which is what rsaSign and JShcaCciStd.sign produce.
		AlgorithmIdentifier digAlg = sm2 ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(JSm2Utils.SM3))
				: new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		AlgorithmIdentifier sigAlg = sm2 ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(JSm2Utils.SM3_WITH_SM2))
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		Certificate c = Certificate.getInstance(cert.getEncoded());
		// The signer is named by the certificate's issuer and serial number, the form that version
		// 1 denotes.
		SignerInfo si = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(c.getIssuer(),
				cert.getSerialNumber()), digAlg, null, sigAlg, new DEROctetString(sig), null);
		// The certificate is embedded so a verifier can take it from the package, and the data is
		// carried inside as id-data content.
		SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digAlg), new ContentInfo(
				PKCSObjectIdentifiers.data, new DEROctetString(data)), new DERSet(c), null, new DERSet(si));
		return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
	}
}
