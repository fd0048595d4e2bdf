/*
 * Carries out the SDK's operations for one screen: it calls the certificate service through call
 * and post, keeps the licence and login token in SharedPreferences, and stores certs per login
 * account through CertDao. Cert issuance runs on a worker thread: genPkcs10 makes an RSA key pair
 * in memory or an SM2 container in the ShcaCciStd SDK, download fetches the cert and inserts a
 * row, and saveCert, after askPassword on the main thread when no password was given, locks the
 * key under the user's password. Each issuance ends in answer or fail, which wake the caller
 * waiting on UniTrust.sLock and finish the activity.
 */
package com.alderel.umplus.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alderel.JShcaCciStd.shcaCciStdGenKeyPairRes;
import com.alderel.PKCS10CertificationRequest;
import com.alderel.javasafeengine;
import com.alderel.sm2utils.JSm2Utils;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.AppLicenceDao;
import com.alderel.umplus.dao.CertDao;
import com.alderel.umplus.dao.LogDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.dao.Result;
import com.alderel.umplus.dao.UniTrust;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.AppLicence;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.OperationLog;
import com.alderel.umplus.model.ShcaCciStd;
import com.alderel.umplus.util.CommonConst;
import com.alderel.umplus.util.PKIUtil;
import com.alderel.umplus.util.WebClientUtil;
import com.dalvavex.szt.activity.AuthMainActivity;
import com.intsig.idcardscancaller.CardScanActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sf.json.JSONObject;

import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

/**
 * The SDK's functions behind dao.MainActivity: app licence, sign-in through the app's server (TPA),
 * certificate apply / download / password / delete, certificate queries and checks, envelopes and
 * the face flows. Replies of the certificate service are {"returnCode","returnMsg","result"}.
 */
public class UniTrustFunc {

	/** The app licence the licence server gave in this process ("" until then). */
	public static String m_Licence = "";

	/**
	 * Compared with the caller's certType and the stored certtype; any value other than SM2_TYPE
	 * takes the RSA path.
	 */
	private static final String RSA_TYPE = "个人移动证书_ALDEREL";
	private static final String SM2_TYPE = "个人移动证书_ALDEREL_SM2";
	/** PIN of a new SM2 container until the cert is saved under the user's password. */
	private static final String TEMP_PIN = "11111111";

	private final Context mContext;
	private final Activity mActivity;
	private final SharedPreferences mPrefs;
	private final AccountDao mAccountDao;
	private final CertDao mCertDao;
	private final javasafeengine jse = new javasafeengine();
	private final Handler mHandler;

	/**
	 * Set by genPkcs10 for RSA and read later by download on this same object, so genPkcs10 must
	 * run first.
	 */
	private KeyPair mKeyPair = null;
	/**
	 * The SM2 container made by the latest genPkcs10; download copies it onto the new cert row.
	 */
	private String mContainerID = "";

	public UniTrustFunc(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
		mPrefs = context.getSharedPreferences("alderel_settings", Context.MODE_PRIVATE);
		mAccountDao = new AccountDao(context);
		mCertDao = new CertDao(context);
		// Bound to the main looper so that dialogs and finish run on the UI thread even when they
		// are posted from the worker threads below.
		mHandler = new Handler(context.getMainLooper());
	}

