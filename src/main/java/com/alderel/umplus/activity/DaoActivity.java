/*
 * Runs one certificate operation for a calling app and returns the outcome through setResult. The
 * OperateState extra selects login signing (1), message signing (2), batch signing (3) or envelope
 * decryption (4). onCreate copies the extras into static fields, checks the app ID against an
 * allow list kept in shared preferences, then picks a layout and a dialog routine. Those routines
 * fill mData through getData, show the chosen certificate and wire the OK button to doSign, which
 * chooses an RSA path (a PKCS12 keystore) or an SM2 path (the ShcaCciStd SDK). Both paths run the
 * crypto on a worker thread and report to handler, which builds the result bundle and finishes;
 * statics that onCreate does not reset carry over from an earlier launch.
 */
package com.alderel.umplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intsig.idcardscancaller.CardScanActivity;
import com.dalvavex.szt.activity.AuthMainActivity;
import com.alderel.javasafeengine;
import com.alderel.umplus.adapter.CertAdapter;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.AppInfoDao;
import com.alderel.umplus.dao.CertDao;
import com.alderel.umplus.dao.LogDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.AppInfo;
import com.alderel.umplus.model.AppInfoEx;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.GeneralResponse;
import com.alderel.umplus.model.OperationLog;
import com.alderel.umplus.model.ShcaCciStd;
import com.alderel.umplus.util.CommonConst;
import com.alderel.umplus.util.JsonUtil;
import com.alderel.umplus.util.PKIUtil;
import com.alderel.umplus.util.WebClientUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.json.JSONObject;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

/**
 * Launched for a result. Each exit sets a bundle whose Code is 0 after a successful operation, 1
 * on cancel through back or the back buttons, and 2 from the bManualChecked branch of onResume,
 * then calls finish.
 */
public class DaoActivity extends Activity {

	/**
	 * Codes posted by the worker threads in loginSign, loginSignSM2, sign and signSM2. A failure
	 * only shows a toast and keeps the activity open so the user can enter the password again,
	 * while a success returns the result to the caller.
	 */
	private static final int LOGIN_SIGN_FAILURE = 1;
	private static final int LOGIN_SIGN_SUCCESS = 2;

	/**
	 * Compared against the LOG_TYPE_* constants, which carry the same four numbers. It is parsed
	 * from the OperateState extra, and any value outside 1 to 4 sends onCreate to the
	 * internet-login layout.
	 */
	public static int operateState = 0; // 1.登录 2.数字签名 3.批量签名 4.解密
	/**
	 * Data to sign or decrypt, taken from the OriginInfo extra and echoed back under the same key.
	 * In batch scan mode ShowSignDlg cuts it at its last comma, so the value signed later is the
	 * shortened one.
	 */
	public static String strResult = "";
	/**
	 * Echoed back unchanged under the ServiecNo key on every successful return.
	 */
	public static String strServiecNo = "";
	/**
	 * Starts as the AppName extra and chooses strAPPID in onCreate. getAppInfoName, getAppValid or
	 * the AppInfoDao lookups then overwrite it with a display name before it is shown in
	 * textAppView.
	 */
	public static String strAppName = "";
	/**
	 * Read from the intent only in the sign and batch modes; a missing or empty extra becomes "0".
	 */
	public static String strMsgWrapper = "";

	/**
	 * Optional database ID of the certificate to use. When non-empty it is parsed with
	 * Integer.parseInt and wins over the first certificate in mData.
	 */
	public static String strCertID = "";
	/**
	 * When non-empty and different from the logged-in account's name, checkAccountSwitch logs the
	 * current account out.
	 */
	public static String strAccountName = "";
	public static String strAccountPwd = "";
	/**
	 * Certificate password passed in CertPwd. When non-empty, the dialogs call doSign at once and
	 * the signing methods use it instead of the textPwd field.
	 */
	public static String strPwd = "";
	/**
	 * Identifier matched against the allow list once its dashes are removed. It is also written to
	 * each log entry and returned as AppID.
	 */
	public static String strAPPID = "";

	/**
	 * Serial of the requested certificate. The decrypt path needs it to pick a certificate, the
	 * SM2 paths overwrite it with the chosen certificate's serial, and it is returned as CertSN.
	 */
	public static String strCertSN = "";

	public static boolean bCreditAPP = false; // true为上海市公共信用信息服务平台，false是其他APP
	public static boolean bUploadRecord = false; // 签名后记录是否上传，上传为true

	public static boolean bManualChecked = false; // 为true时onResume直接返回结果并关闭
	/**
	 * onResume rebuilds the screen only while this is false; every onCreate sets it to true.
	 */
	public static boolean bCreated = false;
	/**
	 * Filled by the worker thread just before LOGIN_SIGN_SUCCESS is posted. Sign holds the
	 * signature, or the decrypted text in mode 4, and Cert holds the Base64 certificate.
	 */
	String strSign = "";
	String strCert = "";
	/**
	 * Set in doSign from the chosen certificate's type and returned as CertType; the raw RSA
	 * signing branch sets it again.
	 */
	public static String strCertType = "";
	/**
	 * Empty for RSA results and the SDK container ID for SM2 results.
	 */
	public static String strContainerID = "";

	/**
	 * Opened in onCreate on the alderel_settings file; only the allow-list key is read from it.
	 */
	private SharedPreferences sharedPrefs;

	/**
	 * Database ID of the selected certificate. It stays -1 until showCert, showSignCert or the
	 * list dialog sets it, and showSignCert treats a negative value as no certificate.
	 */
	private int mCertId = -1;
	private String strUniCodeID = "";
	/**
	 * Read by selectCert, viewCertDetail and doSign, which all refuse to act with a toast while it
	 * is false.
	 */
	private boolean mIsViewCert = false; // 默认是false,有证书转换成true

	/**
	 * Shared engine for certificate parsing, detail lookups and RSA signing; getPersonID and
	 * getPWDHash create their own instances instead.
	 */
	private javasafeengine jse = null;
	/**
	 * One map per usable certificate, with keys id, organization, commonname, validtime and
	 * certtype. changeCert indexes it by list position, and checkCert starts enrolment when it is
	 * empty.
	 */
	private List<Map<String, String>> mData = null;
	private AlertDialog certListDialog = null;
	private CertDao certDao = null;
	LogDao mLogDao = null;
	AccountDao mAccountDao = null;
	private AppInfoDao mAppInfoDao = null;

	/**
	 * Same numbers as operateState; saveLog also receives them and maps them to OperationLog
	 * types.
	 */
	private final int LOG_TYPE_LOGIN = 1;
	private final int LOG_TYPE_SIGN = 2;
	private final int LOG_TYPE_SIGNEX = 3;
	private final int LOG_TYPE_ENVELOP_DECRYPT = 4;

