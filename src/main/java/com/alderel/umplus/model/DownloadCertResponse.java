/*
 * Bean for a certificate download reply: result code and message, the user and encryption
 * certificates, the encryption key, the chain and the encryption algorithm. The result, message
 * and algorithm have setters only, so a JSON bean mapping can fill them but callers cannot read
 * them back through this class.
 */
package com.alderel.umplus.model;

public class DownloadCertResponse {

	private String strReturn;
	private String result;
	private String userCert;
	private String encCert;
	private String encKey;
	private String certChain;
	private String encAlgorithm;

	public void setReturn(String strReturn) {
		this.strReturn = strReturn;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getUserCert() {
		return userCert;
	}

	public void setUserCert(String userCert) {
		this.userCert = userCert;
	}

	public String getEncCert() {
		return encCert;
	}

	public void setEncCert(String encCert) {
		this.encCert = encCert;
	}

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getCertChain() {
		return certChain;
	}

	public void setCertChain(String certChain) {
		this.certChain = certChain;
	}

	public void setEncAlgorithm(String encAlgorithm) {
		this.encAlgorithm = encAlgorithm;
	}
}