	/** 1 when the licence server grants this app a licence (kept for checkAppLicence), 0 otherwise. */
	public int getAppLicence(String appID, String authKeyID, String packageName, String sigAlg, String signature)
			throws Exception {
		// Uses post rather than call, so that a non-zero returnCode gives 0 instead of an
		// exception.
		JSONObject reply = JSONObject.fromObject(post("UMSP_Service_GetAppLicence", params("appID", appID,
				"authKeyID", authKeyID, "appPackageName", packageName, "sigAlg", sigAlg, "signature", signature)));
		if (!"0".equals(reply.getString("returnCode"))) {
			return 0;
		}
		JSONObject r = reply.getJSONObject("result");
		AppLicence licence = new AppLicence();
		licence.setAppid(appID);
		licence.setApppackagename(packageName);
		licence.setAuthkeyiD(authKeyID);
		licence.setLicence(r.getString("licence"));
		licence.setNotBefore(r.getString("notBefore"));
		licence.setNotAfter(r.getString("notAfter"));
		AppLicenceDao dao = new AppLicenceDao(mContext);
		dao.deleteAppLicenceByAppID(appID);
		dao.addAPPLicence(licence);
		mPrefs.edit().putString("licence", licence.getLicence()).commit();
		// Both the prefs copy and this static field are set; checkAppLicence compares against the
		// static field, so a licence counts only in the process that received it.
		m_Licence = licence.getLicence();
		return 1;
	}

