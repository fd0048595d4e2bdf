/*
 * Builds and signs a PKCS#10 request through the spongycastle base class. The only change is a
 * null provider name, so the algorithm named by signatureAlgorithm is looked up among the
 * providers installed in the system.
 */
package com.alderel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1Set;

/**
 * spongycastle 的 PKCS#10 请求, 签名用系统中的提供者
 */
public class PKCS10CertificationRequest extends org.spongycastle.jce.PKCS10CertificationRequest {

	public PKCS10CertificationRequest(String signatureAlgorithm, X500Principal subject, PublicKey key,
			ASN1Set attributes, PrivateKey signingKey) throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		super(signatureAlgorithm, subject, key, attributes, signingKey, null);
	}
}
