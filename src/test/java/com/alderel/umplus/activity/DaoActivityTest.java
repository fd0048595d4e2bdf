/*
 * Drives DaoActivity under Robolectric as a calling app would: an Intent carries OperateState, the
 * app name, the message and the certificate choice. The tests use 1 to login, 2 to sign, 3 to
 * batch sign and 4 to decrypt. Each test waits on the main looper until the activity finishes,
 * then reads the result Intent. Before each test, the account alice is stored, the static state of
 * DaoActivity and ShcaCciStd is cleared, and RSA or SM2 certificates from StandInCa are saved for
 * it. Further cases cover password errors, the certificate list and detail dialogs, the path when
 * no certificate is usable, and the app-name lookup.
 */
package com.alderel.umplus.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alderel.javasafeengine;
import com.alderel.sm2utils.JSm2Utils;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.AppInfoDao;
import com.alderel.umplus.dao.CertDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.ShcaCciStd;
import com.dalvavex.szt.activity.AuthMainActivity;
import com.intsig.idcardscancaller.CardScanActivity;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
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

import standin.StandInCa;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DaoActivityTest {
	/**
	 * PWD opens both kinds of certificate: the PKCS#12 store directly and the SM2 container after
	 * changePin. The SM2 type string is RSA plus _SM2.
	 */
	private static final String PWD = "pwd12345", ID = "310101199001011234", RSA = "个人移动证书_ALDEREL";
	private static final StandInCa CA = new StandInCa(StandInServer.PORT);
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AccountDao accounts = new AccountDao(ctx);
	private final CertDao certs = new CertDao(ctx);
	/**
	 * The activity most recently built by create, for tests that need the instance behind result.
	 */
	private DaoActivity last;

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
		Account a = new Account();
		a.setName("alice");
		a.setStatus(2);
		a.setIdentityName("张三");
		a.setIdentityCode(ID);
		a.setCopyIDPhoto("");
		accounts.addAccount(a);
		// These statics outlive any one activity, so each test resets them.
		DaoActivity.strCertSN = "";
		DaoActivity.strAccountName = "";
		ShcaCciStd.gSdk = null;
	}

	/** Stores alice's downloaded certificate for this device (CN Zhang San RSA, Li Si SM2) as ResultActivity does. */
	private Cert cert(boolean sm2) throws Exception {
		Map<String, String> ext = Map.of("1.2.156.10260.4.1.1", "SF" + ID, "1.2.156.112570.12.102", Build.SERIAL);
		Cert c = new Cert();
		X509Certificate x;
		if (sm2) {
			// The key pair lives in a container of the shared SDK. Saving needs the current PIN,
			// so the PIN is changed from 11111111 to PWD only after the certificate is stored.
			ShcaCciStd sdk = ShcaCciStd.getInstance(ctx);
			ShcaCciStd.shcaCciStdGenKeyPairRes k = sdk.genSM2KeyPair("11111111");
			String p10 = sdk.getSM2PKCS10("CN=Li Si", Base64.decode(k.pubkey), "11111111", k.containerID);
			x = CA.issueFromPkcs10(Base64.decode(p10), true, "Li Si", ext);
			c.setCertchain(StandInCa.pkcs7(StandInCa.SM2_CA_CERT));
			sdk.saveSM2SignatureCert(k.containerID, "11111111", Base64.toBase64String(x.getEncoded()));
			sdk.changePin(k.containerID, "11111111", PWD);
			c.setContainerid(k.containerID);
			c.setCerttype(RSA + "_SM2");
		} else {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			KeyPair kp = g.generateKeyPair();
			x = CA.issue(kp.getPublic(), "Zhang San", ext);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			// The key entry holds the user certificate followed by the CA, so the store carries
			// its own chain.
			ks.setKeyEntry("", kp.getPrivate(), PWD.toCharArray(), new Certificate[] { x, StandInCa.CA_CERT });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, PWD.toCharArray());
			c.setKeystore(Base64.toBase64String(out.toByteArray()));
			c.setCertchain(StandInCa.chainPkcs7());
			c.setCerttype(RSA);
		}
		// The hex serial from getCertDetail item 2 becomes both envsn and certsn; the decrypt test
		// later selects a certificate by this value.
		c.setEnvsn(new javasafeengine().getCertDetail(2, x.getEncoded()));
		c.setCertsn(c.getEnvsn());
		c.setStatus(Cert.STATUS_DOWNLOAD_CERT);
		c.setCertificate(Base64.toBase64String(x.getEncoded()));
		certs.addCert(c, "alice");
		return c;
	}

	private static X509Certificate x509(Cert c) throws Exception {
		return JSm2Utils.getX509CertFromBuffer(c.getCertificate());
	}

	/** Creates DaoActivity (app UTest) with OperateState state and the extras (name, value, ...). */
	private DaoActivity create(String state, String... extras) {
		Intent i = new Intent(ctx, DaoActivity.class).putExtra("OperateState", state).putExtra("AppName", "UTest");
		// Extras come as name, value pairs, so an odd count indexes past the end. They are added
		// after AppName, so an AppName extra replaces UTest.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return last = Robolectric.buildActivity(DaoActivity.class, i).setup().get();
	}

	/** create, then runs its posted work until the certificate is shown. */
	private DaoActivity start(String state, String... extras) throws Exception {
		DaoActivity a = create(state, extras);
		// text returns null when the view is absent, which also ends the wait.
		until(() -> a.isFinishing() || !"".equals(text(a, "textCertView")));
		return a;
	}

	/** The extras of the RESULT_OK answer with Code 0. */
	private Bundle result(String state, String... extras) throws Exception {
		DaoActivity a = start(state, extras);
		until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Bundle b = shadowOf(a).getResultIntent().getExtras();
		assertEquals(0, b.getInt("Code"));
		return b;
	}

	/** Runs the main looper until done holds or 10 s pass. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and idles the main looper each round; on timeout it just returns,
		// leaving the failure to the caller's next assertion.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> T view(Object in, String id) {
		int n = MResource.getIdByName(RuntimeEnvironment.getApplication(), "id", id);
		return in instanceof Activity ? ((Activity) in).findViewById(n) : ((android.app.Dialog) in).findViewById(n);
	}

	private static String text(Object in, String id) {
		TextView t = view(in, id);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void loginSignsTheRandomNumber() throws Exception {
		for (Cert c : new Cert[] { cert(false), cert(true) }) {
			Bundle b = result("1", "OriginInfo", "r4nd0m", "ServiecNo", "S1", "CertID", "" + c.getId(), "CertPwd", PWD);
			assertEquals(c.getCertificate(), b.getString("Cert"));
			assertEquals(c.getCerttype(), b.getString("CertType"));
			// For RSA, ContainerID and CertSN come back empty and the signature is raw; for SM2,
			// they carry the container and serial, and the signature is PKCS#7.
			assertEquals(RSA.equals(c.getCerttype()) ? "" : c.getContainerid(), b.getString("ContainerID"));
			assertEquals("00000000-0000-0000-0000-000000000003", b.getString("AppID"));
			assertEquals(ID, b.getString("UniqueID"));
			assertEquals("S1", b.getString("ServiecNo"));
			assertEquals(RSA.equals(c.getCerttype()) ? "" : c.getCertsn(), b.getString("CertSN"));
			byte[] sig = Base64.decode(b.getString("Sign"));
			assertTrue(RSA.equals(c.getCerttype()) ? javasafeengine.verifyMessage("r4nd0m".getBytes(), sig, x509(c))
					: javasafeengine.verifyP7Signature(sig, "r4nd0m".getBytes(), x509(c)));
		}
	}

	@Test
	public void signPlainOrPkcs7() throws Exception {
		Cert rsa = cert(false), sm2 = cert(true);
		// Without CertSN the RSA signature is raw; with CertSN, both kinds give PKCS#7 and the
		// serial is echoed back.
		Bundle b = result("2", "OriginInfo", "合同", "CertID", "" + rsa.getId(), "CertPwd", PWD);
		assertTrue(javasafeengine.verifyMessage("合同".getBytes(), Base64.decode(b.getString("Sign")), x509(rsa)));
		for (Cert c : new Cert[] { rsa, sm2 }) {
			b = result("2", "OriginInfo", "合同", "CertSN", c.getCertsn(), "CertID", "" + c.getId(), "CertPwd", PWD);
			assertTrue(javasafeengine.verifyP7Signature(Base64.decode(b.getString("Sign")), "合同".getBytes(), x509(c)));
			assertEquals(c.getCertsn(), b.getString("CertSN"));
		}
	}

	@Test
	public void batchSignShowsTheMessagesDecoded() throws Exception {
		Cert rsa = cert(false), sm2 = cert(true);
		DaoActivity.strCertSN = rsa.getCertsn(); // left by an earlier call: not this call's cert serial
		String m1 = Base64.toBase64String("你好".getBytes()), m2 = Base64.toBase64String("世界".getBytes());
		Bundle b = result("3", "OriginInfo", m1 + "," + m2 + ",", "IsSignEx", "1", "ScanSDKDao", "1", "CertID", "" + rsa.getId(), "CertPwd", PWD);
		// Base64 entries are shown decoded, one per line, without the trailing comma.
		assertEquals("你好\n世界", text(last, "textOrgView"));
		assertEquals("isSignEx", b.getString("IsSignEx"));
		// The leftover static serial must not appear in this answer.
		assertEquals("", b.getString("CertSN"));
		// The signature covers the joined Base64 text minus its final comma, not the decoded
		// messages.
		assertTrue(javasafeengine.verifyMessage((m1 + "," + m2).getBytes(), Base64.decode(b.getString("Sign")), x509(rsa)));

		String json = "{\"a\":1},{\"b\":2},";
		// With IsJson the entries are shown as given rather than Base64-decoded, and the SM2
		// certificate gives a PKCS#7 signature.
		b = result("3", "OriginInfo", json, "IsSignEx", "1", "IsJson", "1", "ScanSDKDao", "1", "CertID", "" + sm2.getId(), "CertPwd", PWD);
		assertEquals("{\"a\":1}\n{\"b\":2}", text(last, "textOrgView"));
		assertTrue(javasafeengine.verifyP7Signature(Base64.decode(b.getString("Sign")), "{\"a\":1},{\"b\":2}".getBytes(), x509(sm2)));
	}

	@Test
	public void decryptOpensTheEnvelopeOfTheCertSN() throws Exception {
		Cert sm2 = cert(true);
		Cert rsa = cert(false);
		String env = javasafeengine.envelopEncrypt("机密".getBytes(), x509(rsa));
		// With no CertID, the certificate is found by CertSN, here upper-cased, and Sign carries
		// the decrypted text.
		Bundle b = result("4", "OriginInfo", env, "CertSN", rsa.getCertsn().toUpperCase(), "CertPwd", PWD);
		assertEquals("机密", b.getString("Sign"));
		assertEquals("isDecrypt", b.getString("IsDecrypt"));
		// An SM2 envelope is plain JSm2Utils encryption under the certificate's public key,
		// encoded in Base64.
		env = Base64.toBase64String(JSm2Utils.encrypt(JSm2Utils.getPublicKey(x509(sm2)), "机密".getBytes()));
		assertEquals("机密", result("4", "OriginInfo", env, "CertSN", sm2.getCertsn(), "CertPwd", PWD).getString("Sign"));
	}

	@Test
	public void passwordRulesBackAndUnknownApp() throws Exception {
		for (Cert c : new Cert[] { cert(false), cert(true) }) {
			DaoActivity a = start("2", "OriginInfo", "m", "CertID", "" + c.getId(), "CertPwd", "wrong");
			assertEquals("证书密码错误", ShadowToast.getTextOfLatestToast());
			// A wrong password only raises a toast; the activity stays open for another try.
			assertFalse(a.isFinishing());
		}
		DaoActivity a = start("1", "OriginInfo", "m");
		view(a, "btn_loign_ok").performClick();
		assertEquals("请输入证书密码", ShadowToast.getTextOfLatestToast());
		view(a, "btn_loign_back").performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// getIntExtra defaults to 0, so reading 1 shows that the back button set Code itself.
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("Code", 0));

		a = create("1", "AppName", "NoSuchApp");
		assertEquals("非法应用", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("Code", 0));
	}

	@Test
	public void certChoiceAndDetailDialogs() throws Exception {
		Cert rsa = cert(false), sm2 = cert(true);
		DaoActivity a = start("1", "OriginInfo", "m");
		assertEquals("Zhang San", text(a, "textCertView"));
		String[][] want = { { "SHA256WITHRSA", "CN=Zhang San", "CN=Stand-in Test CA,O=standin,C=CN" },
				{ "SM3WithSM2", "CN=Li Si", "C=CN,O=standin,CN=Stand-in Test SM2 CA" } };
		// Row 0 is the RSA certificate and row 1 the SM2 one; each pick must close the list and
		// change what the detail dialog shows.
		for (int n = 1; n >= 0; n--) {
			view(a, "btnCertView").performClick();
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请选择证书", shadowOf(list).getTitle());
			ListView lv = view(list, "certlist");
			assertEquals(2, lv.getAdapter().getCount());
			lv.performItemClick(null, n, n);
			assertFalse(list.isShowing());
			view(a, "textCertView").performClick();
			AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("证书明细", shadowOf(detail).getTitle());
			Cert c = n == 0 ? rsa : sm2;
			assertEquals(c.getCertsn(), text(detail, "tvcertsn"));
			assertEquals(want[n][0], text(detail, "tvsignalg"));
			assertEquals(want[n][1], text(detail, "tvsubject"));
			assertEquals(want[n][2], text(detail, "tvissue"));
			assertEquals("SF" + ID, text(detail, "tvcertunicode"));
			// The key size row is shown only for RSA; row 12 stays hidden for both.
			assertEquals(n == 0 ? View.VISIBLE : View.GONE, view(detail, "relativeLayoutKeySize").getVisibility());
			assertEquals(View.GONE, view(detail, "relativeLayout12").getVisibility());
		}
	}

	@Test
	public void noUsableCertStartsTheWayToGetOne() throws Exception {
		Cert c = cert(false);
		c.setStatus(Cert.STATUS_UPLOAD_PKCS10);
		certs.updateCert(c, "alice");
		Class<?>[] want = { CardScanActivity.class, AuthMainActivity.class, CardScanActivity.class };
		for (int n = 0; n < 3; n++) {
			Account acc = accounts.getLoginAccount();
			// n = 0 has no ID photo and goes to CardScanActivity. n = 1 has a photo and status 3,
			// and goes to AuthMainActivity with the identity code as loginId. n = 2 has a photo
			// and status 1, and goes back to CardScanActivity.
			acc.setCopyIDPhoto(n == 0 ? "" : "photo");
			acc.setStatus(n == 2 ? 1 : 3);
			accounts.update(acc);
			DaoActivity a = start("2", "OriginInfo", "m");
			assertEquals("无证书", text(a, "textCertView"));
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(want[n].getName(), next.getComponent().getClassName());
			assertEquals("dao", next.getStringExtra("message"));
			assertEquals(n == 1 ? ID : null, next.getStringExtra("loginId"));
		}
	}

	@Test
	public void appNameFromTheServiceAndAccountSwitchLogsOut() throws Exception {
		cert(false);
		String app = "00000000-0000-0000-0000-000000000006";
		long begin = System.currentTimeMillis();
		DaoActivity a = start("1", "OriginInfo", "m", "AppName", app);
		// The app lookup must run off the UI thread: start returns within 2 s, and the name
		// arrives later through the looper.
		assertTrue("the app lookup held the UI thread", System.currentTimeMillis() - begin < 2000);
		until(() -> "网上办事大厅".equals(text(last, "textAppView")));
		assertEquals("网上办事大厅", text(a, "textAppView"));
		assertEquals("网上办事大厅", new AppInfoDao(ctx).getAppInfoByAppID(app.replace("-", "")).getName());

		a = create("1", "OriginInfo", "m", "AccountName", "bob");
		// An AccountName other than the logged-in alice sets alice's status to -1, and the
		// activity stays open.
		assertEquals(-1, accounts.getLoginAccount().getStatus());
		assertFalse(a.isFinishing());
	}
}
