/*
 * Checks a Base64 certificate against a Base64 chain. The first chain certificate whose key
 * verifies the signature decides the answer, based on the certificate's own validity dates; chain
 * entries that fail to verify are skipped. The two public methods share verify and differ in the
 * signature check and result codes.
 */
package com.alderel.umplus.util;

import com.alderel.sm2utils.JSm2Utils;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Base64;

/**
 * 用证书链 (PKCS#7 证书列表, Base64) 验证证书
 */
public class PKIUtil {

	/** RSA 证书: 1 有效, 0 过期, -1 其它 */
	public static int verifyCertificate(String cert, String chain) {
		int ret = verify(cert, chain, false);
		return ret == 0 ? 1 : ret == 1 ? 0 : -1;
	}

	/** SM2 证书: 0 有效, 1 过期, -1 其它 */
	public static int verifySM2Certificate(String cert, String chain) {
		return verify(cert, chain, true);
	}

	/** 由链中某证书签发且在有效期内为 0, 过期为 1, 其它为 -1 */
	private static int verify(String certB64, String chainB64, boolean sm2) {
		try {
			X509Certificate cert = JSm2Utils.getX509CertFromBuffer(certB64);
			for (Certificate c : CertificateFactory.getInstance("X.509", JSm2Utils.PROVIDER).generateCertificates(
					new ByteArrayInputStream(Base64.decode(chainB64)))) {
				try {
					if (sm2) {
						if (!JSm2Utils.verify(JSm2Utils.getPublicKey((X509Certificate) c), cert.getTBSCertificate(),
								cert.getSignature()))
							continue;
					} else {
						cert.verify(c.getPublicKey());
					}
				} catch (Exception e) {
					continue;
				}
				// A not-yet-valid certificate throws CertificateNotYetValidException, which this
				// catch misses, so the outer catch gives -1. An expired certificate gives 1 here
				// and 0 from verifyCertificate.
				try {
					cert.checkValidity();
					return 0;
				} catch (CertificateExpiredException e) {
					return 1;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}
}
