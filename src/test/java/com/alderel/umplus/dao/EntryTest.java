/*
 * Drives the SDK end to end under Robolectric: each call starts MainActivity with an OperateState
 * code and URL-encoded extras, waits until the static Result pay result is set, and parses it as
 * JSON to check returnCode and result fields. The helpers build on each other: run wraps start and
 * await, login chains states 1 and 2 into a token, apply runs state 4, password answers the
 * certificate password dialog, and scan drives DaoScanActivity and DaoActivity directly. Result
 * holds one answer at a time, so start clears it and every call must be awaited before the next.
 */
package com.alderel.umplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alderel.javasafeengine;
import com.alderel.umplus.activity.DaoActivity;
import com.alderel.umplus.activity.DaoScanActivity;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.ShcaCciStd;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvavex.szt.activity.AuthMainActivity;
import com.intsig.idcardscancaller.CardScanActivity;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.util.encoders.Base64;

import standin.StandInServer;

/** The SDK entry as a caller uses it: an OperateState and URL-encoded extras in, the JSON of Result out. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	/**
	 * Certificate type names sent as certType; the SM2 one leads to a key container and SM3WithSM2
	 * signatures in the tests below.
	 */
	static final String RSA = "个人移动证书_ALDEREL";
	static final String SM2 = "个人移动证书_ALDEREL_SM2";
	/**
	 * Sent as paperNo and personID; state 17 hands it back from the certificate extension as "SF"
	 * plus this value.
	 */
	static final String ID = "310101199001011234";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private AlertDialog dialog;

	@Before
	public void server() {
		StandInServer.ensureStarted();
	}

	/**
	 * Polls at most 400 times, idling the main looper and sleeping 25 ms each round, so a flow
	 * gets about 10 s plus looper work; the final assertTrue turns a timeout into a failure
	 * instead of a hang.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts MainActivity with OperateState and the extras (name, value, ...). */
	MainActivity start(String state, String... extras) throws Exception {
		// Clears the previous answer so the await in run and apply cannot return an earlier call's
		// result.
		Result.setPayResult(null);
		Intent intent = new Intent(ctx, MainActivity.class).putExtra("OperateState", state);
		// Extras come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			// Values are URL-encoded in UTF-8 as a caller sends them, e.g. the space in "机密 data"
			// becomes "+", and the round trips below show the states decode them back.
			intent.putExtra(extras[i], URLEncoder.encode(extras[i + 1], "UTF-8"));
		}
		// setup runs create, start and resume; the activity is kept so tests can press back or
		// read the next started intent.
		return activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** The answer the caller reads once UniTrust.sLock is notified. */
	JSONObject run(String state, String... extras) throws Exception {
		start(state, extras);
		await(() -> Result.getPayResult() != null);
		return JSON.parseObject(Result.getPayResult());
	}

	static void code(int expected, JSONObject answer) {
		assertEquals(answer.toString(), expected, answer.getIntValue("returnCode"));
	}

	String login(String account) throws Exception {
		// State 1 hands out a loginRequest; state 2 sends it back with a key id and signature and
		// answers with the tokenID the other states take.
		String request = run("1", "accountUID", account).getJSONObject("result").getString("loginRequest");
		return run("2", "accountUID", account, "loginRequest", request, "authKeyID", "k1", "sigAlg", "SHA256withRSA",
				"signature", "c2ln").getJSONObject("result").getString("tokenID");
	}

	String apply(String token, String type, String pwd) throws Exception {
		start("4", "tokenID", token, "authKeyID", "k1", "commonName", "张三", "paperType", "1", "paperNo", ID,
				"certType", type, "sigAlg", "SHA256withRSA", "signature", "c2ln", "certPwd", pwd);
		// With an empty password no answer comes yet: a password dialog is shown instead, which
		// the caller handles through password.
		if (pwd.isEmpty()) {
			return null;
		}
		await(() -> Result.getPayResult() != null);
		return JSON.parseObject(Result.getPayResult()).getJSONObject("result").getString("certID");
	}

	@Test
	public void licenceSignInAndTheirErrors() throws Exception {
		start("20", "appID", "app1", "authKeyID", "k1", "appPackageName", ctx.getPackageName(), "sigAlg",
				"SHA256withRSA", "signature", "c2ln");
		// the licence server's refusal (Robolectric lists no running task, which answers 10025 first)
		await(() -> String.valueOf(Result.getPayResult()).contains("\"初始化应用失败\""));
		code(10025, JSON.parseObject(Result.getPayResult()));
		assertEquals(0, new AppLicenceDao(ctx).getCount());

		// An empty account is refused with 10004, and a loginRequest that state 1 never issued
		// with 10005.
		code(10004, run("1", "accountUID", ""));
		code(10005, run("2", "accountUID", "alice", "loginRequest", "forged", "authKeyID", "k1", "sigAlg", "x",
				"signature", "c2ln"));
		String token = login("alice");
		// The token decodes from Base64 to the package name, "&", the account and "&" followed by
		// more.
		assertTrue(new String(Base64.decode(token)).startsWith(ctx.getPackageName() + "&alice&"));
		assertEquals("alice", new AccountDao(ctx).getLoginAccount().getName());
		code(10009, run("14", "tokenID", token));

		String licence = "应用授权许可码非法或已过期，请联系商务重新申请";
		JSONObject a = run("8", "tokenID", token, "appID", "app1", "bizSN", "b1", "randomNumber", "r1");
		// With no licence stored, certificate login fails with the licence message behind its
		// prefix and code 10011.
		assertEquals("证书登录失败:" + licence, a.getString("returnMsg"));
		code(10011, a);
		code(10012, run("9", "tokenID", token, "appID", "app1", "bizSN", "b1", "message", "m", "msgWrapper", "0"));
		code(10013, run("10", "tokenID", token, "appID", "app1", "scanMode", "0", "QRContent",
				"\"serviceUrl\":\"http://127.0.0.1:18080/umsp/ScanService\",\"actionName\":\"QRLogin\",\"bizSN\":\"b1\",\"randomNumber\":\"r1\""));
		code(10011, run("12"));

		code(0, run("3", "tokenID", token));
		// Logging out twice: the second call finds the token already spent and answers 10006.
		code(10006, run("3", "tokenID", token));
		a = run("8", "tokenID", token, "appID", "app1", "bizSN", "b1", "randomNumber", "r1");
		// After logout the same state 8 call fails on the token rather than on the licence, so the
		// token is checked before the licence.
		assertEquals("证书登录失败:登录令牌非法,无法操作", a.getString("returnMsg"));
	}

	@Test
	public void rsaCertApplyQueriesChecksAndEnvelope() throws Exception {
		String token = login("alice");
		String id = apply(token, RSA, "12345678");
		assertEquals(id, run("14", "tokenID", token).getJSONObject("result").getJSONArray("certids").getString(0));
		String cert = run("15", "certID", id).getJSONObject("result").getString("cert");
		// Unknown certificate ids such as 999 answer 10009 across states 15, 18, 19 and 6.
		code(10009, run("15", "certID", "999"));
		// Item 17 of the certificate detail is the subject name that was sent as commonName.
		assertEquals("张三", run("16", "cert", cert, "itemNo", "17").getJSONObject("result").getString("certItem"));
		code(10009, run("16", "cert", "bm90IGEgY2VydA==", "itemNo", "17"));
		assertEquals("SF" + ID, run("17", "cert", cert, "oid", "1.2.156.10260.4.1.1").getJSONObject("result")
				.getString("certExt"));
		code(10009, run("17", "cert", cert, "oid", "1.2.3.4"));
		code(0, run("18", "certID", id));
		code(10009, run("18", "certID", "999"));

		Cert c = new CertDao(ctx).getCertByID(Integer.parseInt(id));
		// Signs "hello" locally with the stored keystore and the certificate password so state 19
		// has a genuine signature to verify; changing one letter of the message gives 10023.
		String sig = Base64.toBase64String(new javasafeengine().signMessage("hello".getBytes(), c.getKeystore(), "", 0,
				"12345678"));
		code(0, run("19", "message", "hello", "sigAlg", "SHA256withRSA", "signature", sig, "certID", id, "msgWrapper", "0"));
		code(10023, run("19", "message", "hellO", "sigAlg", "SHA256withRSA", "signature", sig, "certID", id,
				"msgWrapper", "0"));
		code(10009, run("19", "message", "hello", "sigAlg", "SHA256withRSA", "signature", sig, "certID", "999",
				"msgWrapper", "0"));

		// State 21 envelope-encrypts to the certificate and state 22 opens it with the password; a
		// wrong password answers 10028.
		String env = run("21", "message", "机密 data", "certID", id).getJSONObject("result").getString("encryptData");
		assertEquals("机密 data", run("22", "encryptData", env, "certID", id, "certPwd", "12345678")
				.getJSONObject("result").getString("message"));
		code(10028, run("22", "encryptData", env, "certID", id, "certPwd", "wrong-pwd"));

		JSONObject item = run("24", "tokenID", token).getJSONObject("result").getJSONArray("certList").getJSONObject(0);
		assertEquals("张三", item.getString("commonName"));
		code(10031, run("24", "tokenID", "bm8mdG9rZW4="));
		// State 25 downloads again the request listed by state 24, under a new password and a new
		// certID whose certificate differs from the first.
		JSONObject a = run("25", "tokenID", token, "requestNumber", item.getString("requestNumber"), "commonName", "张三",
				"certType", RSA, "certPwd", "abcdefgh");
		String id2 = a.getJSONObject("result").getString("certID");
		assertNotEquals(cert, run("15", "certID", id2).getJSONObject("result").getString("cert"));
		code(10032, run("25", "tokenID", token, "requestNumber", "none", "commonName", "张三", "certType", RSA,
				"certPwd", "abcdefgh"));

		// After the change the old password fails with 10008; state 7 then removes the
		// certificate, so repeating it answers 10009 and the list still starts with the first id.
		code(0, run("6", "tokenID", token, "certID", id2, "oldCertPwd", "abcdefgh", "newCertPwd", "87654321"));
		code(10008, run("6", "tokenID", token, "certID", id2, "oldCertPwd", "abcdefgh", "newCertPwd", "x"));
		code(10009, run("6", "tokenID", token, "certID", "999", "oldCertPwd", "abcdefgh", "newCertPwd", "x"));
		code(10008, run("7", "tokenID", token, "certID", id2, "certPwd", "abcdefgh"));
		code(0, run("7", "tokenID", token, "certID", id2, "certPwd", "87654321"));
		code(10009, run("7", "tokenID", token, "certID", id2, "certPwd", "87654321"));
		assertEquals(id, run("14", "tokenID", token).getJSONObject("result").getJSONArray("certids").getString(0));

		// Leaves the dialog unanswered; the pending rows must not hold a private key.
		apply(token, RSA, "");
		password(null, null);
		for (Cert pending : new CertDao(ctx).getAllCerts("alice"))
			assertEquals("", pending.getPrivatekey());
	}

	/** Fills in the next password dialog; with no passwords, just waits for it. */
	void password(String p1, String p2) throws Exception {
		AlertDialog before = dialog;
		// Waits for a dialog other than the one handled last, since the old one stays the latest
		// until another is shown.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (p1 == null) {
			return;
		}
		((EditText) d.findViewById(MResource.getIdByName(ctx, "id", "et_prikey_password"))).setText(p1);
		((EditText) d.findViewById(MResource.getIdByName(ctx, "id", "et_prikey_password2"))).setText(p2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the toast for this attempt is shown before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sm2CertWithThePasswordAskedAndBack() throws Exception {
		String token = login("bob");
		apply(token, SM2, "");
		password(null, null);
		// Backing out of the password dialog answers 10030.
		activity.onBackPressed();
		code(10030, JSON.parseObject(Result.getPayResult()));

		apply(token, SM2, "");
		password("short", "short");
		assertEquals("无效的证书密码", ShadowToast.getTextOfLatestToast());
		password("sm2-pass1", "sm2-pass2");
		assertEquals("两次输入的证书密码不一致", ShadowToast.getTextOfLatestToast());
		password("sm2-pass1", "sm2-pass1");
		await(() -> Result.getPayResult() != null);
		String id = JSON.parseObject(Result.getPayResult()).getJSONObject("result").getString("certID");

		code(0, run("18", "certID", id));
		Cert c = new CertDao(ctx).getCertByID(Integer.parseInt(id));
		// Loads the container's signature certificate into ShcaCciStd.gSdk, which getP7SMSignature
		// is then given.
		ShcaCciStd.gSdk.readSM2SignatureCert(c.getContainerid());
		String sig = Base64.toBase64String(javasafeengine.getP7SMSignature(ShcaCciStd.gSdk,
				Base64.toBase64String("hello".getBytes()), "sm2-pass1", c.getCertsn(), ""));
		code(0, run("19", "message", "hello", "sigAlg", "SM3WithSM2", "signature", sig, "certID", id, "msgWrapper", "0"));
		code(10023, run("19", "message", "hellO", "sigAlg", "SM3WithSM2", "signature", sig, "certID", id, "msgWrapper",
				"0"));
		String sm2 = run("21", "message", "机密 data", "certID", id).getJSONObject("result").getString("encryptData");
		assertEquals("机密 data", run("22", "encryptData", sm2, "certID", id, "certPwd", "sm2-pass1")
				.getJSONObject("result").getString("message"));
		assertEquals("数据解密失败:证书密码错误", run("22", "encryptData", sm2, "certID", id, "certPwd", "wrong-pwd")
				.getString("returnMsg"));
		byte[] tampered = Base64.decode(sm2);
		// Flipping one bit of the last byte gives a different error message from the
		// wrong-password case.
		tampered[tampered.length - 1] ^= 1;
		assertEquals("数据解密失败:密文校验失败", run("22", "encryptData", Base64.toBase64String(tampered), "certID", id,
				"certPwd", "sm2-pass1").getString("returnMsg"));
		code(10008, run("6", "tokenID", token, "certID", id, "oldCertPwd", "wrong-pwd", "newCertPwd", "x"));
		code(0, run("6", "tokenID", token, "certID", id, "oldCertPwd", "sm2-pass1", "newCertPwd", "sm2-pass3"));
		code(0, run("7", "tokenID", token, "certID", id, "certPwd", "sm2-pass3"));
	}

	@Test
	public void faceFlowsStartTheFaceScreens() throws Exception {
		// State 5 passes the extras on to AuthMainActivity under other names, certtype, validity,
		// certpwd, loginAccount and loginId, then finishes itself.
		start("5", "tokenID", "dA==", "certType", RSA, "OCRFlag", "false", "validity", "2", "certPwd", "12345678",
				"personName", "张三", "personID", ID);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(RSA + "|2|12345678|张三|" + ID, next.getStringExtra("certtype") + "|" + next.getStringExtra("validity")
				+ "|" + next.getStringExtra("certpwd") + "|" + next.getStringExtra("loginAccount") + "|"
				+ next.getStringExtra("loginId"));
		assertTrue(activity.isFinishing());

		start("23", "OCRFlag", "true", "copyIDPhoto", "cGhvdG8=", "personName", "张三", "personID", ID, "authFlag", "false");
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CardScanActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dao|false", next.getStringExtra("isFaceAuth") + "|" + next.getStringExtra("authFlag"));
		assertEquals("cGhvdG8=", CardScanActivity.strCopyIDPhoto);
	}

	/** DaoScanActivity for a scanned action (extras as MainActivity gives them); DaoActivity runs it. */
	String scan(String type, String message, String... extras) throws Exception {
		Intent intent = new Intent(ctx, DaoScanActivity.class).putExtra("OperateState", "3").putExtra("ServiecNo", "b1")
				.putExtra("AppName", "app1").putExtra("ScanMode", "0").putExtra("ScanType", type)
				.putExtra("CallbackURL", "http://127.0.0.1:18080/umsp/ScanService").putExtra("OriginInfo", message)
				.putExtra("IsJson", "isJson").putExtra("CertPwd", "12345678");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		DaoScanActivity s = Robolectric.buildActivity(DaoScanActivity.class, intent).setup().get();
		// An activity that finished at once, as for QRPay, started no DaoActivity and has nothing
		// to hand back.
		Intent dao = s.isFinishing() ? null : shadowOf(s).getNextStartedActivityForResult().intent;
		if (dao != null) {
			Intent answer = null;
			// "forged" as the first extra name skips DaoActivity and replies with a made-up
			// signature and the given certificate.
			if ("forged".equals(extras.length > 0 ? extras[0] : "")) {
				answer = new Intent().putExtra("OriginInfo", message).putExtra("Sign", "AAAA").putExtra("Cert", extras[1]);
			} else {
				Activity d = Robolectric.buildActivity(DaoActivity.class, dao).setup().get();
				await(d::isFinishing);
				answer = shadowOf(d).getResultIntent();
			}
			shadowOf(s).receiveResult(dao, Activity.RESULT_OK, answer);
		}
		await(s::isFinishing);
		// Answers resultCode/Code, e.g. "-1/0" for RESULT_OK with Code 0 and "0/1" for
		// RESULT_CANCELED with Code 1; Code reads -1 if missing.
		return shadowOf(s).getResultCode() + "/" + shadowOf(s).getResultIntent().getIntExtra("Code", -1);
	}

	@Test
	public void scanRunsThroughDaoActivityAndTheScanService() throws Exception {
		String id = apply(login("carol"), RSA, "12345678");
		Cert c = new CertDao(ctx).getCertByID(Integer.parseInt(id));
		String ok = Activity.RESULT_OK + "/0";
		assertEquals(ok, scan("Login", "r-2017"));
		assertEquals(ok, scan("Sign", "pay 100", "MsgWrapper", "1"));
		assertEquals(ok, scan("SignEx", "m1,m2,", "MsgWrapper", "0"));
		String env = javasafeengine.envelopEncrypt("secret".getBytes(), new javasafeengine().getCertFromBuffer(
				Base64.decode(c.getCertificate())));
		assertEquals(ok, scan("EnvelopeDecrypt", env, "CertSN", c.getCertsn()));
		String cancel = Activity.RESULT_CANCELED + "/1";
		assertEquals(cancel, scan("Sign", "pay 100", "forged", c.getCertificate()));
		assertEquals(cancel, scan("QRPay", "x"));
	}
}
