/*
 * Passes the scan request to DaoActivity with an OperateState and AppName chosen by ScanType. Once
 * DaoActivity returns OK, a worker thread posts its OriginInfo, Sign and Cert results, with the
 * service number and scan type, to CallbackURL. The reply's returnCode decides the result. The
 * worker posts back to the main looper, so back runs on the UI thread. The back key, an unknown
 * ScanType, a cancelled DaoActivity and a failed post also end in back.
 */
package com.alderel.umplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.util.WebClientUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * The scan screen of the SDK (OperateState 10): runs the scanned action (ScanType Login, Sign, SignEx
 * or EnvelopeDecrypt) through DaoActivity, posts the outcome to the QR code's service URL and returns
 * RESULT_OK with Code 0 when that service accepts it, RESULT_CANCELED with Code 1 otherwise.
 */
public class DaoScanActivity extends Activity {

	private static final int REQUEST_DAO = 1;
	/** ScanType -> DaoActivity's OperateState and the scan AppName it knows */
	private static final Map<String, String[]> SCANS = new HashMap<String, String[]>();

	static {
		SCANS.put("Login", new String[] { "1", "扫码登录" });
		SCANS.put("Sign", new String[] { "2", "扫码签名" });
		SCANS.put("SignEx", new String[] { "3", "批量签名" });
		SCANS.put("EnvelopeDecrypt", new String[] { "4", "扫码解密" });
	}

	/**
	 * Set in onCreate and read by the upload thread in onActivityResult.
	 */
	private String strServiecNo = "";
	private String strCallbackURL = "";
	private String strScanType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		strServiecNo = extras.getString("ServiecNo");
		strCallbackURL = extras.getString("CallbackURL");
		strScanType = extras.getString("ScanType");
		// A missing or unknown ScanType has no entry and cancels at once.
		String[] scan = SCANS.get(strScanType);
		if (scan == null) {
			Toast.makeText(this, "不支持的扫码类型", Toast.LENGTH_SHORT).show();
			back(RESULT_CANCELED, 1);
			return;
		}
		// The new bundle copies all incoming extras, so DaoActivity also receives ServiecNo,
		// CallbackURL and the rest, plus the keys added here.
		Bundle bundle = new Bundle(extras);
		bundle.putString("ScanSDKDao", "scanSDKDao");
		bundle.putString("OperateState", scan[0]);
		bundle.putString("AppName", scan[1]);
		if ("SignEx".equals(strScanType)) {
			bundle.putString("IsSignEx", "isSignEx");
		}
		Intent intent = new Intent(this, DaoActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_DAO);
	}

	@Override
	public void onBackPressed() {
		back(RESULT_CANCELED, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled DaoActivity may return no Intent, so data is read only after the OK check.
		if (resultCode != RESULT_OK) {
			back(RESULT_CANCELED, 1);
			return;
		}
		final Bundle b = data.getExtras();
		final Handler handler = new Handler(getMainLooper());
		// The timeout comes from the WebService_Timeout string resource and must parse as an
		// integer.
		final int timeout = Integer.parseInt(getString(MResource.getIdByName(this, "string", "WebService_Timeout")));
		// The HTTP post runs off the main thread, because Android forbids network calls on it.
		new Thread() {
			public void run() {
				String msg;
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("bizSN", strServiecNo);
					params.put("actionName", strScanType);
					params.put("message", b.getString("OriginInfo"));
					params.put("signature", b.getString("Sign"));
					params.put("cert", b.getString("Cert"));
					JSONObject reply = JSONObject.fromObject(WebClientUtil.httpPost(strCallbackURL, params, timeout));
					// Only returnCode "0" counts as accepted; a reply that is not JSON or lacks
					// the key throws and is reported as a connection error.
					if ("0".equals(reply.getString("returnCode"))) {
						handler.post(new Runnable() {
							public void run() {
								back(RESULT_OK, 0);
							}
						});
						// Returning here skips the failure post below.
						return;
					}
					msg = reply.getString("returnMsg");
				} catch (Exception e) {
					msg = "网络连接或访问服务异常:" + e.getMessage();
				}
				final String m = msg;
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(DaoScanActivity.this, m, Toast.LENGTH_SHORT).show();
						back(RESULT_CANCELED, 1);
					}
				});
			}
		}.start();
	}

	/**
	 * Puts Code in the result Intent and finishes; each call pairs Code 0 with RESULT_OK and Code
	 * 1 with RESULT_CANCELED.
	 */
	private void back(int resultCode, int code) {
		Intent intent = new Intent();
		intent.putExtra("Code", code);
		setResult(resultCode, intent);
		finish();
	}
}
