/*
 * Runs the face-verification flow under Robolectric: AuthMainActivity checks the form and starts
 * PictureActivity, which starts ResultActivity, which either applies for and stores a certificate
 * or reports the person, writing the static Result pay result. next consumes each started intent
 * and builds that activity, await polls until a value is non-null, and waiter blocks a thread on
 * UniTrust.sLock to show the answer notifies it. setUp clears Result and ShcaCciStd.gSdk because
 * both are static and would carry over between tests.
 */
package com.dalvavex.szt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alderel.javasafeengine;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.CertDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.dao.Result;
import com.alderel.umplus.dao.UniTrust;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.ShcaCciStd;
import com.alderel.umplus.util.PKIUtil;
import com.dalvavex.szt.activity.AuthMainActivity;
import com.dalvavex.szt.activity.PictureActivity;
import com.dalvavex.szt.activity.ResultActivity;
import com.dalvavex.szt.struct.PersonTask;
import com.facefr.util.CheckPermServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.function.Supplier;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FaceFlowTest {

    private static final String NAME = "张三";
    private static final String ID = "310101199001011234";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.ensureStarted();
        Result.setPayResult(null);
        ShcaCciStd.gSdk = null;
    }

    /**
     * A null from the supplier means not yet, which is why the boolean waits below map false to
     * null; after 400 rounds of 25 ms the last toast goes into the error to show where the flow
     * stopped.
     */
    private static <T> T await(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = s.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Builds the activity the flow started next, which must be of class c. */
    private <T extends Activity> T next(Class<T> c) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call to next moves one
        // step along the flow.
        Intent i = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Building from the started intent keeps the extras that the previous screen passed on.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static JSONObject answer() throws InterruptedException {
        return JSONObject.fromObject(await(Result::getPayResult));
    }

    private <T extends View> T view(Window w, String id) {
        return w.findViewById(MResource.getIdByName(app, "id", id));
    }

    /**
     * Adds the login account with a fixed name and identity; after a successful certificate flow a
     * status of 1 becomes 2, as the RSA test asserts.
     */
    private void storeAccount(int status) {
        Account a = new Account();
        a.setName("alice");
        a.setStatus(status);
        a.setIdentityName(NAME);
        a.setIdentityCode(ID);
        new AccountDao(app).addAccount(a);
    }

    private static Thread waiter() throws InterruptedException {
        Thread t = new Thread(() -> {
            synchronized (UniTrust.sLock) {
                try {
                    UniTrust.sLock.wait();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        });
        t.start();
        // The flow must not start until the thread is really waiting, or a notify sent first would
        // be missed and the join would time out.
        while (t.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return t;
    }

    /** The cert row the download stores, read before the main looper runs the saving step. */
    private Cert pendingCert() throws InterruptedException {
        await(() -> ShadowDialog.getShownDialogs().size() > 1 ? true : null); // the apply has started
        // Sleeps without idling the main looper; get(0) throws if no row appears within the 400
        // rounds.
        for (int i = 0; i < 400 && new CertDao(app).getAllCerts("alice").isEmpty(); i++) {
            Thread.sleep(25);
        }
        return new CertDao(app).getAllCerts("alice").get(0);
    }

    @Test
    public void rsaCertByFaceIsAppliedDownloadedStoredAndAnswered() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        storeAccount(1);
        // Started before the flow so the notify on UniTrust.sLock has a waiter; the join then
        // shows it was woken.
        Thread caller = waiter();
        AuthMainActivity auth = Robolectric.buildActivity(AuthMainActivity.class, new Intent(app, AuthMainActivity.class)
                .putExtra("certtype", "个人移动证书_ALDEREL").putExtra("certpwd", "12345678")).setup().get();
        view(auth.getWindow(), "login_btn_next").performClick();
        next(PictureActivity.class);
        next(ResultActivity.class);
        assertEquals("", pendingCert().getPrivatekey()); // the key is not kept in the database
        JSONObject res = answer();
        assertEquals(0, res.getInt("returnCode"));
        caller.join(5000);
        assertFalse(caller.isAlive());

        Cert cert = new CertDao(app).getCertByID(res.getJSONObject("result").getInt("certID"));
        assertEquals(Cert.STATUS_DOWNLOAD_CERT, cert.getStatus());
        assertEquals(Cert.STATUS_UPLOAD_CERT, cert.getUploadstatus());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The stored keystore is Base64 PKCS12 opened with the certificate password; the
        // certificate under its first alias carries the ID extension and the name as item 17.
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(cert.getKeystore())), "12345678".toCharArray());
        X509Certificate x = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        assertEquals("SF" + ID, new javasafeengine().getCertExtInfo("1.2.156.10260.4.1.1", x));
        assertEquals(NAME, new javasafeengine().getCertDetail(17, x.getEncoded()));
        // verifyCertificate answers 1 for a certificate that checks against its stored chain,
        // while the SM2 check in the next test answers 0.
        assertEquals(1, PKIUtil.verifyCertificate(cert.getCertificate(), cert.getCertchain()));
        Account a = new AccountDao(app).getLoginAccount();
        assertEquals(2, a.getStatus());
        assertEquals(NAME, a.getIdentityName());
    }

    @Test
    public void sm2CertAsksForItsPasswordInADialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        storeAccount(3);
        // identity locked (status 3) and permission granted: the form submits itself
        Robolectric.buildActivity(AuthMainActivity.class, new Intent(app, AuthMainActivity.class)
                .putExtra("certtype", "个人移动证书_ALDEREL_SM2")).setup();
        // No certpwd is passed, so after the download a password dialog asks for one.
        next(PictureActivity.class);
        next(ResultActivity.class);
        // ProgressDialog is itself an AlertDialog and shows first, so the wait skips it to reach
        // the password dialog.
        AlertDialog d = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null
                : ShadowAlertDialog.getLatestAlertDialog());
        EditText p1 = view(d.getWindow(), "et_prikey_password");
        EditText p2 = view(d.getWindow(), "et_prikey_password2");
        // Each row is password, repeat and expected toast: a seven-character password, an empty
        // repeat, two different passwords, then a matching pair that completes the download.
        String[][] tries = {{"1234567", "12345678", "无效的证书密码"}, {"12345678", "", "无效的重复证书密码"},
                {"12345678", "87654321", "两次输入的证书密码不一致"}, {"abcdefgh", "abcdefgh", "证书已下载成功"}};
        for (String[] t : tries) {
            p1.setText(t[0]);
            p2.setText(t[1]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> t[2].equals(ShadowToast.getTextOfLatestToast()) ? t : null);
        }
        Cert cert = new CertDao(app).getCertByID(answer().getJSONObject("result").getInt("certID"));
        // Signalg 2 marks the SM2 certificate; the chosen password unlocks its container, and item
        // 2 of its detail is the certsn.
        assertEquals(2, cert.getSignalg());
        assertEquals(0, ShcaCciStd.gSdk.verifyUserPin(cert.getContainerid(), "abcdefgh"));
        assertEquals(0, PKIUtil.verifySM2Certificate(cert.getCertificate(), cert.getCertchain()));
        assertEquals(cert.getCertsn(), new javasafeengine().getCertDetail(2, Base64.getDecoder().decode(cert.getCertificate())));
    }

    @Test
    public void sm2CertThatCannotBeSavedIsReportedAndNotMarkedDownloaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        storeAccount(1);
        AuthMainActivity auth = Robolectric.buildActivity(AuthMainActivity.class, new Intent(app, AuthMainActivity.class)
                .putExtra("certtype", "个人移动证书_ALDEREL_SM2").putExtra("certpwd", "12345678")).setup().get();
        view(auth.getWindow(), "login_btn_next").performClick();
        next(PictureActivity.class);
        next(ResultActivity.class);
        Cert cert = pendingCert();
        assertTrue(new File(app.getFilesDir(), cert.getContainerid() + ".sm2").delete()); // its key container is gone
        // Removing the container before the saving step makes the save fail: the toast shows, the
        // progress dialog closes, the row stays at STATUS_UPLOAD_PKCS10 and no answer is written.
        await(() -> "保存证书失败".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Cert.STATUS_UPLOAD_PKCS10, new CertDao(app).getCertByID(cert.getId()).getStatus());
        assertEquals(null, Result.getPayResult());
    }

    @Test
    public void lockedAccountWithAuthFlagFalseSubmitsOnce() throws Exception {
        storeAccount(3);
        Intent i = new Intent(app, AuthMainActivity.class).putExtra("authFlag", "false");
        Robolectric.buildActivity(AuthMainActivity.class, i).setup().get()
                .onRequestPermissionsResult(0, CheckPermServer.PERMISSION_LAUNCH, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the permission already granted the second activity submits during setup; two
        // dialogs in all show that neither submitted twice.
        Robolectric.buildActivity(AuthMainActivity.class, i).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Each submission starts one activity, so two started intents are taken.
        for (int n = 0; n < 2; n++) {
            await(() -> shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void faceAuthAnswersThePersonWithoutLogin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // authFlag "false" with a name and ID passed in: the form submits itself
        Robolectric.buildActivity(AuthMainActivity.class, new Intent(app, AuthMainActivity.class).putExtra("isFaceAuth", "dao")
                .putExtra("authFlag", "false").putExtra("loginAccount", NAME).putExtra("loginId", ID)).setup();
        next(PictureActivity.class);
        next(ResultActivity.class);
        // With isFaceAuth "dao" the answer carries the name and ID from the form, with no stored
        // account.
        JSONObject res = answer();
        assertEquals(0, res.getInt("returnCode"));
        assertEquals(NAME, res.getJSONObject("result").getString("personName"));
        assertEquals(ID, res.getJSONObject("result").getString("personID"));
    }

    @Test
    public void comparisonForATaskTheServerNeverIssuedFails() throws Exception {
        PersonTask task = new PersonTask();
        task.setStrPersonName(NAME);
        task.setStrPersonId(ID);
        task.setStrTaskGuid("not-issued");
        Robolectric.buildActivity(PictureActivity.class, new Intent(app, PictureActivity.class)
                .putExtra(AuthMainActivity.PERSONTASK, task).putExtra("isFaceAuth", "dao")).setup();
        // A task GUID the server never issued makes the comparison fail with 10029, and
        // ResultActivity finishes.
        ResultActivity result = next(ResultActivity.class);
        JSONObject res = answer();
        assertEquals(10029, res.getInt("returnCode"));
        assertEquals("人脸识别审核失败,流水号无效", res.getString("returnMsg"));
        assertTrue(result.isFinishing());
    }

    @Test
    public void formChecksNameAndIdAndBackCancels() throws Exception {
        AuthMainActivity auth = Robolectric.buildActivity(AuthMainActivity.class, new Intent(app, AuthMainActivity.class)
                .putExtra("isFaceAuth", "dao").putExtra("authFlag", "false")).setup().get();
        // Without the camera permission the activity first asks for it with request code 0.
        assertEquals(0, shadowOf(auth).getLastRequestedPermission().requestCode);
        // once granted, authFlag "false" submits the (empty) form
        auth.onRequestPermissionsResult(0, CheckPermServer.PERMISSION_LAUNCH, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("您尚未输入姓名，无法登录！", ShadowToast.getTextOfLatestToast());
        // Each row is name, ID and expected toast: a name with "!", an ID of one space, and a
        // 16-digit ID.
        String[][] tries = {{"张三!", "", "姓名只能包含中文、字母和数字，请重新输入！"}, {NAME, " ", "您尚未输入身份证号码，无法登录！"},
                {NAME, "3101011990010112", "身份证号码格式不正确，请重新输入！"}};
        for (String[] t : tries) {
            this.<EditText>view(auth.getWindow(), "person_name").setText(t[0]);
            this.<EditText>view(auth.getWindow(), "person_id").setText(t[1]);
            view(auth.getWindow(), "login_btn_next").performClick();
            assertEquals(t[2], ShadowToast.getTextOfLatestToast());
        }
        // Back answers 10030 to the caller and finishes the form.
        auth.onBackPressed();
        assertEquals(10030, JSONObject.fromObject(Result.getPayResult()).getInt("returnCode"));
        assertTrue(auth.isFinishing());
    }
}
