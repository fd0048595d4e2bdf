package com.alderel.sm2utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Base64;

public class JSm2Utils {

	/**
	 * 由Base64编码的DER证书得到X509证书
	 */
	public static X509Certificate getX509CertFromBuffer(String base64) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
	}
}