	/** True only for the licence the licence server gave this app, while it has not expired. */
	public boolean checkAppLicence() {
		// The stored licence must be non-null, equal the non-empty m_Licence and belong to this
		// package; then notAfter, parsed as yyyyMMddHHmmss, must lie in the future, and a date
		// that does not parse gives false.
		AppLicence licence = new AppLicenceDao(mContext).queryAppLicence();
		if (licence.getLicence() == null || "".equals(m_Licence) || !m_Licence.equals(licence.getLicence())
				|| !mContext.getPackageName().equals(licence.getApppackagename())) {
			return false;
		}
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(licence.getNotAfter()).after(new Date());
		} catch (Exception e) {
			return false;
		}
	}

	public String getTPALoginRequest(String accountID) throws Exception {
		return call("UMSP_Service_GetTPALoginRequest", params("accountUID", accountID)).getString("loginRequest");
	}

	/** Signs the account in; it becomes the login account and its token is kept. */
	public String loginFromTPA(String accountID, String loginRequest, String sigAlg, String signature,
			String authKeyID) throws Exception {
		// call throws on a non-zero returnCode, so the account and the token below are written
		// only after a successful sign-in.
		String token = call("UMSP_Service_LoginFromTPA", params("accountUID", accountID, "loginRequest",
				loginRequest, "sigAlg", sigAlg, "signature", signature, "authKeyID", authKeyID, "appPackageName",
				mContext.getPackageName())).getString("tokenID");
		Account account = mAccountDao.getLoginAccount();
		// A new account row is added only when there is no login account or it has another name;
		// the empty fields and status 1 are its starting values.
		if (account == null || !accountID.equals(account.getName())) {
			account = new Account();
			account.setName(accountID);
			account.setPassword("");
			account.setStatus(1);
			account.setIdentityName("");
			account.setIdentityCode("");
			account.setCopyIDPhoto("");
			mAccountDao.addAccount(account);
		}
		mPrefs.edit().putString("tokenID", token).commit();
		return token;
	}

	/** True when decodeToken is the kept login token, decoded. */
	public boolean checkUserTokenIDValid(String decodeToken) {
		String token = mPrefs.getString("tokenID", "");
		// The kept token is Base64; it is decoded and compared with the argument, so callers pass
		// the decoded form, and an empty kept token always fails.
		return !"".equals(token) && new String(Base64.decode(token)).equals(decodeToken);
	}

	public String userLogout(String tokenID) throws Exception {
		// tokenID arrives encoded, so it is decoded before the check; the kept token is removed
		// only after the server accepts the logout.
		if (!checkUserTokenIDValid(new String(Base64.decode(tokenID)))) {
			throw new Exception("登录令牌非法");
		}
		call("UMSP_Service_UserLogout", params("tokenID", tokenID));
		mPrefs.edit().remove("tokenID").commit();
		return "0";
	}

	/** Applies for a cert of the login account and downloads it; the answer {certID} goes to the caller. */
	public void applyCert(final String authKeyID, final String commonName, final String paperType,
			final String paperNo, final String certType, final String sigAlg, final String signature,
			final String validity, final String certPwd, final String devType) throws Exception {
		// Key generation and network calls run off the calling thread, so this returns at once and
		// the outcome arrives later through answer or fail.
		new Thread() {
			public void run() {
				try {
					Map<String, String> p = params("tokenID", mPrefs.getString("tokenID", ""), "authKeyID",
							authKeyID, "commonName", commonName, "paperType", paperType, "paperNo", paperNo,
							"certType", certType, "sigAlg", sigAlg, "signature", signature, "validity", validity,
							"devType", devType, "deviceID", Build.SERIAL);
					p.put("p10", genPkcs10(certType, commonName));
					String requestNumber = call("UMSP_Service_ApplyCert", p).getString("requestNumber");
					// null for p10 means download sends none, since the p10 already went with the
					// apply request.
					download(requestNumber, null, certType, certPwd, 10024, "申请证书失败:");
				} catch (Exception e) {
					fail(10024, "申请证书失败:", e);
				}
			}
		}.start();
	}

	/** Downloads the cert of a request in the list, for a new key pair. */
	public void downloadCertByList(String tokenID, final String commonName, final String requestNumber,
			final String certType, final String certPwd, String devType) throws Exception {
		new Thread() {
			public void run() {
				try {
					// Here a fresh key pair is made and its p10 is sent with the download request
					// itself.
					download(requestNumber, genPkcs10(certType, commonName), certType, certPwd, 10032, "下载证书失败:");
				} catch (Exception e) {
					fail(10032, "下载证书失败:", e);
				}
			}
		}.start();
	}

	public void applyCertByFace(String tokenID, String authKeyID, String certType, String OCRFlag, String OCRKey,
			String validity, String certPwd, String devType, String name, String uniCode) throws Exception {
		Intent intent = faceIntent(OCRFlag, name, uniCode);
		intent.putExtra("certtype", certType);
		intent.putExtra("validity", validity);
		intent.putExtra("certpwd", certPwd);
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	public void faceAuth(String OCRFlag, String OCRKey, String copyIDPhoto, String name, String uniCode,
			String authFlag) throws Exception {
		CardScanActivity.strCopyIDPhoto = copyIDPhoto;
		Intent intent = faceIntent(OCRFlag, name, uniCode);
		intent.putExtra("isFaceAuth", "dao");
		intent.putExtra("authFlag", authFlag);
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	/** "" for a wrong password, "2" when the cert is not there, "0" when changed. */
	public String changeCertPwd(String tokenID, String certID, String oldPwd, String newPwd) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "2";
		}
		// An SM2 key lives in the SDK container, so its PIN is changed there; any non-zero
		// changePin result becomes "", the same as a wrong password.
		if (SM2_TYPE.equals(cert.getCerttype())) {
			initSdk();
			return ShcaCciStd.gSdk.changePin(cert.getContainerid(), oldPwd, newPwd) == 0 ? "0" : "";
		}
		// loadP12 returns null when oldPwd cannot open the keystore, which is taken as a wrong
		// password.
		KeyStore ks = loadP12(cert, oldPwd);
		if (ks == null) {
			return "";
		}
		String alias = null;
		// Takes the alias of a key entry; if there are several, the last one listed is kept.
		for (String a : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(a)) {
				alias = a;
			}
		}
		// The key is stored again in a fresh PKCS#12 under newPwd, and storeP12 also seals the
		// store with newPwd, so afterwards only newPwd opens it.
		KeyStore nks = KeyStore.getInstance("PKCS12");
		nks.load(null, null);
		nks.setKeyEntry(alias, ks.getKey(alias, oldPwd.toCharArray()), newPwd.toCharArray(),
				ks.getCertificateChain(alias));
		cert.setKeystore(storeP12(nks, newPwd));
		mCertDao.updateCert(cert, account());
		return "0";
	}

	/** "" for a wrong password, "2" when the cert is not there, "0" when deleted. */
	public String deleteCert(String tokenID, String certID, String certPwd) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "2";
		}
		if (SM2_TYPE.equals(cert.getCerttype())) {
			initSdk();
			if (ShcaCciStd.gSdk.verifyUserPin(cert.getContainerid(), certPwd) != 0) {
				return "";
			}
		} else if (loadP12(cert, certPwd) == null) {
			return "";
		}
		mCertDao.deleteCert(cert.getId());
		return "0";
	}

	/** The login account's downloaded cert ids, comma-separated; "" for none. */
	public String enumCertIDs(String tokenID) throws Exception {
		StringBuilder ids = new StringBuilder();
		if (mAccountDao.getLoginAccount() != null) {
			for (Cert cert : mCertDao.getAllCerts(account())) {
				// Only fully downloaded certs count; rows still at STATUS_UPLOAD_PKCS10 after an
				// unfinished download are left out. E.g. downloaded ids 2 and 5 give "2,5".
				if (cert.getStatus() == Cert.STATUS_DOWNLOAD_CERT) {
					ids.append(ids.length() == 0 ? "" : ",").append(cert.getId());
				}
			}
		}
		return ids.toString();
	}

	/** The cert (Base64), "" when there is none of that id. */
	public String getCertByID(String certID) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		return cert == null || cert.getStatus() != Cert.STATUS_DOWNLOAD_CERT ? "" : cert.getCertificate();
	}

	/** Item itemNo of javasafeengine.getCertDetail, "-1" when the cert does not parse. */
	public String getCertItem(String cert, String itemNo) throws Exception {
		byte[] der = decode(cert);
		// Base64 that fails to decode and bytes that are not a certificate both give "-1"; itemNo
		// goes through Integer.parseInt, so a non-number throws.
		return der == null || jse.getCertFromBuffer(der) == null ? "-1" : jse.getCertDetail(Integer.parseInt(itemNo), der);
	}

	/** The extension's text, "-1" when the cert does not parse or lacks it. */
	public String getCertExt(String cert, String oid) throws Exception {
		byte[] der = decode(cert);
		X509Certificate x509 = der == null ? null : jse.getCertFromBuffer(der);
		String value = x509 == null ? null : jse.getCertExtInfo(oid, x509);
		return value == null ? "-1" : value;
	}

	/** "1" valid, "0" expired, "-1" no such cert, "2" the chain check failed. */
	public String verifyCert(String certID) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "-1";
		}
		if (SM2_TYPE.equals(cert.getCerttype())) {
			// The two PKIUtil checks use different codes: for SM2 0 is valid and 1 expired, for
			// RSA 1 is valid and 0 expired; both are mapped onto this method's "1"/"0"/"2".
			int ret = PKIUtil.verifySM2Certificate(cert.getCertificate(), cert.getCertchain());
			return ret == 0 ? "1" : ret == 1 ? "0" : "2";
		}
		int ret = PKIUtil.verifyCertificate(cert.getCertificate(), cert.getCertchain());
		return ret == 1 ? "1" : ret == 0 ? "0" : "2";
	}

	/**
	 * Checks a signature as DaoActivity's sign makes it with that cert: RSA a SHA256withRSA signature,
	 * SM2 a PKCS#7 SM3withSM2 signature, both Base64. "0" valid, "1" invalid, "2" no such cert.
	 */
	public String verifySign(String message, String msgWrapper, String sigAlg, String signature, String certID)
			throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "2";
		}
		X509Certificate x509 = jse.getCertFromBuffer(Base64.decode(cert.getCertificate()));
		try {
			// The cert type picks the signature format, and any exception while parsing or
			// verifying counts as invalid.
			boolean ok = SM2_TYPE.equals(cert.getCerttype())
					? javasafeengine.verifyP7Signature(Base64.decode(signature), message.getBytes(), x509)
					: javasafeengine.verifyMessage(message.getBytes(), Base64.decode(signature), x509);
			return ok ? "0" : "1";
		} catch (Exception e) {
			return "1";
		}
	}

	/**
	 * message encrypted for the cert (Base64): a PKCS#7 envelope for an RSA cert, SM2 public-key
	 * encryption (C1C3C2) for an SM2 cert; "" when the cert is not there.
	 */
	public String encryptData(String message, String certID) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "";
		}
		X509Certificate x509 = jse.getCertFromBuffer(Base64.decode(cert.getCertificate()));
		if (SM2_TYPE.equals(cert.getCerttype())) {
			// The SM2 path returns the raw ciphertext as Base64 and the RSA path the envelope text
			// from javasafeengine; decryptData reverses each by the same cert type test.
			return Base64.toBase64String(JSm2Utils.encrypt(JSm2Utils.getPublicKey(x509), message.getBytes("UTF-8")));
		}
		return javasafeengine.envelopEncrypt(message.getBytes("UTF-8"), x509);
	}

	/** The message encryptData made for the cert, with the cert's password; "" when the cert is not there. */
	public String decryptData(String encryptData, String certID, String certPwd) throws Exception {
		Cert cert = mCertDao.getCertByID(Integer.parseInt(certID));
		if (cert == null) {
			return "";
		}
		if (SM2_TYPE.equals(cert.getCerttype())) {
			initSdk();
			// The container's private key decrypts with certPwd as the PIN, and the plaintext is
			// read as UTF-8 to match encryptData.
			return new String(ShcaCciStd.gSdk.decryptSM2(cert.getContainerid(), certPwd, Base64.decode(encryptData)),
					"UTF-8");
		}
		// The RSA key comes out of the cert's PKCS#12 keystore opened with certPwd, and the serial
		// number is passed with it.
		return new String(jse.envelopDecrypt(encryptData, cert.getKeystore(), certPwd, cert.getCertsn()), "UTF-8");
	}

	/** The server's list of the account's cert requests (JSON object text). */
	public String getCertInfoList(String tokenID) throws Exception {
		return call("UMSP_Service_GetCertInfoList", params("tokenID", tokenID)).toString();
	}

	private Intent faceIntent(String OCRFlag, String name, String uniCode) {
		// OCRFlag "true" opens the card scan screen first; any other value, null included, goes to
		// AuthMainActivity.
		Intent intent = new Intent(mContext, "true".equals(OCRFlag) ? CardScanActivity.class : AuthMainActivity.class);
		intent.putExtra("loginAccount", name);
		intent.putExtra("loginId", uniCode);
		return intent;
	}

	private String genPkcs10(String certType, String commonName) throws Exception {
		String dn = "CN=" + commonName;
		if (SM2_TYPE.equals(certType)) {
			initSdk();
			shcaCciStdGenKeyPairRes res = ShcaCciStd.gSdk.genSM2KeyPair(TEMP_PIN);
			// A failing genSM2KeyPair skips the p10 call and leaves p10 empty, so both failures
			// end in the same exception.
			String p10 = res.retcode != 0 ? ""
					: ShcaCciStd.gSdk.getSM2PKCS10(dn, Base64.decode(res.pubkey), TEMP_PIN, res.containerID);
			if ("".equals(p10)) {
				throw new Exception("生成P10失败");
			}
			mContainerID = res.containerID;
			return p10;
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA; the private key waits in mKeyPair until download copies it onto the cert.
		kpg.initialize(2048);
		mKeyPair = kpg.genKeyPair();
		return new String(Base64.encode(new PKCS10CertificationRequest("SHA1withRSA", new X500Principal(dn),
				mKeyPair.getPublic(), null, mKeyPair.getPrivate()).getEncoded()));
	}

	/** Downloads the request's cert (issued for p10 when one is given) and stores it as the face flow does. */
	private void download(String requestNumber, String p10, final String certType, String certPwd, final int errCode,
			final String errMsg) throws Exception {
		Map<String, String> p = params("requestNumber", requestNumber);
		if (p10 != null) {
			p.put("p10", p10);
		}
		// call throws on a failed reply, so no row is added when the download fails.
		final JSONObject r = call("UMSP_Service_DownloadCert", p);
		final Cert cert = new Cert();
		cert.setEnvsn(requestNumber);
		cert.setCerttype(certType);
		// The row is stored at once with PKCS10 status so that it has an id before the password is
		// known; saveCert later moves it to STATUS_DOWNLOAD_CERT.
		cert.setStatus(Cert.STATUS_UPLOAD_PKCS10);
		cert.setUploadstatus(Cert.STATUS_UNUPLOAD_CERT);
		cert.setAlgtype(1);
		if (SM2_TYPE.equals(certType)) {
			cert.setPrivatekey("");
			cert.setContainerid(mContainerID);
			cert.setSignalg(2);
		} else {
			cert.setPrivatekey("");
			cert.setSignalg(1);
		}
		// addCert sets the new id on cert; saveCert later updates that row and reports the id as
		// certID.
		mCertDao.addCert(cert, account());
		if (!SM2_TYPE.equals(certType)) {
			// the RSA private key stays in memory until saveCert puts it in the password-protected keystore
			cert.setPrivatekey(new String(Base64.encode(mKeyPair.getPrivate().getEncoded())));
		}
		// A given password saves straight away on this worker thread; an empty one means the user
		// is asked on the main thread.
		if (!"".equals(certPwd)) {
			saveCert(cert, r, certPwd);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				askPassword(cert, r, errCode, errMsg);
			}
		});
	}

	/** Asks for the new cert's password (8 to 16 characters, twice) and then saves the cert. */
	private void askPassword(final Cert cert, final JSONObject r, final int errCode, final String errMsg) {
		// The layout and view ids are looked up by name in the host app's resources through
		// MResource.
		View view = LayoutInflater.from(mActivity).inflate(MResource.getIdByName(mContext, "layout", "set_prikey_pwd"), null);
		final EditText pwd1 = (EditText) view.findViewById(MResource.getIdByName(mContext, "id", "et_prikey_password"));
		final EditText pwd2 = (EditText) view.findViewById(MResource.getIdByName(mContext, "id", "et_prikey_password2"));
		new AlertDialog.Builder(mActivity).setTitle("请设置证书密码").setView(view).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String p1 = pwd1.getText().toString().trim();
						String p2 = pwd2.getText().toString().trim();
						// Length is counted after trim, so e.g. "1234567" fails at 7 while
						// "12345678" passes at 8, and up to 16 is accepted.
						if (p1.length() < 8 || p1.length() > 16) {
							Toast.makeText(mContext, "无效的证书密码", Toast.LENGTH_SHORT).show();
						} else if (!p1.equals(p2)) {
							Toast.makeText(mContext, "两次输入的证书密码不一致", Toast.LENGTH_SHORT).show();
						} else {
							new Thread() {
								public void run() {
									try {
										saveCert(cert, r, p1);
									} catch (Exception e) {
										fail(errCode, errMsg, e);
									}
								}
							}.start();
							// Returning ends the flow here; the invalid cases fall through and
							// show a fresh dialog, since the button has already closed this one.
							return;
						}
						askPassword(cert, r, errCode, errMsg);
					}
				}).show();
	}

	private void saveCert(Cert cert, JSONObject r, String pwd) throws Exception {
		String userCert = r.getString("userCert");
		String certChain = r.getString("certChain");
		String encCert = r.optString("encCert", "");
		String encKey = r.optString("encKey", "");
		byte[] der = Base64.decode(userCert);
		// Fields change only on the in-memory cert until updateCert below, so a failure in between
		// leaves the row at PKCS10 status.
		cert.setStatus(Cert.STATUS_DOWNLOAD_CERT);
		cert.setCertificate(userCert);
		cert.setCertchain(certChain);
		cert.setNotbeforetime(jse.getCertDetail(11, der));
		cert.setValidtime(jse.getCertDetail(12, der));
		if (SM2_TYPE.equals(cert.getCerttype())) {
			cert.setKeystore("");
			cert.setEnccertificate(encCert);
			cert.setEnckeystore(encKey);
			cert.setCertsn(jse.getCertDetail(2, der));
			initSdk();
			// With no encCert only the signature cert is saved, otherwise both certs together with
			// encKey; if either fails, or the PIN change from TEMP_PIN to pwd fails, this throws.
			int ret = "".equals(encCert) ? ShcaCciStd.gSdk.saveSM2SignatureCert(cert.getContainerid(), TEMP_PIN, userCert)
					: ShcaCciStd.gSdk.saveSM2DoubleCert(cert.getContainerid(), TEMP_PIN, userCert, encCert, encKey);
			if (ret != 0 || ShcaCciStd.gSdk.changePin(cert.getContainerid(), TEMP_PIN, pwd) != 0) {
				throw new Exception("保存证书失败");
			}
			if (!"".equals(encCert)) {
				// A second row is added for the encryption cert in the same container, with envsn
				// suffixed "-e" and algtype 2 against the signature row's 1.
				Cert enc = new Cert();
				enc.setEnvsn(cert.getEnvsn() + "-e");
				enc.setPrivatekey("");
				enc.setUploadstatus(Cert.STATUS_UNUPLOAD_CERT);
				enc.setCerttype(cert.getCerttype());
				enc.setSignalg(cert.getSignalg());
				enc.setAlgtype(2);
				enc.setContainerid(cert.getContainerid());
				enc.setStatus(Cert.STATUS_DOWNLOAD_CERT);
				enc.setCertificate(encCert);
				enc.setCertchain(certChain);
				enc.setNotbeforetime(jse.getCertDetail(11, Base64.decode(encCert)));
				enc.setValidtime(jse.getCertDetail(12, Base64.decode(encCert)));
				enc.setKeystore("");
				enc.setEnccertificate(encCert);
				enc.setEnckeystore(encKey);
				enc.setCertsn(jse.getCertDetail(2, Base64.decode(encCert)));
				mCertDao.addCert(enc, account());
			}
		} else {
			// The serial is the hex of BigInteger.toByteArray, which can carry a leading sign
			// byte, e.g. serial 0x80 gives "0080".
			cert.setCertsn(new String(Hex.encode(jse.getCertFromBuffer(der).getSerialNumber().toByteArray())));
			// The key is packed into the PKCS#12 under pwd and then cleared, so the row keeps it
			// only inside the keystore.
			cert.setKeystore(genP12(cert.getPrivatekey(), pwd, userCert, certChain));
			cert.setPrivatekey("");
		}
		mCertDao.updateCert(cert, account());
		OperationLog log = new OperationLog();
		log.setType(OperationLog.LOG_TYPE_APPLYCERT);
		log.setCertsn(cert.getCertsn());
		log.setMessage("");
		log.setSign("");
		log.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		log.setInvoker("");
		log.setSignalg(1);
		log.setIsupload(0);
		log.setInvokerid("YOUR_INVOKER_ID");
		new LogDao(mContext).addLog(log, account());

		// The service hears of success only after the cert and log are stored, and uploadstatus is
		// raised only if this call returns without throwing.
		call("UMSP_Service_SetSuccessStatus", params("requestNumber", cert.getEnvsn(), "clientOSType", "1",
				"clientOSDesc", "硬件型号:" + Build.MODEL + "|操作系统版本号:" + Build.VERSION.RELEASE, "media", "1"));
		cert.setUploadstatus(Cert.STATUS_UPLOAD_CERT);
		mCertDao.updateCert(cert, account());

		Map<String, String> result = new HashMap<String, String>();
		result.put("certID", String.valueOf(cert.getId()));
		JSONObject json = new JSONObject();
		json.put("returnCode", 0);
		json.put("returnMsg", "证书下载成功");
		json.put("result", JSONObject.fromObject(result));
		// The caller gets {returnCode:0, returnMsg, result:{certID}}, e.g. result {"certID":"7"}
		// for row 7.
		answer(json);
	}

	/** A PKCS#12 (Base64) of the private key under pwd, with the cert and its chain. */
	private String genP12(String privateKey, String pwd, String userCert, String certChain) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<Certificate> chain = new ArrayList<Certificate>();
		chain.add(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(userCert))));
		// The chain is read as a PKCS7 cert path and placed after the user cert, so the key
		// entry's chain starts with the user's own cert.
		chain.addAll(cf.generateCertPath(new ByteArrayInputStream(Base64.decode(certChain)), "PKCS7").getCertificates());
		Key key = java.security.KeyFactory.getInstance("RSA").generatePrivate(
				new java.security.spec.PKCS8EncodedKeySpec(Base64.decode(privateKey)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("", key, pwd.toCharArray(), chain.toArray(new Certificate[chain.size()]));
		return storeP12(ks, pwd);
	}

	private static String storeP12(KeyStore ks, String pwd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd.toCharArray());
		return new String(Base64.encode(out.toByteArray()));
	}

	/** The cert's PKCS#12 opened with pwd, null when pwd is wrong. */
	private static KeyStore loadP12(Cert cert, String pwd) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(Base64.decode(cert.getKeystore())), pwd.toCharArray());
			return ks;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] decode(String b64) {
		try {
			return Base64.decode(b64);
		} catch (Exception e) {
			return null;
		}
	}

	private String account() {
		// Assumes a login account exists; enumCertIDs checks getLoginAccount before relying on
		// this.
		return mAccountDao.getLoginAccount().getName();
	}

	private void initSdk() {
		// The SDK is made once and reused, and made again only when it is absent or errorCode is
		// non-zero.
		if (ShcaCciStd.gSdk == null || ShcaCciStd.errorCode != 0) {
			ShcaCciStd.gSdk = ShcaCciStd.getInstance(mContext);
			// An empty configured SM2 app id falls back to the built-in default.
			ShcaCciStd.gSdk.initService("".equals(CommonConst.JSHECACCISTD_SM2_APPID) ? "YOUR_APP_ID"
					: CommonConst.JSHECACCISTD_SM2_APPID, false,
					"https://umsp.example:8443/mshield-ca-inf/client/securityInfo", 6000, true);
		}
	}

	private void fail(int code, String msg, Exception e) {
		JSONObject json = new JSONObject();
		json.put("returnCode", code);
		// The exception's message follows the step's prefix, e.g. returnCode 10024 with the apply
		// prefix and the server's returnMsg.
		json.put("returnMsg", msg + e.getMessage());
		answer(json);
	}

	/** Gives the answer to the caller waiting on UniTrust.sLock and closes the SDK screen. */
	private void answer(JSONObject json) {
		// Result is set before notify, so the woken caller finds the answer in place.
		Result.setPayResult(json.toString());
		synchronized (UniTrust.sLock) {
			UniTrust.sLock.notify();
		}
		mHandler.post(new Runnable() {
			public void run() {
				mActivity.finish();
			}
		});
	}

	private String post(String url, Map<String, String> params) throws Exception {
		// url names a string resource that holds the address, and the timeout comes from the
		// WebService_Timeout string resource, parsed as an int.
		return WebClientUtil.httpPost(mContext.getString(MResource.getIdByName(mContext, "string", url)), params,
				Integer.parseInt(mContext.getString(MResource.getIdByName(mContext, "string", "WebService_Timeout"))));
	}

	/** The result of a reply with returnCode 0; otherwise an exception with the reply's returnMsg. */
	private JSONObject call(String url, Map<String, String> params) throws Exception {
		JSONObject reply = JSONObject.fromObject(post(url, params));
		if (!"0".equals(reply.getString("returnCode"))) {
			throw new Exception(reply.getString("returnMsg"));
		}
		return reply.getJSONObject("result");
	}

	private static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Arguments pair up as key, value, key, value; e.g. params("a","1","b","2") gives {a=1,
		// b=2}, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}
}