	/**
	 * Returned as Code: 0 for success, 1 for failure, 2 from the manual-check branch of onResume.
	 * The failure paths set it but stay on screen.
	 */
	int resState = 1;
	/**
	 * Makes checkCert start the enrolment activity at most once per activity instance.
	 */
	private boolean bChecked = false;
	/**
	 * Set when the ScanDao or ScanSDKDao extra is present; only then does ShowSignDlg try to
	 * decode strResult for display.
	 */
	boolean bScanDao = false;
	boolean bScanSDKDao = false;
	/**
	 * Set by the IsJson extra. Batch and single items are then shown as plain text instead of
	 * being URL-decoded and Base64-decoded.
	 */
	private boolean isJSONData = false;
	/**
	 * Batch flag from the IsSignEx extra. It makes the signing paths split strResult on commas and
	 * adds the IsSignEx key to the result.
	 */
	boolean isSignEx = false;
	static {
		// Puts the SpongyCastle provider first in the provider list, so lookups such as
		// KeyStore.getInstance("PKCS12") and KeyFactory.getInstance resolve to it before the
		// platform providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}
	/**
	 * Created on the main thread together with the activity, so handleMessage runs on the UI
	 * thread even though the messages come from the signing threads.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DaoActivity.LOGIN_SIGN_FAILURE:
				// Keeps the activity open so the user can retry with another password or
				// certificate.
				resState = 1; // 失败
				Toast.makeText(DaoActivity.this, "数字签名错误或证书密码错误",
						Toast.LENGTH_SHORT).show();
				break;

			case DaoActivity.LOGIN_SIGN_SUCCESS:
				resState = 0;
				// Every value in this bundle comes from fields that the worker thread set before
				// posting.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ServiecNo", strServiecNo);
				bundle.putString("OriginInfo", strResult);
				// The IsSignEx key is present only for batch results, so callers test for the key
				// rather than its value.
				if (isSignEx) {
					bundle.putString("IsSignEx", "isSignEx");
				}
				bundle.putString("Sign", strSign);
				bundle.putString("Cert", strCert);
				bundle.putString("CertSN", strCertSN);
				bundle.putString("CertType", strCertType);
				bundle.putString("ContainerID", strContainerID);

				bundle.putString("AppID", strAPPID);
				// Requires a logged-in account, because getIdentityCode is called on the returned
				// object directly.
				bundle.putString("UniqueID", mAccountDao.getLoginAccount()
						.getIdentityCode());
				// Decrypt results carry an IsDecrypt marker, and their Sign field then holds the
				// decrypted text.
				if (operateState == LOG_TYPE_ENVELOP_DECRYPT)
					bundle.putString("IsDecrypt", "isDecrypt");

				bundle.putInt("Code", resState);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				DaoActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Shows the launch layout first; the mode-specific layout replaces it once the account and
		// app checks pass.
		super.onCreate(savedInstanceState);

		setContentView(MResource.getIdByName(this, "layout",
				"alderel_launch_activity"));

		// The static block has already installed a provider of this name, so this call leaves the
		// provider list as it is and returns -1.
		Security.addProvider(new BouncyCastleProvider());
		// These statics outlive the activity, so they are cleared before the new intent fills
		// them. Flags and IDs not listed here keep their old values until something overwrites
		// them.
		strCertID = "";
		strPwd = "";
		strCertSN = "";
		strAccountName = "";
		strAccountPwd = "";
		bCreated = true;
		bCreditAPP = false;
		bManualChecked = false;
		Intent intent = this.getIntent();

		jse = new javasafeengine();
		mAccountDao = new AccountDao(this);
		certDao = new CertDao(this);
		mLogDao = new LogDao(this);
		mAppInfoDao = new AppInfoDao(this);
		this.sharedPrefs = this.getSharedPreferences("alderel_settings",
				Context.MODE_PRIVATE);

		// Only the presence of each extra counts, not its value. getExtras() must return a bundle,
		// or every such call throws.
		if (intent.getExtras().getString("ScanDao") != null) {
			bScanDao = true;
		}

		if (intent.getExtras().getString("ScanSDKDao") != null) {
			bScanSDKDao = true;
		}

		if (intent.getExtras().getString("IsJson") != null) {
			isJSONData = true;
		}

		if (intent.getExtras().getString("IsSignEx") != null) {
			isSignEx = true;
		}

		// OperateState has to be a decimal string; anything else makes parseInt throw, and
		// onCreate fails.
		DaoActivity.operateState = Integer.parseInt(intent.getExtras()
				.getString("OperateState"));
		strResult = intent.getExtras().getString("OriginInfo");
		strServiecNo = intent.getExtras().getString("ServiecNo");
		strAppName = intent.getExtras().getString("AppName");
		// Maps the caller's app name to an app ID. The credit platform name also sets bCreditAPP,
		// the four scan names share one ID, and any other name is taken as the ID itself.
		if (strAppName.equals("上海市公共信用信息服务平台")) { // 上海市公共信用信息服务平台特殊处理
			bCreditAPP = true;
			strAPPID = "00000000-0000-0000-0000-000000000002";
		} else {
			bCreditAPP = false;

			if (strAppName.equals("UTest")) {
				strAPPID = "00000000-0000-0000-0000-000000000003";
			} else if (strAppName.equals("AlderelUM")) {
				strAPPID = "00000000-0000-0000-0000-000000000004";
			} else if (strAppName.equals("扫码登录")) {
				strAPPID = "00000000-0000-0000-0000-000000000001";
			} else if (strAppName.equals("扫码签名")) {
				strAPPID = "00000000-0000-0000-0000-000000000001";
			} else if (strAppName.equals("批量签名")) {
				strAPPID = "00000000-0000-0000-0000-000000000001";
			} else if (strAppName.equals("扫码解密")) {
				strAPPID = "00000000-0000-0000-0000-000000000001";
			} else {
				strAPPID = strAppName;
			}
		}

		// Rejects callers whose ID is not on the allow list; onBackPressed then returns
		// RESULT_CANCELED with Code 1.
		if (getAppInfo(strAPPID) == false) {
			Toast.makeText(this, "非法应用", Toast.LENGTH_SHORT).show();
			onBackPressed();
			return;
		} else {
			// The assistant's name is rewritten to AlderelNetAssistant. ShowInitDlg and
			// ShowSignDlg treat that name as a locally registered app instead of asking the
			// server.
			if (strAppName.equals("AlderelUM")
					|| strAppName.equals("00000000-0000-0000-0000-000000000004")) {
				strAppName = "AlderelNetAssistant";
				bUploadRecord = false;
			} else {
				bUploadRecord = false;
			}
		}

		// Mode-specific extras: signing takes the optional serial and the message wrapper, batch
		// takes the wrapper, and decryption takes the serial.
		if (DaoActivity.operateState == LOG_TYPE_SIGN) {
			// 数字签名
			if (intent.getExtras().getString("CertSN") != null) {
				strCertSN = intent.getExtras().getString("CertSN");
			}
			strMsgWrapper = intent.getExtras().getString("MsgWrapper");
			if (strMsgWrapper == null)
				strMsgWrapper = "0";
			if ("".equals(strMsgWrapper))
				strMsgWrapper = "0";

		} else if (DaoActivity.operateState == LOG_TYPE_SIGNEX) { // 批量签名
			if (intent.getExtras().getString("IsSignEx") != null)
				isSignEx = true;
			strMsgWrapper = intent.getExtras().getString("MsgWrapper");
			if (strMsgWrapper == null)
				strMsgWrapper = "0";
			if ("".equals(strMsgWrapper))
				strMsgWrapper = "0";

		} else if (DaoActivity.operateState == LOG_TYPE_ENVELOP_DECRYPT) {
			if (intent.getExtras().getString("CertSN") != null) {
				strCertSN = intent
						.getExtras().getString("CertSN");
			}
		}

		// Optional account and certificate overrides. Each is kept only when present, so the
		// values reset above stay empty otherwise.
		if (intent.getExtras().getString("AccountName") != null)
			strAccountName = intent.getExtras().getString("AccountName");
		if (intent.getExtras().getString("AccountPwd") != null)
			strAccountPwd = intent.getExtras().getString("AccountPwd");
		if (intent.getExtras().getString("CertID") != null) {
			strCertID = intent.getExtras().getString("CertID");
		}
		if (intent.getExtras().getString("CertPwd") != null) {
			strPwd = intent.getExtras().getString("CertPwd");
		}

		// Without a stored account there is nothing to sign with, so the flow hands off to
		// ShowLogin and stops.
		int accountCount = mAccountDao.count();
		if (accountCount == 0) {
			ShowLogin();
			return;
		} else {
			// A different AccountName logs the current account out and also hands off to
			// ShowLogin.
			boolean bSwitchAccount = checkAccountSwitch();
			if (bSwitchAccount == true) {
				ShowLogin();
				return;
			} else {
				// The allow-list check runs again inside try, so that any exception also counts as
				// an illegal app.
				try {
					if (getAppInfo(strAPPID) == false) {
						Toast.makeText(this, "非法应用", Toast.LENGTH_SHORT).show();
						onBackPressed();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(this, "非法应用", Toast.LENGTH_SHORT).show();
					onBackPressed();
					return;
				}

				// Picks the layout and dialog by mode. Modes 2, 3 and 4 use ShowSignDlg, which
				// shows the data to be processed; mode 1 uses ShowInitDlg.
				if (DaoActivity.operateState == LOG_TYPE_SIGN) {
					setContentView(MResource.getIdByName(this, "layout",
							"activity_dao_sign"));
					ShowSignDlg();
				} else if (DaoActivity.operateState == LOG_TYPE_LOGIN) {
					setContentView(MResource.getIdByName(this, "layout",
							"activity_dao_login"));
					ShowInitDlg();
				} else if (DaoActivity.operateState == LOG_TYPE_SIGNEX) {
					setContentView(MResource.getIdByName(this, "layout",
							"activity_dao_sign"));
					ShowSignDlg();
				} else if (DaoActivity.operateState == LOG_TYPE_ENVELOP_DECRYPT) {
					setContentView(MResource.getIdByName(this, "layout",
							"activity_dao_decrypt"));
					ShowSignDlg();
				} else {
					// Any other state shows the internet-login screen, whose button only runs
					// showCert.
					setContentView(MResource.getIdByName(this, "layout",
							"alderel_launch_activity"));
					ShowLoginInternetDlg();
				}
				return;
			}
		}

	}

	/**
	 * Returns a Code 2 result at once when bManualChecked is set. Otherwise, while bCreated is
	 * false, it reloads the certificate list and redraws the dialog for the current mode.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The manual-check result carries the same keys as a success, except AppID, IsSignEx and
		// IsDecrypt.
		if (bManualChecked == true) {
			// return to Caller
			resState = 2;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("ServiecNo", strServiecNo);
			bundle.putString("OriginInfo", strResult);
			bundle.putString("Sign", strSign);
			bundle.putString("Cert", strCert);
			bundle.putString("CertSN", strCertSN);
			bundle.putString("CertType", strCertType);
			bundle.putString("ContainerID", strContainerID);
			bundle.putString("UniqueID", mAccountDao.getLoginAccount()
					.getIdentityCode());
			bundle.putInt("Code", resState);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			DaoActivity.this.finish();
		} else {
			if (bCreated == false) {
				int accountCount = mAccountDao.count();
				if (accountCount == 0) {
					ShowLogin();
					return;
				} else {
					try {
						// If getData fails, mData keeps its previous value; the dialog routine
						// below loads it again anyway.
						mData = getData();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (DaoActivity.operateState == LOG_TYPE_SIGN) {
						setContentView(MResource.getIdByName(this, "layout",
								"activity_dao_sign"));
						ShowSignDlg();
					} else if (DaoActivity.operateState == LOG_TYPE_LOGIN) {
						setContentView(MResource.getIdByName(this, "layout",
								"activity_dao_login"));
						ShowInitDlg();
					} else if (DaoActivity.operateState == LOG_TYPE_SIGNEX) {
						setContentView(MResource.getIdByName(this, "layout",
								"activity_dao_sign"));
						ShowSignDlg();
					} else if (DaoActivity.operateState == LOG_TYPE_ENVELOP_DECRYPT) {
						setContentView(MResource.getIdByName(this, "layout",
								"activity_dao_sign"));
						ShowSignDlg();
					}
				}
			}

		}

	}

	/**
	 * Back always cancels the request instead of navigating.
	 */
	@Override
	public void onBackPressed() {
		showExitFrame();
	}

	/**
	 * Common cancel path (Code 1 with RESULT_CANCELED), used by back, the back buttons and failed
	 * app checks.
	 */
	private void showExitFrame() {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("Code", 1);
		intent.putExtras(bundle);
		DaoActivity.this.setResult(RESULT_CANCELED, intent);
		DaoActivity.this.finish();
	}

	/**
	 * Login-mode screen. The background thread only posts a Runnable to the main looper, so
	 * everything inside it runs on the UI thread, including the database lookups, showCert and
	 * doSign. Only getAppValid gets its own thread for the network call.
	 */
	private void ShowInitDlg() {
		findViewById(MResource.getIdByName(this, "id", "textAppLabel"))
				.setVisibility(View.VISIBLE);
		findViewById(MResource.getIdByName(this, "id", "textAppView"))
				.setVisibility(View.VISIBLE);

		final Handler handler = new Handler(this.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Whichever branch follows, the closeProgDlg after the block dismisses
							// this dialog on the same pass, before any getAppValid thread it
							// started returns.
							showProgDlg("获取数据中...");
							// 获取应用信息,并判断是否合法应用
							if (getAppInfoName(strAPPID) == false) {
								if (!(strAppName
										.equals("AlderelNetAssistant"))) {
									// AppInfoDao is keyed by the ID without dashes, the same form
									// that getAppInfo compares.
									if (mAppInfoDao.getAppInfoByAppID(strAPPID
											.replace("-", "")) == null) {
										// 联网查询应用信息，不在主线程中进行
										new Thread() {
											public void run() {
												getAppValid(strAPPID);
											}
										}.start();
									} else {
										closeProgDlg();
										strAppName = mAppInfoDao
												.getAppInfoByAppID(
														strAPPID.replace("-", ""))
												.getName();
									}
								} else {
									if (mAppInfoDao.getAppInfoByAppID(strAPPID
											.replace("-", "")) == null) {
										AppInfoEx appinfo = new AppInfoEx();
										appinfo.setAppidinfo(strAPPID.replace(
												"-", ""));
										appinfo.setName("AlderelNetAssistant");
										mAppInfoDao.addAPPInfo(appinfo);
									}
									closeProgDlg();
								}
							}
							closeProgDlg();
							showCert();

							// With a password from the intent, the login signature starts
							// immediately without waiting for the button.
							if (!"".equals(strPwd))
								doSign();

							ImageView btnOK = (ImageView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"btn_loign_ok"));
							btnOK.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									doSign();
								}
							});

							ImageView btnBack = (ImageView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"btn_loign_back"));
							btnBack.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showExitFrame();
								}
							});

							// The credit platform shows a second password label row; every other
							// app hides it.
							if (bCreditAPP == true) {
								findViewById(
										MResource.getIdByName(DaoActivity.this,
												"id",
												"relativelayoutPwdLabel2"))
										.setVisibility(View.VISIBLE);
							} else {
								findViewById(
										MResource.getIdByName(DaoActivity.this,
												"id",
												"relativelayoutPwdLabel2"))
										.setVisibility(View.GONE);
							}

							TextView tv = (TextView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"textAppView"));
							tv.setText(strAppName);

							// Starts certificate enrolment once when the user has no usable
							// certificate.
							checkCert();
						}
					});

				} catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
		}).start();

	}

	/**
	 * Signing and decryption screen. It resolves the app name the same way as ShowInitDlg, but
	 * shows the data to be processed in textOrgView and selects the certificate through
	 * showSignCert.
	 */
	private void ShowSignDlg() {

		findViewById(MResource.getIdByName(this, "id", "textAppLabel"))
				.setVisibility(View.VISIBLE);
		findViewById(MResource.getIdByName(this, "id", "textAppView"))
				.setVisibility(View.VISIBLE);

		final Handler handler = new Handler(this.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					handler.post(new Runnable() {

						@Override
						public void run() {
							showProgDlg("获取数据中...");
							// 获取应用信息,并判断是否合法应用
							if (getAppInfoName(strAPPID) == false) {
								if (!(strAppName
										.equals("AlderelNetAssistant"))) {
									if (mAppInfoDao.getAppInfoByAppID(strAPPID
											.replace("-", "")) == null) {
										// 联网查询应用信息，不在主线程中进行
										new Thread() {
											public void run() {
												getAppValid(strAPPID);
											}
										}.start();
									} else {
										closeProgDlg();
										strAppName = mAppInfoDao
												.getAppInfoByAppID(
														strAPPID.replace("-", ""))
												.getName();
									}
								} else {
									if (mAppInfoDao.getAppInfoByAppID(strAPPID
											.replace("-", "")) == null) {
										AppInfoEx appinfo = new AppInfoEx();
										appinfo.setAppidinfo(strAPPID.replace(
												"-", ""));
										appinfo.setName("AlderelNetAssistant");
										mAppInfoDao.addAPPInfo(appinfo);
									}
									closeProgDlg();
								}
							}
							closeProgDlg();

							TextView tv = (TextView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"textOrgView"));
							// Only scan callers send encoded data, so only they get it decoded for
							// display; other callers see strResult as it is.
							if (bScanDao || bScanSDKDao) {
								try {
									// Batch data is comma-terminated. The last comma and anything
									// after it are cut from strResult itself, then each item goes
									// on its own line: "YWJj,ZGVm," becomes "YWJj,ZGVm" and shows
									// as abc and def on two lines. With no comma, substring
									// throws, strResult stays unchanged and the catch shows it
									// raw.
									if (isSignEx == true) {
										strResult = strResult.substring(0,
												strResult.lastIndexOf(","));
										String strResult_temp = "";
										for (int i = 0; i < strResult
												.split(",").length; i++) {
											if (isJSONData) {
												strResult_temp += strResult.split(",")[i]
														+ "\n";
											} else {
												// Each item is URL-decoded as UTF-8 and then
												// Base64-decoded; the bytes become a string in the
												// platform default charset.
												strResult_temp += new String(
														Base64.decode(URLDecoder
																.decode(strResult
																		.split(",")[i],
																		"UTF-8")))
														+ "\n";
											}
										}

										// Drops the newline added after the final item.
										tv.setText(strResult_temp.substring(0,
												strResult_temp
														.lastIndexOf("\n")));
									} else {
										if (isJSONData) {
											tv.setText(strResult);
										} else {
											tv.setText(new String(Base64
													.decode(URLDecoder.decode(
															strResult, "UTF-8"))));
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
									tv.setText(strResult);
								}

							} else {
								tv.setText(strResult);
							}

							showSignCert();

							// A password from the intent starts the operation straight away.
							if (!"".equals(strPwd))
								doSign();

							ImageView btnOK = (ImageView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"btn_ok"));
							btnOK.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									doSign();
								}
							});

							ImageView btnBack = (ImageView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"btn_back"));
							btnBack.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showExitFrame();
								}
							});

							TextView tv2 = (TextView) findViewById(MResource
									.getIdByName(DaoActivity.this, "id",
											"textAppView"));
							tv2.setText(strAppName);

							checkCert();
						}
					});

				} catch (Exception e) {
					e.getLocalizedMessage();
				}
			}
		}).start();

	}

	private void ShowLogin() {
	}

	/**
	 * Wires the internet-login button. It only refreshes the certificate display through showCert
	 * and does not sign.
	 */
	private void ShowLoginInternetDlg() {

		Button btnOK = (Button) findViewById(MResource.getIdByName(this,
				"id", "btn_loign_internet_ok"));
		btnOK.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				showCert();
			}
		});
	}

	/**
	 * Selects the certificate for login mode: strCertID when given, otherwise the first entry of
	 * mData. It then shows that certificate's label and sets mIsViewCert. Everything sits in one
	 * try, so a parse error or a bad record ends in the no-certificate label.
	 */
	private void showCert() {
		try {
			ImageView selCert = (ImageView) findViewById(MResource
					.getIdByName(DaoActivity.this, "id", "btnCertView"));
			selCert.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					selectCert();
				}
			});

			mData = getData();
			// With no usable certificate, the label reads 无证书 and mIsViewCert stays false, so
			// doSign refuses. The early return also skips the label's click listener and the
			// password focus.
			if (mData.size() == 0) {
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText("无证书");
				mIsViewCert = false;

				return;
			} else {
				selCert.setVisibility(View.VISIBLE);
			}

			// A CertID extra is used as given; only the default pick comes from the list that
			// getData filtered.
			if (!("".equals(strCertID))) {
				mCertId = Integer.parseInt(strCertID);
			} else {
				mCertId = Integer.valueOf(mData.get(0).get("id"));
			}

			// getCertByID can return null for an unknown ID, which also ends in the no-certificate
			// label.
			Cert cert = certDao.getCertByID(mCertId);
			if (cert != null) {
				mIsViewCert = true;
				byte[] certBytes = Base64.decode(cert.getCertificate());
				// The engine detail with selector 17 is what this screen and the picker list show
				// as the certificate label.
				String commonname = jse.getCertDetail(17, certBytes);
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText(commonname);
			} else {
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText("无证书");
				mIsViewCert = false;
			}

			TextView certView = (TextView) findViewById(MResource.getIdByName(
					DaoActivity.this, "id", "textCertView"));
			certView.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					viewCertDetail();
				}
			});

			// Moves focus to the password field so the user can type at once.
			final EditText editPwd = (EditText) DaoActivity.this
					.findViewById(MResource.getIdByName(DaoActivity.this, "id",
							"textPwd"));
			editPwd.requestFocus();
			editPwd.setFocusable(true);
			editPwd.setFocusableInTouchMode(true);

		} catch (Exception e) {
			Toast.makeText(DaoActivity.this, "获取证书错误！", Toast.LENGTH_SHORT)
					.show();

			TextView certView = (TextView) findViewById(MResource.getIdByName(
					DaoActivity.this, "id", "textCertView"));
			certView.setText("无证书");
			mIsViewCert = false;

		}
	}

	/**
	 * Selects the certificate for signing and decryption. It follows showCert, except that in
	 * decrypt mode the certificate must match strCertSN. That is either the certificate named by
	 * strCertID or one found by serial for the logged-in account.
	 */
	private void showSignCert() {
		try {
			ImageView selCert = (ImageView) findViewById(MResource
					.getIdByName(DaoActivity.this, "id", "btnCertView"));
			selCert.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					selectCert();
				}
			});

			mData = getData();
			if (mData.size() == 0) {
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText("无证书");
				mIsViewCert = false;

				return;
			} else {
				selCert.setVisibility(View.VISIBLE);
			}

			// Decryption has no default certificate: without a serial from the caller, the label
			// shows 无证书.
			if (operateState == LOG_TYPE_ENVELOP_DECRYPT) {
				if ("".equals(strCertSN)) {
					TextView certView = (TextView) findViewById(MResource
							.getIdByName(DaoActivity.this, "id", "textCertView"));
					certView.setText("无证书");
					mIsViewCert = false;
					return;
				}

				if (!("".equals(strCertID))) {
					mCertId = Integer.parseInt(strCertID);
					// Serials are compared in lower case, so "AB12" from the caller matches a
					// stored "ab12". An unknown CertID makes getCertByID return null, which throws
					// here and reaches the catch.
					String certSN = certDao.getCertByID(mCertId).getCertsn()
							.toLowerCase();
					if (!(strCertSN.toLowerCase().equals(certSN))) {
						TextView certView = (TextView) findViewById(MResource
								.getIdByName(DaoActivity.this, "id",
										"textCertView"));
						certView.setText("无证书");
						mIsViewCert = false;

						return;
					}
				} else {
					String certSN = strCertSN.toLowerCase();
					// The lookup uses the lower-cased serial and the logged-in account's name.
					// When nothing matches, mCertId keeps its previous value.
					Cert certTemp = certDao.getCertByCertsn(certSN,
							mAccountDao.getLoginAccount().getName());
					if (certTemp != null)
						mCertId = certTemp.getId();
				}
			} else {
				if (!("".equals(strCertID))) {
					mCertId = Integer.parseInt(strCertID);
				} else {
					mCertId = Integer.valueOf(mData.get(0).get("id"));
				}
			}

			// Still -1 when no certificate matched the serial, so nothing can be selected.
			if (mCertId < 0) {
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText("无证书");
				mIsViewCert = false;
				return;
			}

			Cert cert = certDao.getCertByID(mCertId);
			if (cert != null) {
				mIsViewCert = true;
				byte[] certBytes = Base64.decode(cert.getCertificate());
				String commonname = jse.getCertDetail(17, certBytes);
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText(commonname);
			} else {
				TextView certView = (TextView) findViewById(MResource
						.getIdByName(DaoActivity.this, "id", "textCertView"));
				certView.setText("无证书");
				mIsViewCert = false;
			}

			TextView certView = (TextView) findViewById(MResource.getIdByName(
					DaoActivity.this, "id", "textCertView"));
			certView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					viewCertDetail();
				}
			});

			final EditText editPwd = (EditText) DaoActivity.this
					.findViewById(MResource.getIdByName(DaoActivity.this, "id",
							"textPwd"));
			editPwd.requestFocus();

		} catch (Exception e) {
			TextView certView = (TextView) findViewById(MResource.getIdByName(
					DaoActivity.this, "id", "textCertView"));
			certView.setText("无证书");
			mIsViewCert = false;
		}
	}

	/**
	 * Opens the picker only after a certificate has been found on screen.
	 */
	private void selectCert() {
		if (false == mIsViewCert) {
			Toast.makeText(DaoActivity.this, "不存在证书", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		changeCert();
	}

	/**
	 * Lists mData in a dialog through CertAdapter. A tap reads the ID at the same position in
	 * mData, so the adapter has to keep mData's order.
	 */
	private void changeCert() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(MResource.getIdByName(this, "layout",
				"certlist"), null);
		ListView certlist = (ListView) view.findViewById(MResource.getIdByName(
				this, "id", "certlist"));
		try {
			CertAdapter sa = new CertAdapter(DaoActivity.this, mData);

			certlist.setAdapter(sa);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(MResource.getIdByName(this, "drawable", "view"));
			builder.setTitle("请选择证书");
			builder.setView(view);
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			certListDialog = builder.create();
			certListDialog.show();
		} catch (Exception e) {
			Toast.makeText(DaoActivity.this, "获取证书错误！", Toast.LENGTH_SHORT)
					.show();
		}

		// The listener is attached even when building the dialog failed. A tap updates mCertId and
		// the label; mIsViewCert is already true, because selectCert required it.
		certlist.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mCertId = Integer.valueOf(mData.get(position).get("id"));
				Cert cert = certDao.getCertByID(mCertId);
				try {
					byte[] certBytes = Base64.decode(cert.getCertificate());
					String commonname = jse.getCertDetail(17, certBytes);
					TextView certView = (TextView) findViewById(MResource
							.getIdByName(DaoActivity.this, "id", "textCertView"));
					certView.setText(commonname);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				certListDialog.dismiss();
			}
		});

	}

	/**
	 * Shows the detail dialog that matches the selected certificate's type; any other type shows
	 * nothing.
	 */
	private void viewCertDetail() {
		if (false == mIsViewCert) {
			Toast.makeText(DaoActivity.this, "不存在证书", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Cert cert = certDao.getCertByID(mCertId);

		if (("个人移动证书_ALDEREL").equals(cert.getCerttype())) {
			viewCert(mCertId);
		} else if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) {
			viewSM2Cert(mCertId);
		}
	}

	/**
	 * Runs the current mode's operation with the selected certificate. The allow list and
	 * mIsViewCert are checked again because this is reached both from the button and from the
	 * automatic start.
	 */
	private void doSign() {

		try {
			if (getAppInfo(strAPPID) == false) {
				Toast.makeText(this, "非法应用", Toast.LENGTH_SHORT).show();
				onBackPressed();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(this, "非法应用", Toast.LENGTH_SHORT).show();
			onBackPressed();
			return;
		}

		if (false == mIsViewCert) {
			Toast.makeText(DaoActivity.this, "不存在证书", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Cert cert = certDao.getCertByID(mCertId);

		// Sign and batch modes send SM2 certificates to signSM2 and everything else to sign.
		// Decrypt mode tests the other way round, so a certificate of any other type goes to
		// signSM2 there.
		if (DaoActivity.operateState == LOG_TYPE_SIGN) {
			if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) {
				strCertType = "个人移动证书_ALDEREL_SM2";
				signSM2(cert);
			} else {
				strCertType = "个人移动证书_ALDEREL";
				sign(cert);
			}
		} else if (DaoActivity.operateState == LOG_TYPE_LOGIN) {
			if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) {
				strCertType = "个人移动证书_ALDEREL_SM2";
				loginSignSM2(cert);
			} else {
				strCertType = "个人移动证书_ALDEREL";
				loginSign(cert);
			}
		} else if (DaoActivity.operateState == LOG_TYPE_SIGNEX) {
			if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) {
				strCertType = "个人移动证书_ALDEREL_SM2";
				signSM2(cert);
			} else {
				strCertType = "个人移动证书_ALDEREL";
				sign(cert);
			}
		} else if (DaoActivity.operateState == LOG_TYPE_ENVELOP_DECRYPT) {
			if (("个人移动证书_ALDEREL").equals(cert.getCerttype())) {
				strCertType = "个人移动证书_ALDEREL";
				sign(cert);
			} else {
				strCertType = "个人移动证书_ALDEREL_SM2";
				signSM2(cert);
			}
		}

	}

	/**
	 * Builds the display list of certificates the current account may use here. Each must pass
	 * verifyCert and verifyDevice and have status STATUS_DOWNLOAD_CERT. A date that fails to parse
	 * throws out of the method, so callers get no list at all.
	 */
	private List<Map<String, String>> getData() throws Exception {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		List<Cert> list = new ArrayList<Cert>();

		SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Only the parser gets an explicit zone; the output formatter uses the device default, so
		// the displayed times are the parsed instants in local time.
		simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("UTC+8"));
		list = certDao.getAllCerts(mAccountDao.getLoginAccount().getName());
		for (Cert cert : list) {
			Boolean b = verifyCert(cert, false);
			if (!b)
				continue;
			b = verifyDevice(cert, false);
			if (!b)
				continue;
			if (cert.getStatus() != Cert.STATUS_DOWNLOAD_CERT)
				continue;

			Map<String, String> map = new HashMap<String, String>();
			// IDs are kept as strings; changeCert and showCert turn them back into numbers with
			// Integer.valueOf.
			map.put("id", String.valueOf(cert.getId()));

			byte[] certBytes = Base64.decode(cert.getCertificate());

			String commonname = jse.getCertDetail(17, certBytes);
			String organization = jse.getCertDetail(14, certBytes);
			// Detail selectors 11 and 12 give the validity start and end as yyyyMMddHHmmss
			// strings.
			String strTime1 = jse.getCertDetail(11, certBytes);
			String strTime2 = jse.getCertDetail(12, certBytes);

			Date time1 = simpleDateFormatFrom.parse(strTime1);
			Date time2 = simpleDateFormatFrom.parse(strTime2);

			map.put("organization", organization);
			map.put("commonname", commonname);
			// Shown as "start ~ end", with each part in yyyy-MM-dd HH:mm:ss.
			map.put("validtime", simpleDateFormatTo.format(time1) + " ~ "
					+ simpleDateFormatTo.format(time2));
			// Any type other than the SM2 one is labelled RSA in the list.
			if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) {
				map.put("certtype", "SM2");
			} else {
				map.put("certtype", "RSA");
			}
			data.add(map);
		}
		return data;
	}

	/**
	 * Detail dialog for RSA certificates. Its fields come from the engine, from the JDK
	 * certificate object and from a SpongyCastle structure parsed from the same bytes. Any
	 * exception shows its message in a toast, and no dialog opens.
	 */
	private void viewCert(final int certid) {
		LayoutInflater inflater = (LayoutInflater) DaoActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(MResource.getIdByName(DaoActivity.this,
				"layout", "certdetail"), null);

		Cert cert = certDao.getCertByID(certid);
		TextView tv = null;
		RelativeLayout relativeLayout = null;

		SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("UTC+8"));

		if (cert != null) {
			byte[] certBytes = Base64.decode(cert.getCertificate());
			X509Certificate x509 = jse
					.getCertFromBuffer(certBytes);

			try {
				// Parsed only to format the subject and issuer names.
				ASN1InputStream is = new ASN1InputStream(
						new ByteArrayInputStream(certBytes));

				X509CertificateStructure sc = X509CertificateStructure
						.getInstance(is.readObject());

				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvversion"));
				String version = jse.getCertDetail(1, certBytes);
				tv.setText(version);
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvsignalg"));
				tv.setText(x509.getSigAlgName());
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvcertsn"));
				// The hex serial comes from BigInteger.toByteArray, which keeps a leading zero
				// byte when the top bit is set: serial 0x80 shows as 0080.
				String certsn = new String(Hex.encode(x509.getSerialNumber()
						.toByteArray()));
				tv.setText(certsn);
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvsubject"));
				tv.setText(sc.getSubject().toString());
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvissue"));
				tv.setText(sc.getIssuer().toString());

				// time1 is the start and fills tvbeforetime; time2 is the end and fills
				// tvaftertime.
				String strTime1 = jse.getCertDetail(11, certBytes);
				String strTime2 = jse.getCertDetail(12, certBytes);
				Date time1 = simpleDateFormatFrom.parse(strTime1);
				Date time2 = simpleDateFormatFrom.parse(strTime2);
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvaftertime"));
				tv.setText(simpleDateFormatTo.format(time2));
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvbeforetime"));
				tv.setText(simpleDateFormatTo.format(time1));

				relativeLayout = (RelativeLayout) view
						.findViewById(MResource.getIdByName(view.getContext(),
								"id", "rl_certchainURL"));
				// Extension values are read by OID, and a null or empty value hides the row. The
				// empty-string test comes first but is written as "".equals, so a null value does
				// not throw.
				String certchainpath = jse.getCertExtInfo(
						"1.2.156.1.8888.144", x509);
				if (("").equals(certchainpath) || certchainpath == null) {
					relativeLayout.setVisibility(View.GONE);
				} else {
					relativeLayout.setVisibility(View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertchainpath"));
					tv.setText(certchainpath);
				}

				RelativeLayout subjectUID = (RelativeLayout) view
						.findViewById(MResource.getIdByName(view.getContext(),
								"id", "rl_subjectUID"));

				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvcerttype"));
				String type = x509.getType();
				tv.setText(type);
				// Key size is the bit length of the RSA modulus or the DSA prime P, counted as the
				// length of its binary string: a modulus between 2^2047 and 2^2048 gives "2048
				// bits". For any other algorithm modulus stays null, toString throws, and the
				// catch shows a toast instead of the dialog.
				String algorithm = x509.getPublicKey().getAlgorithm();
				KeyFactory keyFact = KeyFactory.getInstance(algorithm);
				BigInteger modulus = null;
				if ("RSA".equals(algorithm)) {
					RSAPublicKeySpec keySpec = keyFact.getKeySpec(
							x509.getPublicKey(), RSAPublicKeySpec.class);
					modulus = keySpec.getModulus();

				} else if ("DSA".equals(algorithm)) {
					DSAPublicKeySpec keySpec = keyFact.getKeySpec(
							x509.getPublicKey(), DSAPublicKeySpec.class);
					modulus = keySpec.getP();
				}
				int bitlength = modulus.toString(2).length();
				if (bitlength == 0) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayoutKeySize")).setVisibility(
							View.GONE);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayoutKeySize")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(view
							.getContext(), "id", "tvcertKeySize"));
					tv.setText(bitlength + " bits");
				}

				// The subject UID comes from the first OID and falls back to a second OID when
				// that one is absent or empty.
				String strSubjectUID = "";
				strSubjectUID = jse.getCertExtInfo(
						"1.2.156.10260.4.1.1", x509);
				if (("").equals(strSubjectUID) || strSubjectUID == null) {
					strSubjectUID = jse.getCertExtInfo(
							"1.2.156.1.8888.148", x509);
				}
				if (("").equals(strSubjectUID) || strSubjectUID == null) {
					subjectUID.setVisibility(View.GONE);
				} else {
					subjectUID.setVisibility(View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertunicode"));
					tv.setText(strSubjectUID);
				}

				// The remaining rows follow one pattern: each OID fills one labelled row, which is
				// shown only when the extension has a value.
				String strCertIDCode = "";
				strCertIDCode = jse.getCertExtInfo(
						"1.2.156.10260.4.1.3", x509);
				if (!("".equals(strCertIDCode)) && strCertIDCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout12")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcerticnumber"));
					tv.setText(strCertIDCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout12")).setVisibility(
							View.GONE);
				}

				String strCertTaxNum = jse.getCertExtInfo(
						"1.2.156.10260.4.1.5", x509);
				if (!("".equals(strCertTaxNum)) && strCertTaxNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout13")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcerttaxnumber"));
					tv.setText(strCertTaxNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout13")).setVisibility(
							View.GONE);
				}

				String strCertOrgCode = jse.getCertExtInfo(
						"1.2.156.10260.4.1.4", x509);
				if (!("".equals(strCertOrgCode)) && strCertOrgCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout14")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertorgcode"));
					tv.setText(strCertOrgCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout14")).setVisibility(
							View.GONE);
				}

				String strCertInsNum = jse.getCertExtInfo(
						"1.2.156.10260.4.1.2", x509);
				if (!("".equals(strCertInsNum)) && strCertInsNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout15")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertinsnumber"));
					tv.setText(strCertInsNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout15")).setVisibility(
							View.GONE);
				}

				String strCertAccFundNum = jse.getCertExtInfo(
						"1.2.156.112570.11.201", x509);
				if (!("".equals(strCertAccFundNum))
						&& strCertAccFundNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout16")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertaccfundnumber"));
					tv.setText(strCertAccFundNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout16")).setVisibility(
							View.GONE);
				}

				String strCertInstiNum = jse.getCertExtInfo(
						"1.2.156.112570.11.202", x509);
				if (!("".equals(strCertInstiNum)) && strCertInstiNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout17")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertinstinumber"));
					tv.setText(strCertInstiNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout17")).setVisibility(
							View.GONE);
				}

				String strCertAssNum = jse.getCertExtInfo(
						"1.2.156.112570.11.203", x509);
				if (!("".equals(strCertAssNum)) && strCertAssNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout18")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertassnumber"));
					tv.setText(strCertAssNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout18")).setVisibility(
							View.GONE);
				}

				String strCertGovNum = jse.getCertExtInfo(
						"1.2.156.112570.11.204", x509);
				if (!("".equals(strCertGovNum)) && strCertGovNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout19")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertgovnumber"));
					tv.setText(strCertGovNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout19")).setVisibility(
							View.GONE);
				}

				String strCertLawlicence = jse.getCertExtInfo(
						"1.2.156.112570.11.207", x509);
				if (!("".equals(strCertLawlicence)) && strCertLawlicence != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout20")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertlawlicence"));
					tv.setText(strCertLawlicence);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout20")).setVisibility(
							View.GONE);
				}

				String strCertIndiLic = jse.getCertExtInfo(
						"1.2.156.112570.11.208", x509);
				if (!("".equals(strCertIndiLic)) && strCertIndiLic != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout21")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertindilicence"));
					tv.setText(strCertIndiLic);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout21")).setVisibility(
							View.GONE);
				}

				String strCertForCode = jse.getCertExtInfo(
						"1.2.156.112570.11.209", x509);
				if (!("".equals(strCertForCode)) && strCertForCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout22")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertforeigncode"));
					tv.setText(strCertForCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout22")).setVisibility(
							View.GONE);
				}

				String strCertCredNum = jse.getCertExtInfo(
						"1.2.156.112570.11.210", x509);
				if (!("".equals(strCertCredNum)) && strCertCredNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout23")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertcrednumber"));
					tv.setText(strCertCredNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout23")).setVisibility(
							View.GONE);
				}

			} catch (Exception e) {
				// A failure anywhere above, including a failed view lookup, ends with the
				// exception message in a toast and no dialog.
				Toast.makeText(DaoActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Reached only when every field was filled without error.
			AlertDialog.Builder builder = new AlertDialog.Builder(DaoActivity.this);
			builder.setIcon(MResource.getIdByName(DaoActivity.this,
					"drawable", "view"));
			builder.setTitle("证书明细");
			builder.setView(view);
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			// The certificate ID was not found in the database.
			Toast.makeText(DaoActivity.this, "证书不存在", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Detail dialog for SM2 certificates. Unlike viewCert, the signature algorithm label is fixed
	 * and the serial comes from engine selector 2. Subject and issuer are built by
	 * getSM2CertSubjectInfo and getSM2CertIssuerInfo, and the key-size row is always hidden.
	 */
	private void viewSM2Cert(final int certid) {
		LayoutInflater inflater = (LayoutInflater) DaoActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(MResource.getIdByName(DaoActivity.this,
				"layout", "certdetail"), null);

		Cert cert = certDao.getCertByID(certid);
		TextView tv = null;
		RelativeLayout relativeLayout = null;
		SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		simpleDateFormatFrom.setTimeZone(TimeZone.getTimeZone("UTC+8"));

		if (cert != null) {
			byte[] certBytes = Base64.decode(cert.getCertificate());
			X509Certificate x509 = jse
					.getCertFromBuffer(certBytes);

			try {
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvversion"));
				String version = jse.getCertDetail(1, certBytes);
				tv.setText(version);
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvsignalg"));
				// A fixed label, not read from the certificate.
				tv.setText("SM3WithSM2");
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvcertsn"));
				String certsn = jse.getCertDetail(2, certBytes);
				tv.setText(certsn);

				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvsubject"));
				tv.setText(getSM2CertSubjectInfo(cert));
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvissue"));
				tv.setText(getSM2CertIssuerInfo(cert));

				String strTime1 = jse.getCertDetail(11, certBytes);
				String strTime2 = jse.getCertDetail(12, certBytes);
				Date time1 = simpleDateFormatFrom.parse(strTime1);
				Date time2 = simpleDateFormatFrom.parse(strTime2);
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvaftertime"));
				tv.setText(simpleDateFormatTo.format(time2));
				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvbeforetime"));
				tv.setText(simpleDateFormatTo.format(time1));

				relativeLayout = (RelativeLayout) view
						.findViewById(MResource.getIdByName(view.getContext(),
								"id", "rl_certchainURL"));
				String certchainpath = jse.getCertExtInfo(
						"1.2.156.1.8888.144", x509);
				if (("").equals(certchainpath) || certchainpath == null) {
					relativeLayout.setVisibility(View.GONE);
				} else {
					relativeLayout.setVisibility(View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertchainpath"));
					tv.setText(certchainpath);
				}

				RelativeLayout subjectUID = (RelativeLayout) view
						.findViewById(MResource.getIdByName(view.getContext(),
								"id", "rl_subjectUID"));

				tv = (TextView) view.findViewById(MResource.getIdByName(
						view.getContext(), "id", "tvcerttype"));
				String type = x509.getType();
				tv.setText(type);
				// SM2 keys skip the key-factory step, so the key-size row is hidden.
				view.findViewById(
						MResource.getIdByName(view.getContext(), "id",
								"relativeLayoutKeySize")).setVisibility(
						View.GONE);

				String strSubjectUID = "";
				strSubjectUID = jse.getCertExtInfo(
						"1.2.156.10260.4.1.1", x509);
				if (("").equals(strSubjectUID) || strSubjectUID == null) {
					strSubjectUID = jse.getCertExtInfo(
							"1.2.156.1.8888.148", x509);
				}
				if (("").equals(strSubjectUID) || strSubjectUID == null) {
					subjectUID.setVisibility(View.GONE);
				} else {
					subjectUID.setVisibility(View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertunicode"));
					tv.setText(strSubjectUID);
				}

				String strCertIDCode = "";
				strCertIDCode = jse.getCertExtInfo(
						"1.2.156.10260.4.1.3", x509);
				if (!("".equals(strCertIDCode)) && strCertIDCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout12")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcerticnumber"));
					tv.setText(strCertIDCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout12")).setVisibility(
							View.GONE);
				}

				String strCertTaxNum = jse.getCertExtInfo(
						"1.2.156.10260.4.1.5", x509);
				if (!("".equals(strCertTaxNum)) && strCertTaxNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout13")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcerttaxnumber"));
					tv.setText(strCertTaxNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout13")).setVisibility(
							View.GONE);
				}

				String strCertOrgCode = jse.getCertExtInfo(
						"1.2.156.10260.4.1.4", x509);
				if (!("".equals(strCertOrgCode)) && strCertOrgCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout14")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertorgcode"));
					tv.setText(strCertOrgCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout14")).setVisibility(
							View.GONE);
				}

				String strCertInsNum = jse.getCertExtInfo(
						"1.2.156.10260.4.1.2", x509);
				if (!("".equals(strCertInsNum)) && strCertInsNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout15")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertinsnumber"));
					tv.setText(strCertInsNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout15")).setVisibility(
							View.GONE);
				}

				String strCertAccFundNum = jse.getCertExtInfo(
						"1.2.156.112570.11.201", x509);
				if (!("".equals(strCertAccFundNum))
						&& strCertAccFundNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout16")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertaccfundnumber"));
					tv.setText(strCertAccFundNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout16")).setVisibility(
							View.GONE);
				}

				String strCertInstiNum = jse.getCertExtInfo(
						"1.2.156.112570.11.202", x509);
				if (!("".equals(strCertInstiNum)) && strCertInstiNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout17")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertinstinumber"));
					tv.setText(strCertInstiNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout17")).setVisibility(
							View.GONE);
				}

				String strCertAssNum = jse.getCertExtInfo(
						"1.2.156.112570.11.203", x509);
				if (!("".equals(strCertAssNum)) && strCertAssNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout18")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertassnumber"));
					tv.setText(strCertAssNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout18")).setVisibility(
							View.GONE);
				}

				String strCertGovNum = jse.getCertExtInfo(
						"1.2.156.112570.11.204", x509);
				if (!("".equals(strCertGovNum)) && strCertGovNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout19")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertgovnumber"));
					tv.setText(strCertGovNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout19")).setVisibility(
							View.GONE);
				}

				String strCertLawlicence = jse.getCertExtInfo(
						"1.2.156.112570.11.207", x509);
				if (!("".equals(strCertLawlicence)) && strCertLawlicence != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout20")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertlawlicence"));
					tv.setText(strCertLawlicence);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout20")).setVisibility(
							View.GONE);
				}

				String strCertIndiLic = jse.getCertExtInfo(
						"1.2.156.112570.11.208", x509);
				if (!("".equals(strCertIndiLic)) && strCertIndiLic != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout21")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertindilicence"));
					tv.setText(strCertIndiLic);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout21")).setVisibility(
							View.GONE);
				}

				String strCertForCode = jse.getCertExtInfo(
						"1.2.156.112570.11.209", x509);
				if (!("".equals(strCertForCode)) && strCertForCode != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout22")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource
							.getIdByName(view.getContext(), "id",
									"tvcertforeigncode"));
					tv.setText(strCertForCode);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout22")).setVisibility(
							View.GONE);
				}

				String strCertCredNum = jse.getCertExtInfo(
						"1.2.156.112570.11.210", x509);
				if (!("".equals(strCertCredNum)) && strCertCredNum != null) {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout23")).setVisibility(
							View.VISIBLE);
					tv = (TextView) view.findViewById(MResource.getIdByName(
							view.getContext(), "id", "tvcertcrednumber"));
					tv.setText(strCertCredNum);
				} else {
					view.findViewById(
							MResource.getIdByName(view.getContext(), "id",
									"relativeLayout23")).setVisibility(
							View.GONE);
				}

			} catch (Exception e) {
				Toast.makeText(DaoActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(DaoActivity.this);
			builder.setIcon(MResource.getIdByName(DaoActivity.this,
					"drawable", "view"));
			builder.setTitle("证书明细");
			builder.setView(view);
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			Toast.makeText(DaoActivity.this, "证书不存在", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * @category verifyCertificate 根据证书链,验证证书
	 */
	private boolean verifyCert(Cert cert, boolean bErr) {

		// Decides whether a certificate may be listed; bErr chooses whether a toast explains a
		// rejection. In decryption mode every certificate is listed without checking the chain.
		if (operateState == LOG_TYPE_ENVELOP_DECRYPT) {
			return true;
		}

		// For RSA, PKIUtil returns 1 for valid, 0 for expired and anything else for a failed
		// check.
		if (("个人移动证书_ALDEREL").equals(cert.getCerttype())) {
			int iRet = PKIUtil.verifyCertificate(cert.getCertificate(),
					cert.getCertchain());
			if (iRet == 1) {
				return true;
			} else if (iRet == 0) {
				if (bErr) {
					Toast.makeText(DaoActivity.this, "证书过期", Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				if (bErr) {
					Toast.makeText(DaoActivity.this, "验证证书失败",
							Toast.LENGTH_SHORT).show();
				}

			}
		} else if (("个人移动证书_ALDEREL_SM2").equals(cert.getCerttype())) { // SM2证书
			// SM2 records whose envelope serial contains "-e" end in false at this point.
			String strEnvSN = cert.getEnvsn();
			int index = strEnvSN.indexOf("-e");
			if (index != -1) {
				if (operateState != LOG_TYPE_ENVELOP_DECRYPT) {
					return false;
				}
			} else {
				// The SM2 check uses the opposite codes: 0 is valid and 1 is expired. An exception
				// leaves -1, which counts as a failure.
				int iRet = -1;
				try {
					iRet = PKIUtil.verifySM2Certificate(cert.getCertificate(),
							cert.getCertchain());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (iRet == 0) {
					return true;
				} else if (iRet == 1) {
					if (bErr) {
						Toast.makeText(DaoActivity.this, "证书过期",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (bErr) {
						Toast.makeText(DaoActivity.this, "验证证书失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// Outside decryption, types other than the two handled above are never listed.
		return false;
	}

	/**
	 * @category verifyDevice 验证设备SN和证书
	 */
	private boolean verifyDevice(Cert cert, boolean bErr) {
		// Accepts a certificate only when its device-serial extension equals Build.SERIAL exactly,
		// including case. A certificate without that extension is rejected silently.
		byte[] certBytes = Base64.decode(cert.getCertificate());

		X509Certificate certx509 = jse
				.getCertFromBuffer(certBytes);
		String strDeviceSN = jse.getCertExtInfo("1.2.156.112570.12.102",
				certx509);

		if (strDeviceSN == null) {
			return false;
		}

		if (strDeviceSN.equals(Build.SERIAL)) {
			return true;
		} else {
			if (bErr) {
				Toast.makeText(DaoActivity.this, "用户证书与当前设备不匹配",
						Toast.LENGTH_SHORT).show();
			}

		}

		return false;
	}

	/**
	 * @category 数字签名
	 */
	private void loginSign(final Cert cert) {
		// RSA login signature. The password comes from strPwd if set, otherwise from the field.
		// Opening the PKCS12 keystore on the UI thread serves as the password check, and only then
		// does a worker thread sign strResult.
		EditText editPwd = (EditText) this.findViewById(MResource.getIdByName(
				this, "id", "textPwd"));
		String strPwdTemp = editPwd.getText().toString().trim();
		if (!"".equals(strPwd)) {
			strPwdTemp = strPwd;
		}

		// An empty password shows a toast and keeps the screen open; no result is sent.
		if ((strPwdTemp == null) || ("".equals(strPwdTemp))) {
			Toast.makeText(DaoActivity.this, "请输入证书密码", Toast.LENGTH_SHORT)
					.show();
			resState = 1;
			return;
		}
		final String pwd = strPwdTemp;
		final String strContainer = cert.getKeystore();
		byte[] keystoreBytes = Base64.decode(strContainer);
		ByteArrayInputStream keyStoreBuffer = new ByteArrayInputStream(keystoreBytes);
		try {
			// Any load failure, not only a wrong password, is reported as a wrong password.
			KeyStore kstore = KeyStore.getInstance("PKCS12");
			kstore.load(keyStoreBuffer, pwd.toCharArray());
		} catch (Exception e) {
			Toast.makeText(DaoActivity.this, "证书密码错误", Toast.LENGTH_SHORT).show();
			resState = 1;
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				byte[] signStr = null;
				try {
					// strResult is signed as bytes in the platform default charset, and the
					// signature is returned as Base64.
					signStr = jse.signMessage(strResult.getBytes(),
							strContainer, "", 0, pwd);
					strSign = new String(Base64.encode(signStr));
					strContainerID = "";
					strCert = cert.getCertificate();

					// The success message is posted before the log entry is written, so the
					// activity may be finishing while saveLog still runs on this thread.
					Message msg = new Message();
					msg.what = DaoActivity.LOGIN_SIGN_SUCCESS;
					DaoActivity.this.handler.sendMessage(msg);

					if (bUploadRecord == true) {
						String strDesc = getString(MResource.getIdByName(
								DaoActivity.this, "string",
								"ServiceCertUse")).replace("AppName",
								strAppName).replace("CertSN", strCertSN);
						// Logged as a sign entry with signature algorithm code 2.
						saveLog(LOG_TYPE_SIGN, strCertSN, strDesc, "doSign", strSign,
								2);
					}

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DaoActivity.LOGIN_SIGN_FAILURE;
					DaoActivity.this.handler.sendMessage(msg);
				}
			}
		};

		thread.start();
	}

	/**
	 * SM2 login signature. It makes sure the SDK is initialised, loads the container's signing
	 * certificate and verifies the PIN on the UI thread. A non-zero return or any exception is
	 * reported as a wrong password, and only a passed check starts the signing thread.
	 */
	private void loginSignSM2(final Cert cert) {
		EditText editPwd = (EditText) this.findViewById(MResource.getIdByName(
				this, "id", "textPwd"));
		String strPwdTemp = editPwd.getText().toString().trim();
		if (!"".equals(strPwd)) {
			strPwdTemp = strPwd;
		}

		if ((strPwdTemp == null) || ("".equals(strPwdTemp))) {
			Toast.makeText(DaoActivity.this, "请输入证书密码", Toast.LENGTH_SHORT)
					.show();
			resState = 1;
			return;
		} else {
			try {
				// The SDK instance is created again when none exists or the last error code was
				// non-zero.
				if (ShcaCciStd.gSdk == null
						|| ShcaCciStd.errorCode != 0
						|| ShcaCciStd.errorCode < 0) {
					initShcaCciStdService();
				}
				ShcaCciStd.gSdk.readSM2SignatureCert(cert.getContainerid());
				int iRet = ShcaCciStd.gSdk.verifyUserPin(
						cert.getContainerid(), strPwdTemp);
				if (iRet != 0) {
					Toast.makeText(DaoActivity.this, "证书密码错误",
							Toast.LENGTH_SHORT).show();
					resState = 1;
					return;
				} else {
					final String pwd = strPwdTemp;
					Thread thread = new Thread() {
						@Override
						public void run() {

							try {
								String strResultSM2 = "";
								// The returned CertSN is the chosen certificate's serial, whatever
								// serial the caller asked for.
								strCertSN = cert.getCertsn();
								// In batch mode each item is Base64-encoded and followed by a
								// comma: "a,b" becomes "YQ==,Yg==,". A single message is encoded
								// whole, with no comma.
								if (isSignEx == true) {
									String[] strArrayArg = strResult.split(",");
									String strArg = "";
									for (String strItem : strArrayArg) {
										strArg = strArg
												+ new String(Base64.encode(strItem
														.getBytes())) + ",";
									}

									byte[] signData = javasafeengine.getP7SMSignature(
											ShcaCciStd.gSdk,
											strArg, pwd, strCertSN, "");

									strResultSM2 = new String(Base64
											.encode(signData));
								} else {
									byte[] signData = javasafeengine.getP7SMSignature(
											ShcaCciStd.gSdk,
											new String(Base64.encode(strResult.getBytes())),
											pwd, strCertSN, "");
									strResultSM2 = new String(Base64
											.encode(signData));
								}

								Message msg = new Message();
								msg.what = DaoActivity.LOGIN_SIGN_SUCCESS;
								strSign = strResultSM2;
								strContainerID = cert.getContainerid();
								strCert = cert.getCertificate();
								DaoActivity.this.handler.sendMessage(msg);

								if (bUploadRecord == true) {
									String strDesc = getString(
											MResource.getIdByName(
													DaoActivity.this, "string",
													"ServiceCertUse")).replace(
													"AppName", strAppName)
													.replace("CertSN",
															strCertSN);
									// Stored as a login entry with signature algorithm code 3.
									saveLog(LOG_TYPE_LOGIN, strCertSN, strDesc,
											"doSign", strResultSM2, 3);
								}

							} catch (Exception e) {
								Message msg = new Message();
								msg.what = DaoActivity.LOGIN_SIGN_FAILURE;
								DaoActivity.this.handler.sendMessage(msg);
							}
						}
					};

					thread.start();
				}
			} catch (Exception e) {
				Toast.makeText(DaoActivity.this, "证书密码错误", Toast.LENGTH_SHORT)
						.show();
				resState = 1;
				return;
			}
		}

	}

	/**
	 * @category 数字签名
	 */
	private void sign(final Cert cert) {

		// RSA path for signing, batch signing and decryption. The password handling and keystore
		// check match loginSign. The worker thread then decrypts, signs raw, or calls
		// getP7Signature, depending on the mode and strCertSN.
		EditText editPwd = (EditText) this.findViewById(MResource.getIdByName(
				this, "id", "textPwd"));
		String strPwdTemp = editPwd.getText().toString().trim();
		if (!"".equals(strPwd)) {
			strPwdTemp = strPwd;
		}

		if ((strPwdTemp == null) || ("".equals(strPwdTemp))) {
			Toast.makeText(DaoActivity.this, "请输入证书密码", Toast.LENGTH_SHORT)
					.show();
			resState = 1;
			return;
		}
		final String pwd = strPwdTemp;
		final String strContainer = cert.getKeystore();
		byte[] keystoreBytes = Base64.decode(strContainer);
		ByteArrayInputStream keyStoreBuffer = new ByteArrayInputStream(keystoreBytes);
		try {
			KeyStore kstore = KeyStore.getInstance("PKCS12");
			kstore.load(keyStoreBuffer, pwd.toCharArray());
		} catch (Exception e) {
			Toast.makeText(DaoActivity.this, "证书密码错误", Toast.LENGTH_SHORT).show();
			resState = 1;
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				byte[] signStr = null;
				try {
					// Decryption returns the plaintext bytes as a string in Sign; ContainerID is
					// not reset on this branch.
					if (operateState == LOG_TYPE_ENVELOP_DECRYPT) {
						signStr = jse.envelopDecrypt(strResult, strContainer,
								pwd, strCertSN);
						strSign = new String(signStr);
						strCert = cert.getCertificate();
					} else if (strCertSN != null && "".equals(strCertSN)) {
						signStr = jse.signMessage(strResult.getBytes(),
								strContainer, "", 0, pwd);
						strSign = new String(Base64.encode(signStr));
						strCertType = "个人移动证书_ALDEREL";
						strContainerID = "";
						strCert = cert.getCertificate();
					} else {
						// With a serial, getP7Signature receives Base64 items, each followed by a
						// comma: "hello" becomes "aGVsbG8=,", and in batch mode "a,b" becomes
						// "YQ==,Yg==,". Its output is used as the signature string without further
						// encoding.
						if (isSignEx == true) {
							String[] strArrayArg = strResult.split(",");
							String strArg = "";
							for (String strItem : strArrayArg) {
								strArg = strArg
										+ new String(Base64.encode(strItem
												.getBytes())) + ",";
							}
							signStr = javasafeengine.getP7Signature("",
									strArg, strCertSN, strContainer, "",
									"", pwd);
							strSign = new String(signStr);
						} else {
							signStr = javasafeengine.getP7Signature("",
									(new String(Base64.encode(strResult.getBytes())) + ","),
									strCertSN, strContainer, "", "", pwd);
							strSign = new String(signStr);
						}

					}

					Message msg = new Message();
					msg.what = DaoActivity.LOGIN_SIGN_SUCCESS;
					DaoActivity.this.handler.sendMessage(msg);

					if (bUploadRecord == true) {
						String strDesc = getString(MResource.getIdByName(
								DaoActivity.this, "string",
								"ServiceCertUse")).replace("AppName",
								strAppName).replace("CertSN", strCertSN);
						// Logged with signature algorithm code 1.
						saveLog(LOG_TYPE_SIGN, strCertSN, strDesc, "doSign", strSign,
								1);
					}

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DaoActivity.LOGIN_SIGN_FAILURE;
					DaoActivity.this.handler.sendMessage(msg);
				}
			}
		};

		thread.start();
	}

	/**
	 * SM2 path for signing, batch signing and decryption. It runs the same SDK and PIN checks as
	 * loginSignSM2 before the worker thread starts.
	 */
	private void signSM2(final Cert cert) {

		EditText editPwd = (EditText) this.findViewById(MResource.getIdByName(
				this, "id", "textPwd"));
		String strPwdTemp = editPwd.getText().toString().trim();
		if (!"".equals(strPwd)) {
			strPwdTemp = strPwd;
		}
		if ((strPwdTemp == null) || ("".equals(strPwdTemp))) {
			Toast.makeText(DaoActivity.this, "请输入证书密码", Toast.LENGTH_SHORT)
					.show();
			resState = 1;
			return;
		} else {
			try {
				if (ShcaCciStd.gSdk == null
						|| ShcaCciStd.errorCode != 0
						|| ShcaCciStd.errorCode < 0) {
					initShcaCciStdService();
				}
				ShcaCciStd.gSdk.readSM2SignatureCert(cert.getContainerid());
				int iRet = ShcaCciStd.gSdk.verifyUserPin(
						cert.getContainerid(), strPwdTemp);
				if (iRet != 0) {
					Toast.makeText(DaoActivity.this, "证书密码错误",
							Toast.LENGTH_SHORT).show();
					resState = 1;
					return;
				} else {
					final String pwd = strPwdTemp;
					Thread thread = new Thread() {
						@Override
						public void run() {

							try {
								String strMsgSign = "";
								// The whole strResult is encoded as one message; unlike
								// loginSignSM2, this path does not split batch data.
								String strMessageorHash = new String(Base64.encode(strResult.getBytes()));
								strCertSN = cert.getCertsn();
								// In decrypt mode strResult is Base64 ciphertext, and the
								// plaintext returned by decryptSM2 becomes Sign.
								if (operateState == LOG_TYPE_ENVELOP_DECRYPT) {
									strMsgSign = new String(ShcaCciStd.gSdk.decryptSM2(
											cert.getContainerid(), pwd, Base64.decode(strResult)));
								} else {
									byte[] signData = javasafeengine.getP7SMSignature(
											ShcaCciStd.gSdk,
											strMessageorHash, pwd, strCertSN, "");

									strMsgSign = new String(Base64
											.encode(signData));
								}

								Message msg = new Message();
								msg.what = DaoActivity.LOGIN_SIGN_SUCCESS;
								strSign = strMsgSign;
								strContainerID = cert.getContainerid();
								strCert = cert.getCertificate();
								DaoActivity.this.handler.sendMessage(msg);

								if (bUploadRecord == true) {
									String strDesc = getString(
											MResource.getIdByName(
													DaoActivity.this, "string",
													"ServiceCertUse")).replace(
													"AppName", strAppName)
													.replace("CertSN",
															strCertSN);
									// Stored as a sign entry with algorithm code 2, for decryption
									// as well.
									saveLog(LOG_TYPE_SIGN, strCertSN, strDesc,
											"doSign", strSign, 2);
								}

							} catch (Exception e) {
								Message msg = new Message();
								msg.what = DaoActivity.LOGIN_SIGN_FAILURE;
								DaoActivity.this.handler.sendMessage(msg);
							}
						}
					};

					thread.start();
				}
			} catch (Exception e) {
				Toast.makeText(DaoActivity.this, "证书密码错误", Toast.LENGTH_SHORT)
						.show();
				resState = 1;
				return;
			}
		}

	}

	/**
	 * Save Log to database
	 */
	final void saveLog(int logType, String certSN, String logMessage,
			String strInvoker, String strSign, int nSignAlg) {
		// Writes one operation log row for the logged-in account. Login and sign map to their own
		// log types, while batch signing and decryption both fall into the internet-login type.
		// The row is marked not uploaded and stamped with device-local time; the signing worker
		// threads are its callers.
		OperationLog log = new OperationLog();
		if (logType == LOG_TYPE_LOGIN) {
			log.setType(OperationLog.LOG_TYPE_DAO_LOGIN);
		} else if (logType == LOG_TYPE_SIGN) {
			log.setType(OperationLog.LOG_TYPE_DAO_SIGN);
		} else {
			log.setType(OperationLog.LOG_TYPE_DAO_LOGIN_INTERNET);
		}
		log.setCertsn(certSN);
		log.setMessage(logMessage);
		log.setSign(strSign);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.setCreatetime(df.format(new Date()));
		log.setInvoker(strInvoker);
		log.setSignalg(nSignAlg);
		log.setIsupload(0);
		log.setInvokerid(strAPPID);
		mLogDao.addLog(log, mAccountDao.getLoginAccount().getName());

	}

	/**
	 * Starts certificate enrolment when the account has no usable certificate, at most once per
	 * instance. showCert or showSignCert must have filled mData first.
	 */
	private void checkCert() {

		if (bChecked == true) {
			return;
		}

		// 检测用户是否有证书
		if (mData.size() != 0) {
			return;
		}

		bChecked = true;

		Intent certIntent = null;

		// Accounts in status 2 or 3 that already have a copy of their ID photo go to
		// AuthMainActivity with their identity name and code. Every other account starts with the
		// ID-card scan.
		if (mAccountDao.getLoginAccount().getStatus() == 2
				|| mAccountDao.getLoginAccount().getStatus() == 3) {
			if ("".equals(mAccountDao.getLoginAccount().getCopyIDPhoto())
					|| mAccountDao.getLoginAccount().getCopyIDPhoto() == null) {
				certIntent = new Intent(DaoActivity.this, CardScanActivity.class);
			} else {
				certIntent = new Intent(DaoActivity.this, AuthMainActivity.class);
				certIntent.putExtra("loginAccount", mAccountDao.getLoginAccount().getIdentityName());
				certIntent.putExtra("loginId", mAccountDao.getLoginAccount().getIdentityCode());
			}

		} else {
			certIntent = new Intent(DaoActivity.this, CardScanActivity.class);
		}

		// The "dao" marker is the only extra added on both routes.
		certIntent.putExtra("message", "dao");
		startActivity(certIntent);

	}

	/**
	 * Reads a personal ID from the subject UID extension, trying two OIDs. When the value contains
	 * "SF" anywhere, its first two characters are dropped, so "SF1234" gives "1234". Values
	 * without "SF" give an empty string.
	 */
	private String getPersonID(String strCertBase64) {
		String personID = "";
		javasafeengine jse = new javasafeengine();
		byte[] certBytes = Base64.decode(strCertBase64);
		X509Certificate certx509 = jse
				.getCertFromBuffer(certBytes);

		String strCardNumber = jse.getCertExtInfo("1.2.156.10260.4.1.1",
				certx509);

		if (("").equals(strCardNumber) || strCardNumber == null) {
			strCardNumber = jse.getCertExtInfo("1.2.156.1.8888.148", certx509);
		}

		if (("").equals(strCardNumber) || strCardNumber == null) {
			return "";
		}

		if (strCardNumber.indexOf("SF") != -1) {
			personID = strCardNumber.substring(2);
		}

		return personID;
	}

	/**
	 * Returns true and logs out when the caller names a different account; an empty AccountName
	 * keeps the current one.
	 */
	private boolean checkAccountSwitch() {
		boolean bSwitchAccount = false;

		if (!"".equals(strAccountName)) {
			if (strAccountName.equals(mAccountDao.getLoginAccount().getName()) == false) {
				bSwitchAccount = true;
				logoutAccount();
			}
		}

		return bSwitchAccount;
	}

	/**
	 * Posts an empty form to the logout service on the calling thread, which is the UI thread when
	 * reached from onCreate. Every outcome, including a network or parse error, sets the local
	 * account's status to -1.
	 */
	private void logoutAccount() {

		String timeout = this.getString(MResource.getIdByName(this, "string",
				"WebService_Timeout"));
		String url = this.getString(MResource.getIdByName(this, "string",
				"UMSP_Service_LogoutEx"));
		String result = "";
		String strReturn = "";
		Map<String, String> params = new HashMap<String, String>();

		try {
			result = WebClientUtil.httpPost(url, params,
					Integer.parseInt(timeout));
			GeneralResponse br = JsonUtil.parseJson(result,
					GeneralResponse.class);

			result = br.getResult();
			strReturn = br.getReturn();

			if (result.equals("0")) {
				Account currentAccount = mAccountDao.getLoginAccount();
				currentAccount.setStatus(-1);
				mAccountDao.update(currentAccount);
			} else if (result.equals("1016")) {
				Account currentAccount = mAccountDao.getLoginAccount();
				currentAccount.setStatus(-1);
				mAccountDao.update(currentAccount);

			} else {
				Account currentAccount = mAccountDao.getLoginAccount();
				currentAccount.setStatus(-1);
				mAccountDao.update(currentAccount);

			}

		} catch (Exception e) {
			Account currentAccount = mAccountDao.getLoginAccount();
			currentAccount.setStatus(-1);
			mAccountDao.update(currentAccount);
		}
	}

	/**
	 * Upload certificate record to server
	 */
	final String uploadCertRecord(String appId, String certSN, String bizType,
			String bizTime, String message, String msgSignature,
			String msgSignatureAlgorithm) throws Exception {

		// Posts one usage record with the given fields and returns the raw response. The timeout
		// is a string resource parsed as an int.
		String timeout = this.getString(MResource.getIdByName(this, "string",
				"WebService_Timeout"));
		String url = this.getString(MResource.getIdByName(this, "string",
				"UMSP_Service_UploadCertRecord"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("reqAppID", appId);
		params.put("certSN", certSN);
		params.put("bizType", bizType);
		params.put("bizTime", bizTime);
		params.put("message", message);
		params.put("msgSignature", msgSignature);
		params.put("msgSignatureAlgorithm", msgSignatureAlgorithm);
		return WebClientUtil.httpPost(url, params,
				Integer.parseInt(timeout));
	}

	private Boolean loginUMSPService(String strAccountName) throws Exception {

		// Posts the account name and a hashed password to the login service. The parameter and the
		// local strAccountPwd shadow the static fields of the same names. It returns true once a
		// response parses and false on any error, and it closes the progress dialog either way.
		try {
			String timeout = this.getString(MResource.getIdByName(this,
					"string", "WebService_Timeout"));
			String url = this.getString(MResource.getIdByName(this, "string",
					"UMSP_Service_LoginEx"));
			String strAccountPwd = getPWDHash(mAccountDao.getLoginAccount()
					.getPassword());

			String result = "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("AccountName", strAccountName);
			params.put("PwdHash", strAccountPwd);

			GeneralResponse br = null;

			try {
				result = WebClientUtil.httpPost(url, params,
						Integer.parseInt(timeout));
			} catch (Exception e) {
				// These rewrapped messages go to the outer catch, which turns them into false.
				if (e.getMessage() == null) {
					throw new Exception("用户登录失败：连接服务异常,请重新点击登录");
				} else {
					throw new Exception("用户登录失败：" + e.getMessage() + " 请重新点击登录");
				}
			}

			br = JsonUtil.parseJson(result, GeneralResponse.class);

			result = br.getResult();
			result = br.getReturn();

		} catch (Exception e) {
			closeProgDlg();
			return false;
		}

		closeProgDlg();
		return true;
	}

	private String getPWDHash(String strAccountPwd) {

		// SHA-1 of the password bytes in the platform default charset, computed through the
		// provider named SUN and returned as Base64.
		String strRet = "";
		javasafeengine jse = new javasafeengine();
		byte[] strHashPwd = jse.digest(strAccountPwd.getBytes(), "SHA-1",
				"SUN");
		strRet = new String(Base64.encode(strHashPwd));

		return strRet;
	}

	private Boolean getAppValid(String strAppID) {
		// Looks up an app on the server from a worker thread; a reply counts only when returnCode
		// is "0". Its name then becomes strAppName, is shown through runOnUiThread and is cached
		// in AppInfoDao under strAPPID without dashes. Any failure returns false and leaves the
		// label unchanged.
		try {
			String timeout = this.getString(MResource.getIdByName(this,
					"string", "WebService_Timeout"));
			String url = this.getString(MResource.getIdByName(this, "string",
					"UMSP_Service_GetAppInfo"));

			String result;
			Map<String, String> params = new HashMap<String, String>();
			params.put("appID", strAppID);

			AppInfo br = null;
			try {
				result = WebClientUtil.httpPost(url, params,
						Integer.parseInt(timeout));
			} catch (Exception e) {
				return false;
			}

			// Errors while reading the JSON reach the outer catch and return false.
			JSONObject object = JSONObject.fromObject(result);
			String resultCode = object.getString("returnCode");
			String returnMsg = object.getString("returnMsg");

			if (!("0".equals(resultCode))) {
				return false;
			}

			JSONObject resultObject = JSONObject.fromObject(object.getString("result"));

			br = new AppInfo();

			br.setResult(resultCode);
			br.setReturn(returnMsg);
			br.setAppID(resultObject.getString("appID"));
			br.setName(resultObject.getString("name"));
			// visibility arrives as a string and is parsed to an int; a non-number also ends in
			// false.
			br.setVisibility(Integer.parseInt(resultObject.getString("visibility")));

			// Optional fields default to empty strings.
			if (resultObject.has("description")) {
				br.setDescription(resultObject.getString("description"));
			} else {
				br.setDescription("");
			}

			if (resultObject.has("contactPerson")) {
				br.setContactPerson(resultObject.getString("contactPerson"));
			} else {
				br.setContactPerson("");
			}

			if (resultObject.has("contactPhone")) {
				br.setContactPhone(resultObject.getString("contactPhone"));
			} else {
				br.setContactPhone("");
			}

			if (resultObject.has("contactEmail")) {
				br.setContactEmail(resultObject.getString("contactEmail"));
			} else {
				br.setContactEmail("");
			}

			if (resultObject.has("assignTime")) {
				br.setAssignTime(resultObject.getString("assignTime"));
			} else {
				br.setAssignTime("");
			}

			result = br.getResult();
			result = br.getReturn();

			strAppName = br.getName();
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) findViewById(MResource.getIdByName(
							DaoActivity.this, "id", "textAppView"));
					tv.setText(strAppName);
				}
			});

			AppInfoEx appinfo = new AppInfoEx();
			// Uses the strAPPID field rather than the parameter; the callers pass strAPPID, so
			// both agree.
			appinfo.setAppidinfo(strAPPID.replace("-", ""));
			appinfo.setName(strAppName);
			appinfo.setAssigntime("");
			appinfo.setContactemail("");
			appinfo.setContactperson("");
			appinfo.setContactphone("");
			appinfo.setDescription("");
			mAppInfoDao.addAPPInfo(appinfo);

			try {
				// Waits 2000 ms before dismissing the progress dialog.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				closeProgDlg();
				e.printStackTrace();
			}

		} catch (Exception e) {
			closeProgDlg();
			e.getLocalizedMessage();
			return false;
		}

		closeProgDlg();
		return true;
	}

	/**
	 * Checks an ID against the allow list, which is one "-"-separated string. It comes from the
	 * ALDEREL_SETTINGS_ALL_APP_INFO preference, or from a built-in list when that preference is
	 * empty. Dashes are stripped from the ID first, so "ab-cd" is compared as "abcd", with exact,
	 * case-sensitive equality.
	 */
	private Boolean getAppInfo(String strAppID) {

		String strAppIDSrc = strAppID.replace("-", "");
		String strAppCache = "";

		if ("".equals(this.sharedPrefs.getString(
				"ALDEREL_SETTINGS_ALL_APP_INFO", ""))) {
			// 默认的合法应用ID列表，以"-"分隔
			strAppCache = "00000000000000000000000000000001-00000000000000000000000000000002-00000000000000000000000000000003-00000000000000000000000000000004-00000000000000000000000000000005-00000000000000000000000000000006-00000000000000000000000000000007-00000000000000000000000000000008-00000000000000000000000000000009-00000000000000000000000000000010-00000000000000000000000000000011-00000000000000000000000000000012";
		} else {
			strAppCache = this.sharedPrefs.getString(
					"ALDEREL_SETTINGS_ALL_APP_INFO", "");
		}

		String[] strAppInfo = strAppCache.split("-");

		for (int i = 0; i < strAppInfo.length; i++) {
			if (strAppIDSrc.equals(strAppInfo[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gives strAppName a display name for the ID and returns whether one was found. With an empty
	 * preference, only the first five IDs of the built-in list have names; otherwise the name
	 * comes from AppInfoDao.
	 */
	private Boolean getAppInfoName(String strAppID) {

		// The two scan names, when passed as an ID, share one display name.
		if (strAppID.equals("扫码签名") || strAppID.equals("扫码登录")) {
			strAppName = "移证通";
			return true;
		}

		String strAppIDSrc = strAppID.replace("-", "");

		if ("".equals(this.sharedPrefs.getString(
				"ALDEREL_SETTINGS_ALL_APP_INFO", ""))) {
			String strAppCache = "";
			strAppCache = "00000000000000000000000000000001-00000000000000000000000000000002-00000000000000000000000000000003-00000000000000000000000000000004-00000000000000000000000000000005-00000000000000000000000000000006-00000000000000000000000000000007-00000000000000000000000000000008-00000000000000000000000000000009-00000000000000000000000000000010-00000000000000000000000000000011-00000000000000000000000000000012";

			String[] strAppInfo = strAppCache.split("-");

			for (int i = 0; i < strAppInfo.length; i++) {
				if (strAppIDSrc.equals(strAppInfo[0])) {
					strAppName = "移证通";
					return true;
				} else if (strAppIDSrc.equals(strAppInfo[1])) {
					strAppName = "上海诚信网";
					return true;
				} else if (strAppIDSrc.equals(strAppInfo[2])) {
					strAppName = "UTest";
					return true;
				} else if (strAppIDSrc.equals(strAppInfo[3])) {
					strAppName = "AlderelNetAssistant";
					return true;
				} else if (strAppIDSrc.equals(strAppInfo[4])) {
					strAppName = "扫一扫";
					return true;
				}
			}
		} else {

			if (mAppInfoDao.getAppInfoByAppID(strAppIDSrc) != null) {
				strAppName = mAppInfoDao.getAppInfoByAppID(strAppIDSrc)
						.getName();
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Builds the issuer line for SM2 certificates from engine selectors 4, 5 and 8 as C=, O= and
	 * CN= parts. Empty parts are skipped and the last comma is dropped, so C=a and CN=b give
	 * "C=a,CN=b". A null value is appended as "null", because only the empty string is skipped.
	 */
	private String getSM2CertIssuerInfo(Cert cert) {
		String strCertInfo = "";
		byte[] certBytes = Base64.decode(cert.getCertificate());

		try {
			String strCertPro = "";

			strCertPro = jse.getCertDetail(4, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "C=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(5, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "O=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(8, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "CN=" + strCertPro + ",";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (strCertInfo.length() > 0) {
			strCertInfo = strCertInfo.substring(0, strCertInfo.length() - 1);
		}

		return strCertInfo;
	}

	/**
	 * Subject line for SM2 certificates in the order C, ST, L, E, CN, from selectors 13, 18, 16,
	 * 19 and 17. Empty parts are skipped and the last comma is trimmed as for the issuer; an
	 * exception keeps the parts built so far.
	 */
	private String getSM2CertSubjectInfo(Cert cert) {
		String strCertInfo = "";
		byte[] certBytes = Base64.decode(cert.getCertificate());

		try {
			String strCertPro = "";

			strCertPro = jse.getCertDetail(13, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "C=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(18, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "ST=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(16, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "L=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(19, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "E=" + strCertPro + ",";
			}

			strCertPro = jse.getCertDetail(17, certBytes);
			if (!("".equals(strCertPro))) {
				strCertInfo += "CN=" + strCertPro + ",";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (strCertInfo.length() > 0) {
			strCertInfo = strCertInfo.substring(0, strCertInfo.length() - 1);
		}

		return strCertInfo;
	}

	/**
	 * True when an active network exists and reports itself available; any exception gives false.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = null;
		try {
			cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isAvailable();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates and starts the SM2 SDK when no instance exists or the last error code is non-zero.
	 * It returns initService's result, or -100 when nothing was started.
	 */
	private int initShcaCciStdService() {

		// On API levels above 9 this also installs StrictMode policies. The thread policy logs
		// disk and network use on the calling thread, and the process-wide VM policy kills the
		// process through penaltyDeath when a SQLite or closeable object leaks.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads().detectDiskWrites()
							.detectNetwork()
							.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
					.penaltyLog().penaltyDeath().build());
		}

		int errorCode = -100;
		if (ShcaCciStd.gSdk == null
				|| ShcaCciStd.errorCode != 0
				|| ShcaCciStd.errorCode < 0) {

			ShcaCciStd.gSdk = ShcaCciStd.getInstance(this);

			// The configured SDK app ID is used unless it is empty or equals the test app's ID; in
			// those cases the built-in ID below is passed instead.
			if ("".equals(CommonConst.JSHECACCISTD_SM2_APPID)
					|| "00000000-0000-0000-0000-000000000003"
							.equals(CommonConst.JSHECACCISTD_SM2_APPID)) { // appid 未配置，使用默认应用
				errorCode = ShcaCciStd.gSdk
						.initService(
								"YOUR_SM2_APP_ID",
								false,
								"https://umsp.example:8443/mshield-ca-inf/client/securityInfo",
								6000, true);
			} else {
				errorCode = ShcaCciStd.gSdk
						.initService(
								CommonConst.JSHECACCISTD_SM2_APPID,
								false,
								"https://umsp.example:8443/mshield-ca-inf/client/securityInfo",
								6000, true);

			}

		}

		return errorCode;
	}

	/**
	 * Only one dialog is tracked; showProgDlg replaces the reference without dismissing any
	 * earlier dialog.
	 */
	private ProgressDialog progDialog = null;

	/**
	 * Not cancellable, so the dialog stays until closeProgDlg runs.
	 */
	final void showProgDlg(String msg) {
		progDialog = new ProgressDialog(this);
		progDialog.setMessage(msg);
		progDialog.setCancelable(false);
		progDialog.show();

	}

	/**
	 * Does nothing when no dialog is showing, so the repeated calls in the dialog routines and
	 * getAppValid cause no error. Clearing the field makes later calls no-ops.
	 */
	final void closeProgDlg() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
			progDialog = null;
		}

	}

}
