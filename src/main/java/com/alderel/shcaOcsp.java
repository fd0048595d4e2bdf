/*
 * Checks a certificate's revocation status over OCSP, returning 0 for a verified good status and
 * -1 otherwise. check reads the responder URL from the certificate's authority information access
 * extension and builds a DER request for the certificate's serial number. It posts the request
 * over HTTP and hands the decoded response to verifyResponse, which checks the responder signature
 * against the issuer and looks for status good. Network and verification failures are printed and
 * end as -1. Errors while reading the URL, building the request or decoding the response reach the
 * caller. All members are static, and the constructor is private.
 */
package com.alderel;

import com.alderel.sm2utils.JSm2Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.ocsp.OCSPResponse;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public final class shcaOcsp {
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 6000;

	/**
	 * ocspRequest 发送
	 * 
	 * @param ocspUrl
	 *            ocspURL
	 * @param ocspRequest
	 *            ocspRequest byte 数组
	 * @return byte[] ocspResponse
	 */
	private static byte[] ocsp_send_receive(String ocspUrl, byte[] ocspRequest) {
		// Returns null when the status code is not 200, and also on any exception, which is only
		// printed. check treats null as failure.
		HttpURLConnection httpURLConnection;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		byte[] ocspResponse = null;
		try {
			// 新建一个URL对象
			System.out.println("url=" + ocspUrl);
			// A malformed URL string throws here, and the catch below turns that into a null
			// result.
			URL url = URI.create(ocspUrl).toURL();
			// 打开一个HttpURLConnection连接
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// 设置连接超时时间
			httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
			// 设置从Ocsp服务器获取信息超时时间
			httpURLConnection.setReadTimeout(CONNECT_TIMEOUT);
			// Ocsp服务器的请求是Post请求
			httpURLConnection.setDoOutput(true);
			// 从Ocsp服务器读取响应
			httpURLConnection.setDoInput(true);
			// 设置请求方式
			httpURLConnection.setRequestMethod("POST");
			// 设置内容类型
			httpURLConnection.setRequestProperty("Content-type", "application/ocsp-request");
			// 设置ocspRequest 的长度
			httpURLConnection.setRequestProperty("Content-length", String.valueOf(ocspRequest.length));

			// 获取连接的输出流
			outputStream = httpURLConnection.getOutputStream();
			outputStream.write(ocspRequest);
			outputStream.flush();

			System.out.println("ocsp request has been send.");

			// 处理服务器响应
			if (httpURLConnection.getResponseCode() == 200) {
				System.out.println("ocsp receive start.");
				// 链接成功，获取输入流
				inputStream = httpURLConnection.getInputStream();
				int totalRead = 0;
				int expectedLength = httpURLConnection.getContentLength();
				if (expectedLength < 0)
					// 没有 Content-Length（如分块传输）时读到流结束
					expectedLength = Integer.MAX_VALUE;
				// The buffer starts at the announced length if that is at most 2048, otherwise at
				// 2048, and doubles when full. Example: Content-Length 5000 fills 2048, grows to
				// 4096, fills it, grows to 8192 and stops at 5000. copyOf then trims the result. A
				// length of 0 yields an empty array.
				byte[] respBuf = new byte[(expectedLength <= 2048) ? expectedLength : 2048];
				while (totalRead < expectedLength) {
					// read can return fewer bytes than asked, so reading resumes at totalRead
					// until the expected length or end of stream.
					int r = inputStream.read(respBuf, totalRead, respBuf.length - totalRead);
					if (r < 0)
						// 读取结束
						break;
					totalRead += r;
					if (totalRead >= respBuf.length && totalRead < expectedLength)
						respBuf = Arrays.copyOf(respBuf, totalRead * 2);
				}
				ocspResponse = Arrays.copyOf(respBuf, totalRead);
				inputStream.close();
				outputStream.close();
			} else {
				System.out.println("HttpURLConnection error.");
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {
			// Closes whatever was opened, including after an exception.
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return ocspResponse;
	}

	/**
	 * 获取 ocspUrl
	 * 
	 * @param cert
	 *            需要验证 ocsp 的证书
	 * @return string ocspUrl
	 * @throws Exception
	 */
	private static String getOcspUrl(X509Certificate cert) throws Exception {
		// Returns null if the extension is missing or has no OCSP entry. An unexpected structure
		// makes the casts throw, and that exception reaches check.
		String ocspUrl = null;
		// getExtensionValue returns the extension wrapped in an OCTET STRING, so the value is
		// parsed twice: once to unwrap it, then as the access description sequence.
		byte[] extensionValue = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
		if (extensionValue != null) {
			ASN1Primitive authorityInformationAccess = ASN1Primitive
					.fromByteArray(((DEROctetString) ASN1Primitive.fromByteArray(extensionValue)).getOctets());
			ASN1Sequence accessDescriptions = (ASN1Sequence) authorityInformationAccess;
			// The loop stops at the first OCSP entry.
			for (int i = 0; i < accessDescriptions.size() && ocspUrl == null; i++) {
				ASN1Sequence accessDescription = (ASN1Sequence) ASN1Sequence
						.fromByteArray(accessDescriptions.getObjectAt(i).toASN1Primitive().getEncoded());
				// 只取 accessMethod 为 id-ad-ocsp 的条目
				if (accessDescription.size() > 1 && "1.3.6.1.5.5.7.48.1".equals(accessDescription.getObjectAt(0).toString())) {
					byte[] accessLocation = accessDescription.getObjectAt(1).toASN1Primitive().getEncoded();
					// 将 accessLocation 的标签改为 OCTET STRING，以便读取其中的 URL
					accessLocation[0] = 4;
					// Only the tag byte is changed, so length and content are read as they are.
					// new String uses the platform default charset.
					byte[] urlBytes = ((ASN1OctetString) ASN1Primitive.fromByteArray(accessLocation)).getOctets();
					if (urlBytes != null) {
						ocspUrl = new String(urlBytes);
						System.out.println("ocspUrl=" + ocspUrl);
					}
				}
			}
		} else {
			System.out.println("getExtensionValue is null.");
		}
		return ocspUrl;
	}

	/**
	 * @param x509CertificateBase64
	 *            需要验证的证书
	 * @return 验证结果
	 */
	public static int check(String x509CertificateBase64) throws Exception {
		// With no issuer, the request carries the placeholder key hash, and verifyResponse has to
		// find the issuer among the response's certificates.
		X509Certificate x509CertificateToCheck = JSm2Utils.getX509CertFromBuffer(x509CertificateBase64);

		return check(x509CertificateToCheck, null);
	}

	/**
	 * @param x509CertificateBase64
	 *            需要验证的证书
	 * @param x509CertificateIssuerBase64
	 *            签发者证书
	 * @return 验证结果
	 */
	public static int check(String x509CertificateBase64, String x509CertificateIssuerBase64) throws Exception {
		X509Certificate x509CertificateToCheck = JSm2Utils.getX509CertFromBuffer(x509CertificateBase64);
		X509Certificate x509CertificateIssuer = JSm2Utils.getX509CertFromBuffer(x509CertificateIssuerBase64);

		return check(x509CertificateToCheck, x509CertificateIssuer);
	}

	/**
	 * @param x509CertificateToCheck
	 *            需要验证证书
	 * @param x509CertificateIssuer
	 *            签发者证书
	 * @return 验证结果：0：成功；-1：失败或出错
	 */
	public static int check(X509Certificate x509CertificateToCheck, X509Certificate x509CertificateIssuer)
			throws Exception {

		int result = -1;
		// 获取ocsp接口URL
		String ocspUrl = getOcspUrl(x509CertificateToCheck);
		if (ocspUrl != null) {
			byte[] ocspRequest = genOcspRequest(x509CertificateToCheck, x509CertificateIssuer);
			if (ocspRequest != null) {
				byte[] ocspResponse = ocsp_send_receive(ocspUrl, ocspRequest);
				if (ocspResponse != null) {
					// 解码response
					OCSPResponse ocspResp = OCSPResponse.getInstance(ocspResponse);
					// 0 is the successful response status. Any other status gives -1 without any
					// signature check.
					BigInteger status = ocspResp.getResponseStatus().getValue();
					if (status.longValue() == 0L && verifyResponse(ocspResp, x509CertificateToCheck, x509CertificateIssuer)) {
						System.out.println("verify ocsp ok.");
						result = 0;
					} else {
						System.out.println("verify ocsp ng.");
					}
				} else {
					System.out.println("ocsp_send_receive is null.");
				}
			} else {
				System.out.println("genOcspRequest is null.");
			}
		} else {
			System.out.println("getOcspUrl is null.");
		}
		return result;
	}

	private shcaOcsp() {
	}

	/**
	 * 响应须由签发者签名（未给出签发者时，取响应所带证书中签发了该证书的那张），且其中该证书的状态为 good
	 */
	private static boolean verifyResponse(OCSPResponse ocspResp, X509Certificate cert, X509Certificate issuer) {
		// Every exception, including a failed cert.verify for a certificate not signed with
		// SM3withSM2, is caught below and yields false.
		try {
			BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(ocspResp).getResponseObject();
			// Candidates are matched by subject name against the certificate's issuer name. The
			// first one whose key verifies the certificate becomes issuer, so later ones are
			// skipped. When an issuer is passed in, this loop checks nothing.
			for (X509CertificateHolder holder : basic.getCerts()) {
				X509Certificate c = new JcaX509CertificateConverter().setProvider(JSm2Utils.PROVIDER).getCertificate(holder);
				if (issuer == null && c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					if (!JSm2Utils.SM3_WITH_SM2.equals(cert.getSigAlgOID()))
						cert.verify(c.getPublicKey());
					else if (!JSm2Utils.verify(JSm2Utils.getPublicKey(c), cert.getTBSCertificate(), cert.getSignature()))
						return false;
					issuer = c;
				}
			}
			// With no issuer given or found, the response signature cannot be checked.
			if (issuer == null)
				return false;
			// SM3withSM2 签名由 JSm2Utils 验证，其他算法由 spongycastle 验证
			if (JSm2Utils.SM3_WITH_SM2.equals(basic.getSignatureAlgOID().getId())
					? !JSm2Utils.verify(JSm2Utils.getPublicKey(issuer), basic.getTBSResponseData(), basic.getSignature())
					: !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(new X509CertificateHolder(issuer.getEncoded()))))
				return false;
			// Entries are matched by serial number alone. The first match decides, and if there is
			// no match the result is false.
			for (SingleResp singleResp : basic.getResponses()) {
				if (singleResp.getCertID().getSerialNumber().equals(cert.getSerialNumber()))
					return singleResp.getCertStatus() == CertificateStatus.GOOD;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return false;
	}

	/**
	 * 生成 ocspRequest
	 * 
	 * @param x509CertificateToCheck
	 *            需要验证的证书
	 * @param x509CertificateIssuer
	 *            签发者证书
	 * @return ocspRequest byte 数组
	 */
	private static byte[] genOcspRequest(X509Certificate x509CertificateToCheck, X509Certificate x509CertificateIssuer)
			throws Exception {
		byte[] nameHash = new byte[20];
		for (int i = 0; i < nameHash.length; i++) {
			nameHash[i] = (byte) i;
		}
		// CertID: 签发者名称与公钥的 SHA-1；未给出签发者时公钥摘要无从得知，仍用上面的占位字节
		byte[] keyHash = nameHash;
		// digest resets the instance after each call, so one MessageDigest serves both hashes.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// The name hash uses the issuer name taken from the checked certificate, so it works
		// without the issuer certificate.
		nameHash = sha1.digest(x509CertificateToCheck.getIssuerX500Principal().getEncoded());
		// Only the public key bits inside the issuer's SubjectPublicKeyInfo are hashed, not its
		// algorithm identifier.
		if (x509CertificateIssuer != null)
			keyHash = sha1.digest(new X509CertificateHolder(x509CertificateIssuer.getEncoded()).getSubjectPublicKeyInfo()
					.getPublicKeyData().getBytes());
		// SHA-1 identifier with NULL parameters, matching the digest used above.
		DERSequence hashAlgorithm = new DERSequence(
				new ASN1Encodable[] { new DERObjectIdentifier("1.3.14.3.2.26"), new DERNull() });

		DERInteger serialNumber = new DERInteger(x509CertificateToCheck.getSerialNumber());

		DERSequence certId = new DERSequence(
				new ASN1Encodable[] { new AlgorithmIdentifier(hashAlgorithm), new DEROctetString(nameHash),
						new DEROctetString(keyHash), serialNumber });
		// Request, request list, tbsRequest and the outer sequence wrap the single CertID in turn,
		// so one certificate is queried, and the request carries no signature.
		DERSequence request = new DERSequence(certId);
		DERSequence requestList = new DERSequence(request);
		// Fixed DER bytes, parsed and placed before the request list as the first tbsRequest
		// element.
		ASN1Primitive derOne = ASN1Primitive.fromByteArray(new byte[] { -96, 3, 2, 1, 2 });
		DERSequence tbsRequest = new DERSequence(new ASN1Encodable[] { derOne, requestList });
		DERSequence ocspRequest = new DERSequence(tbsRequest);
		return ocspRequest.getEncoded("UTF-8");
	}

}
