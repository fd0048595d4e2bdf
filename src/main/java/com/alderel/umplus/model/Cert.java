/*
 * Bean for one certificate record and its key material: serial numbers, type, signing and
 * encryption certificates and keystores, the chain, validity times and two progress flags. status
 * tracks how far issuance has gone, and uploadstatus tracks whether success has been reported,
 * each through the constants above. The setters accept any int, so those values are a convention
 * and are not enforced.
 */
package com.alderel.umplus.model;

public class Cert {

	/** status: PKCS#10 sent, certificate not yet downloaded */
	public static final int STATUS_UPLOAD_PKCS10 = 1;
	/** status: certificate downloaded and stored */
	public static final int STATUS_DOWNLOAD_CERT = 2;
	/** uploadstatus: success not yet reported to the service */
	public static final int STATUS_UNUPLOAD_CERT = 0;
	/** uploadstatus: success reported to the service */
	public static final int STATUS_UPLOAD_CERT = 1;

	private int id;
	private String certsn;
	private String envsn;
	private String certtype;
	/**
	 * Starts at 0, which is neither status constant, until a setter stores STATUS_UPLOAD_PKCS10 or
	 * STATUS_DOWNLOAD_CERT.
	 */
	private int status;
	/**
	 * Starts at 0, equal to STATUS_UNUPLOAD_CERT, so a fresh Cert reads as not yet reported.
	 * STATUS_UPLOAD_CERT shares the value 1 with STATUS_UPLOAD_PKCS10, so compare this field only
	 * with the uploadstatus constants.
	 */
	private int uploadstatus;
	/**
	 * algtype and signalg are int codes whose values this class does not interpret.
	 */
	private int algtype;
	private int signalg;
	private String privatekey;
	private String containerid;
	private String certificate;
	private String certchain;
	/**
	 * Validity times are kept as text; nothing here parses or compares them.
	 */
	private String notbeforetime;
	private String validtime;
	private String keystore;
	private String enccertificate;
	private String enckeystore;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCertsn() {
		return certsn;
	}

	public void setCertsn(String certsn) {
		this.certsn = certsn;
	}

	public String getEnvsn() {
		return envsn;
	}

	public void setEnvsn(String envsn) {
		this.envsn = envsn;
	}

	public String getCerttype() {
		return certtype;
	}

	public void setCerttype(String certtype) {
		this.certtype = certtype;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUploadstatus() {
		return uploadstatus;
	}

	public void setUploadstatus(int uploadstatus) {
		this.uploadstatus = uploadstatus;
	}

	public int getAlgtype() {
		return algtype;
	}

	public void setAlgtype(int algtype) {
		this.algtype = algtype;
	}

	public int getSignalg() {
		return signalg;
	}

	public void setSignalg(int signalg) {
		this.signalg = signalg;
	}

	public String getPrivatekey() {
		return privatekey;
	}

	public void setPrivatekey(String privatekey) {
		this.privatekey = privatekey;
	}

	public String getContainerid() {
		return containerid;
	}

	public void setContainerid(String containerid) {
		this.containerid = containerid;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getCertchain() {
		return certchain;
	}

	public void setCertchain(String certchain) {
		this.certchain = certchain;
	}

	public String getNotbeforetime() {
		return notbeforetime;
	}

	public void setNotbeforetime(String notbeforetime) {
		this.notbeforetime = notbeforetime;
	}

	public String getValidtime() {
		return validtime;
	}

	public void setValidtime(String validtime) {
		this.validtime = validtime;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getEnccertificate() {
		return enccertificate;
	}

	public void setEnccertificate(String enccertificate) {
		this.enccertificate = enccertificate;
	}

	public String getEnckeystore() {
		return enckeystore;
	}

	public void setEnckeystore(String enckeystore) {
		this.enckeystore = enckeystore;
	}
}
