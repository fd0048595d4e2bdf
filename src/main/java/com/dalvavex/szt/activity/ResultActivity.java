/*
 * Shows the outcome of a face-verification run and, after a successful run that did not come from
 * the face-auth entry, applies for, downloads and stores a personal certificate. The verification
 * result comes through mHandler from an upload thread started in onCreate. showAuthResult renders
 * it, and btnResultControl then either continues straight into OnNextBtnClick or reports failure
 * and finishes. The certificate path runs on worker threads: a real-time application carrying a
 * freshly generated PKCS#10 request (RSA or SM2), a delayed download, local storage through
 * saveCert and uploadCertStatus, then status and personal-info calls. Results reach a waiting
 * caller through Result.setPayResult followed by notify on UniTrust.sLock. The key material made
 * while building the request (mKeyPair, mContainerid) must still be held when the certificate is
 * saved.
 */
package com.dalvavex.szt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facefr.so.InvokeSoLib;
import com.dalvavex.szt.instance.UploadPhotoThread;
import com.dalvavex.szt.struct.NV21PhotoBufParam;
import com.dalvavex.szt.struct.OFDataParam;
import com.dalvavex.szt.struct.PersonTask;
import com.dalvavex.szt.util.App;
import com.dalvavex.szt.util.Base64ImgUtil;
import com.dalvavex.szt.util.BmpUtil;
import com.dalvavex.szt.util.CustomProgressDialog;
import com.alderel.JShcaCciStd.shcaCciStdGenKeyPairRes;
import com.alderel.PKCS10CertificationRequest;
import com.alderel.javasafeengine;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.CertDao;
import com.alderel.umplus.dao.LogDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.dao.Result;
import com.alderel.umplus.dao.UniTrust;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.model.Cert;
import com.alderel.umplus.model.DownloadCertResponse;
import com.alderel.umplus.model.GetPersonalInfo;
import com.alderel.umplus.model.OperationLog;
import com.alderel.umplus.model.ShcaCciStd;
import com.alderel.umplus.util.CommonConst;
import com.alderel.umplus.util.WebClientUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sf.json.JSONObject;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

public class ResultActivity extends Activity {
    static {
        // Registering the provider at position 1 gives it the highest preference, so later lookups
        // by name such as KeyPairGenerator "RSA", KeyStore "PKCS12" and CertificateFactory "X.509"
        // resolve to it first. If a provider of that name is already installed, the call leaves
        // the list unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Shared across instances because it is static. onCreate clears it, and so does every failure
     * handled in btnResultControl.
     */
    public static String strPhoto = "";
    /**
     * Read by OnNextBtnClick at the moment it sends the real-time application, as the signature
     * parameter. The initializer is overwritten with an empty string at the end of onCreate.
     */
    public static String strSignature = "signer";

    /**
     * Scratch stream for the NV21-to-JPEG conversion in _getBestPhotoFromBottom. It is closed in
     * that method's finally block and replaced on each call.
     */
    private ByteArrayOutputStream mOutStream;

    private CustomProgressDialog mProgressDialog = null;
    /**
     * Epoch milliseconds of the last startThread call, and -1 until the first one.
     */
    private long lastConTime = -1;

    /**
     * The single ProgressDialog shared by showProgDlg, changeProgDlg and closeProgDlg. showProgDlg
     * replaces the reference, so only the most recent dialog can be changed or closed through it.
     */
    private ProgressDialog progDialog = null;
    private Bitmap mBMPTemp = null;
    private YuvImage mYuvImg = null;

    /**
     * Filled by uploadCertStatus with the stored row's id as text. ApplyCertSuccess then returns
     * it to the caller as certID.
     */
    private String strResultCertId = "";//证书ID

    private PersonTask person = null;
    private String mAccount = "";
    private Bitmap mHeadPhoto = null;
    private String strCertType = "";//证书类型
    private String strValidity = "";//证书有效期
    /**
     * When this is empty, saveCert asks the user for a password before storing the certificate.
     * Otherwise the value becomes the keystore password or the SM2 PIN directly.
     */
    private String strCertpwd = "";
    /**
     * Chooses the branch in OnNextBtnClick. When true, the activity only reports the verification
     * result and never requests a certificate.
     */
    private boolean isFaceAuth = false;


    private String strPersonName = "";
    private String strPaperNO = "";
    private String strPaperType = "1";//证件类型

    private String strSignatureAlgorithm = "1";//签名值的算法
    /**
     * Request number returned by the real-time application. While it is empty, OnNextBtnClick must
     * apply first. Once set, later attempts go straight to the download.
     */
    private String strENVSN = "";

    /**
     * Copied onto the logged-in account when the certificate flow starts. It is normalised from
     * null to an empty string in onCreate.
     */
    private String strPersonCardPhoto = "";

    /**
     * Set by btnResultControl: true only for verification state 0. OnNextBtnClick uses it to
     * choose between proceeding and retrying.
     */
    private boolean bFinish = false;

    private AccountDao mAccountDao = null;
    private CertDao mCertDao = null;
    private LogDao mLogDao = null;

    /**
     * RSA key pair produced by genPkcs10 while building the request. uploadCertStatus needs its
     * private key later to build the PKCS#12 keystore, so it must stay set from the application
     * until the certificate is saved.
     */
    private KeyPair mKeyPair = null;
    /**
     * SM2 key container id returned when genSM2Pkcs10 generates the key pair. DownloadCert records
     * it on the new certificate row so the SDK can find the key again when the certificate is
     * saved.
     */
    private String mContainerid = "";


    /**
     * At most one upload thread at a time. startThread creates it only when this is null, and
     * ExitThread ends it and clears the reference.
     */
    private UploadPhotoThread mUploadThread = null;

    /**
     * Created during construction on the UI thread, so the handler runs its messages on the main
     * looper, where it is safe to touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what is the verification state code and msg.obj the reason. String.valueOf turns
            // a null obj into the text "null" rather than throwing.
            showAuthResult(msg.what, String.valueOf(msg.obj));

            // The upload thread is ended before the dialog closes. Its reference is then null, so
            // a later startThread could create a new one.
            ExitThread();
            if (mProgressDialog != null) {
                mProgressDialog.dismissDialog();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, ids, strings and colours are all looked up by resource name through MResource
        // rather than through generated R constants.
        setContentView(MResource.getIdByName(this, "layout", "activity_auth_result"));

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Result text, descriptions and the help and fail-link buttons start blank or hidden.
        // showAuthResult and btnResultControl reveal them once a state is known.
        TextView textView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result"));
        textView.setText("");
        textView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description_label"));
        textView.setVisibility(View.GONE);
        textView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description"));
        textView.setVisibility(View.GONE);
        Button btn = (Button) findViewById(MResource.getIdByName(this, "id", "facedesc"));
        btn.setVisibility(View.GONE);
        btn = (Button) findViewById(MResource.getIdByName(this, "id", "faillink"));
        btn.setVisibility(View.GONE);

        // The DAOs are created before any result arrives, because the certificate path and
        // btnResultControl rely on them.
        mAccountDao = new AccountDao(this);
        mCertDao = new CertDao(this);
        mLogDao = new LogDao(this);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Without a PersonTask nothing can be verified. Returning here also skips wiring the
            // next button and resetting the static fields further down.
            this.person = (PersonTask) bundle.getSerializable(AuthMainActivity.PERSONTASK);
            if (this.person == null) {
                return;
            }

            strPersonName = person.getStrPersonName();
            strPaperNO = person.getStrPersonId();
            // Normalised so that OnNextBtnClick can store it on the account without a null check.
            strPersonCardPhoto = person.getStrCopyIDPhoto();
            if (strPersonCardPhoto == null) {
                strPersonCardPhoto = "";
            }

            //接收证书类型
            if (bundle.getString("certtype") != null) {
                strCertType = bundle.getString("certtype");

            }

            //接收证书有效期
            if (bundle.getString("validity") != null) {
                strValidity = bundle.getString("validity");

            }

            //接收证书密码
            if (bundle.getString("certpwd") != null) {
                strCertpwd = bundle.getString("certpwd");

            }

            //接收人脸识别的标志
            if (bundle.getString("isFaceAuth") != null) {
                // Any non-null value switches on face-auth mode; the text itself is ignored.
                isFaceAuth = true;
            }
            // Only a task whose body check passed is sent for verification, and its result comes
            // back later through mHandler. Otherwise state -4 is shown at once, and that failure
            // ends the activity through btnResultControl.
            if (person.isbBodySuccess() == true) {
                // 验证
                startDialog();
                startThread(this.person);
            } else {
                showAuthResult(-4, null);
            }

        }

        // The button stays hidden and unlabelled until btnResultControl or a failed certificate
        // step makes it visible.
        btn = (Button) findViewById(MResource.getIdByName(this, "id", "login_btn_next"));
        btn.setText("");
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnNextBtnClick();
            }
        });

        // Clears the static values left over from an earlier run. This happens after verification
        // has been started, but before any handler message can be processed on this same thread.
        strPhoto = "";
        strSignature = "";

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // App gets the first chance at every key press; a true result means it consumed the event
        // and default handling is skipped.
        if (App.onKeyDown(ResultActivity.this, keyCode, keyEvent)) {
            return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // As with onKeyDown, App may consume the event before the default dispatch runs.
        if (App.dispatchKeyEvent(ResultActivity.this, keyEvent)) {
            return true;
        }

        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces portrait on every resume, but only calls setRequestedOrientation when the current
        // request differs.
        if (getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Switched on while the activity is in front and off again in onPause.
        App.setLockScreenAndPattern(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.setLockScreenAndPattern(this, false);


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Asks any running upload thread to end through ThreadEnd and drops the reference before
        // the activity is torn down.
        ExitThread();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added means no options menu content is shown.
        return true;
    }


    /**
     * 注册/登录下一步
     */
    @SuppressWarnings("deprecation")
    private void OnNextBtnClick() {
        // Hidden first so that the same tap, or an automatic call from btnResultControl, cannot
        // start a second run while this one is in progress.
        final Button btn = (Button) findViewById(MResource.getIdByName(this, "id", "login_btn_next"));
        btn.setVisibility(View.GONE);

        // Face-auth callers get only the verification verdict back. Success returns code 0 with
        // name and id; failure returns 10029 with no result object.
        if (isFaceAuth) {//来自人脸识别
            if (bFinish) {

                //-----------返回内容-------------
                JSONObject resultA = new JSONObject();
                resultA.put("returnCode", 0);
                resultA.put("returnMsg", "人脸识别审核成功");

                Map<String, String> mapA = new HashMap<>();
                mapA.put("personName", strPersonName);
                mapA.put("personID", strPaperNO);
                JSONObject jsonA = JSONObject.fromObject(mapA);

                resultA.put("result", jsonA);
                //-----------返回内容-------------

                Result.setPayResult(resultA.toString());

                // Object.notify must be called while holding the lock's monitor, otherwise it
                // throws IllegalMonitorStateException. notify wakes one thread waiting on
                // UniTrust.sLock so it can read the pay result just set.
                synchronized (UniTrust.sLock) {
                    try {
                        UniTrust.sLock.notify();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                this.finish();
            } else {
                //-----------返回错误人脸识别内容-------------
                JSONObject resultA = new JSONObject();
                resultA.put("returnCode", 10029);
                resultA.put("returnMsg", "人脸识别审核失败");
                //-----------返回错误人脸识别内容-------------

                Result.setPayResult(resultA.toString());

                synchronized (UniTrust.sLock) {
                    try {
                        UniTrust.sLock.notify();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                this.finish();
            }


        } else {//非来自从人脸识别
            // bFinish true means verification succeeded and the certificate request can proceed.
            // False sends the user back to AuthMainActivity to retry.
            if (btn != null) {
                if (bFinish) {
                    //电子证书下载
                    showProgDlg("证书申请中...");

                    // The ID-card photo is saved on the current account before any network call,
                    // so it is kept even if the request fails. If no account is logged in, this
                    // step is skipped.
                    Account loginAccount = mAccountDao.getLoginAccount();
                    if (loginAccount != null) {
                        loginAccount.setCopyIDPhoto(strPersonCardPhoto);
                        mAccountDao.update(loginAccount);
                    }

                    //如果切换到UI线程中,否则不能更新UI
                    final Handler handler = new Handler(getMainLooper());          //要话费时间的任务用Thread,其他任务用new Handler

                    //开启线程内发送网络请求
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject jaResultA;
                                String returnCode;
                                String returnMsg;
                                JSONObject jaResult;

                                // The first attempt has to apply and obtain a request number. If
                                // an earlier attempt already obtained one, it is reused and only
                                // the download is repeated.
                                if ("".equals(strENVSN)) {//ENVSN为空,必须先调实时申请接口
                                    //调用实时申请接口
                                    String resultA = ApplyCertByFaceRecognitionRealTime(strPersonName, strPaperType, strPaperNO, ResultActivity.strSignature, strSignatureAlgorithm, strCertType, strValidity);
                                    jaResultA = JSONObject.fromObject(resultA);
                                    returnCode = jaResultA.getString("returnCode");
                                    final String strErr = jaResultA.getString("returnMsg");
                                    // The service reports success as the string "0". Any other
                                    // code is shown as a toast and the button is restored.
                                    if (returnCode.equals("0")) {


                                        //如果切换到UI线程中,否则不能更新UI
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                changeProgDlg("证书下载中...");

                                            }
                                        });

                                        //解析
                                        jaResult = JSONObject.fromObject(jaResultA.getString("result"));
                                        // Saved in the field before the wait and the download. If
                                        // the download fails, the next tap skips the application
                                        // and reuses this number.
                                        strENVSN = jaResult.getString("requestNumber");
                                        // The Thread_Sleep resource is parsed as whole
                                        // milliseconds and doubled, so a value of 1500 waits 3000
                                        // ms before the first download attempt. Text that is not a
                                        // number throws NumberFormatException, which the outer
                                        // catch reports.
                                        Long lSleep = Long.parseLong(getString(MResource.getIdByName(ResultActivity.this, "string", "Thread_Sleep"))) * 2;
                                        Thread.sleep(lSleep);//睡眠一段时间，再调用查询接口。
                                        //调下载证书接口

                                        String strDownloadCert = DownloadCert(strENVSN, strCertType);
                                        JSONObject jsondc = JSONObject.fromObject(strDownloadCert);
                                        String returnCodeC = jsondc.getString("returnCode");
                                        String returnMsgC = jsondc.getString("returnMsg");


                                        //如果切换到UI线程中,否则不能更新UI
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                closeProgDlg();

                                            }
                                        });
                                        if (returnCodeC.equals("0")) {

                                            jsondc = JSONObject.fromObject(jsondc.getString("result"));
                                            // Copies the fields that uploadCertStatus reads into a
                                            // response object, so that saveCert can run on the UI
                                            // thread without the JSON.
                                            final DownloadCertResponse fDcResponse = new DownloadCertResponse();
                                            fDcResponse.setReturn(returnCodeC);
                                            fDcResponse.setResult(returnMsgC);
                                            fDcResponse.setUserCert(jsondc.getString("userCert"));
                                            fDcResponse.setEncCert(jsondc.getString("encCert"));
                                            fDcResponse.setEncKey(jsondc.getString("encKey"));
                                            fDcResponse.setCertChain(jsondc.getString("certChain"));
                                            fDcResponse.setEncAlgorithm(jsondc.getString("encAlgorithm"));

                                            //如果切换到UI线程中,否则不能更新UI
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    saveCert(strENVSN, fDcResponse, strCertType, strCertpwd);

                                                }
                                            });

                                        } else {
                                            // Thrown inside the worker, so the catch below turns
                                            // it into a toast and restores the button.
                                            throw new Exception("调用UMSP服务之DownloadCert失败：" + returnCodeC + "，" + returnMsgC);
                                        }
                                    } else {

                                        //如果切换到UI线程中,否则不能更新UI
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeProgDlg();
                                                Toast.makeText(ResultActivity.this, strErr, Toast.LENGTH_SHORT).show();
                                                btn.setVisibility(View.VISIBLE);
                                                btn.setText("");
                                            }
                                        });

                                    }
                                } else {//ENVSN不为空,接着调下载证书接口

                                    //如果切换到UI线程中,否则不能更新UI
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            changeProgDlg("证书下载中...");

                                        }
                                    });

                                    // Same download-and-save sequence as the first attempt, but
                                    // with no wait, because the request number already exists.
                                    String strDownloadCert = DownloadCert(strENVSN, strCertType);
                                    jaResultA = JSONObject.fromObject(strDownloadCert);
                                    returnCode = jaResultA.getString("returnCode");
                                    returnMsg = jaResultA.getString("returnMsg");


                                    //如果切换到UI线程中,否则不能更新UI
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            closeProgDlg();

                                        }
                                    });
                                    if (returnCode.equals("0")) {
                                        jaResultA = JSONObject.fromObject(jaResultA.getString("result"));
                                        final DownloadCertResponse fDcResponse = new DownloadCertResponse();
                                        fDcResponse.setReturn(returnCode);
                                        fDcResponse.setResult(returnMsg);
                                        fDcResponse.setUserCert(jaResultA.getString("userCert"));
                                        fDcResponse.setEncCert(jaResultA.getString("encCert"));
                                        fDcResponse.setEncKey(jaResultA.getString("encKey"));
                                        fDcResponse.setCertChain(jaResultA.getString("certChain"));
                                        fDcResponse.setEncAlgorithm(jaResultA.getString("encAlgorithm"));

                                        //如果切换到UI线程中,否则不能更新UI
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                saveCert(strENVSN, fDcResponse, strCertType, strCertpwd);

                                            }
                                        });

                                    } else {
                                        throw new Exception("调用UMSP服务之DownloadCert失败：" + returnCode + "，" + returnMsg);
                                    }
                                }


                            } catch (final Exception e) {

                                //如果切换到UI线程中,否则不能更新UI
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        closeProgDlg();
                                        // Messages that contain "peer" get a generic
                                        // invalid-server text. Every other message is appended to
                                        // a network-error text.
                                        if (e.getMessage().indexOf("peer") != -1)
                                            Toast.makeText(ResultActivity.this, "无效的服务器请求", Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(ResultActivity.this, "网络连接或访问服务异常!\n" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        btn.setVisibility(View.VISIBLE);
                                        btn.setText("");
                                    }
                                });


                            }
                        }
                    });
                    // The network work runs off the main thread, and every UI change above is
                    // marshalled back through the handler.
                    thread.start();
                } else {
                    //重试
                    //传递证书类别、有效期等参数至AuthMainActivity
                    Intent intent = new Intent();
                    // The retry hands the original certificate type, validity and password to
                    // AuthMainActivity, so the user does not have to enter them again.
                    intent.setClass(this, AuthMainActivity.class);
                    intent.putExtra("loginAccount", strPersonName);
                    intent.putExtra("loginId", strPaperNO);
                    intent.putExtra("certtype", strCertType);
                    intent.putExtra("validity", strValidity);
                    intent.putExtra("certpwd", strCertpwd);
                    if (this.isFaceAuth) {
                        intent.putExtra("isFaceAuth", "dao");
                    }
                    this.startActivity(intent);
                    this.finish();
                }
            }
        }
    }


    /*实时申请接口*/
    private String ApplyCertByFaceRecognitionRealTime(String strPersonName, String strPaperType, String strPaperNO, String strSignature, String strSignatureAlgorithm, String strCertType, String strValidity) throws Exception {

        // Timeout and endpoint come from string resources. The timeout must be plain integer text,
        // or Integer.parseInt throws before any request is sent.
        String timeout = getString(MResource.getIdByName(this, "string", "WebService_Timeout"));
        String url = getString(MResource.getIdByName(this, "string", "UMSP_Service_ApplyCertByFaceRecognitionRealTime"));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("personName", strPersonName);
        parameters.put("paperType", strPaperType);
        parameters.put("paperNO", strPaperNO);
        // Only this exact type string selects an SM2 key in the SDK container; every other type
        // gets a software RSA key. The same choice is made again in DownloadCert and
        // uploadCertStatus, so all three must agree.
        if ("个人移动证书_ALDEREL_SM2".equals(strCertType)) {
            parameters.put("p10", this.genSM2Pkcs10(strPersonName));
        } else {
            parameters.put("p10", this.genPkcs10(strPersonName));
        }
        // Build.SERIAL is sent as the device id; on newer platform versions it may return a
        // placeholder value rather than the real serial.
        String strDeviceID = android.os.Build.SERIAL;
        parameters.put("deviceID", strDeviceID);
        parameters.put("signature", strSignature);
        parameters.put("sigAlg", strSignatureAlgorithm);
        parameters.put("certType", strCertType);
        parameters.put("validity", strValidity);

        // Returns the raw response body; callers parse the returnCode, returnMsg and result
        // fields.
        return WebClientUtil.httpPost(url, parameters, Integer.parseInt(timeout));

    }

    private String genPkcs10(String strPersonName) throws Exception {

        String p10 = "";

        try {

            // A new 2048-bit RSA pair is generated on every call, replacing any earlier mKeyPair.
            // Applying twice therefore leaves only the second key available for genP12.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            mKeyPair = kpg.genKeyPair();
            String dn = "CN=" + strPersonName;
            // The subject is just CN set to the person's name. X500Principal rejects text it
            // cannot parse as a distinguished name, and that error surfaces as the P10 failure
            // below.
            X500Principal dnName = new X500Principal(dn);
            PKCS10CertificationRequest p10Request = new PKCS10CertificationRequest(
                    "SHA1withRSA", dnName, mKeyPair.getPublic(), null, mKeyPair.getPrivate());
            // The DER-encoded request is sent as Base64 text, signed with SHA1withRSA using the
            // new private key.
            p10 = new String(Base64.encode(p10Request.getEncoded()));
        } catch (Exception e) {
            throw new Exception("生成P10失败：" + e.getMessage());
        }

        return p10;
    }

    private String genSM2Pkcs10(String strPersonName) throws Exception {
        String p10 = "";
        try {
            // Starts or restarts the SDK service when there is no instance or errorCode is
            // non-zero. If that still leaves no instance, p10 stays empty and the check below
            // throws.
            if (ShcaCciStd.gSdk == null || ShcaCciStd.errorCode != 0 || ShcaCciStd.errorCode < 0) {
                this.initShcaCciStdService();
            }

            if (ShcaCciStd.gSdk != null) {

                // The key pair is created inside an SDK container protected by this fixed PIN
                // literal. uploadCertStatus uses the same literal to save the certificate and then
                // changes the PIN to the user's password.
                shcaCciStdGenKeyPairRes genRes = ShcaCciStd.gSdk.genSM2KeyPair("11111111");

                if (genRes != null && genRes.retcode == 0) {

                    String dn = "CN=" + strPersonName;
                    // The SDK returns the public key as Base64, which is decoded without line
                    // wrapping before it goes into the request.
                    byte[] pubKey = android.util.Base64.decode(genRes.pubkey, android.util.Base64.NO_WRAP);
                    p10 = ShcaCciStd.gSdk.getSM2PKCS10(dn, pubKey, "11111111", genRes.containerID);
                    // The container id is recorded only when generation succeeded, and is later
                    // written onto the Cert row by DownloadCert.
                    mContainerid = genRes.containerID;

                }

            }

        } catch (Exception e) {
            throw new Exception("生成P10失败：" + e.getMessage());
        }
        // A failed key generation leaves p10 empty without throwing, so this check turns that case
        // into an error as well.
        if ("".equals(p10)) {
            throw (new Exception("生成P10失败"));
        }
        return p10;
    }

    /**
     * Posts the request number to the download endpoint and returns the raw response. Whatever the
     * response says, it first makes sure a pending Cert row exists for this request number and the
     * logged-in account.
     */
    private String DownloadCert(String requestNumber, String strCertType) throws Exception {

        String timeout = getString(MResource.getIdByName(this, "string", "WebService_Timeout"));
        String url = getString(MResource.getIdByName(this, "string", "UMSP_Service_DownloadCert"));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("requestNumber", requestNumber);

        // The response is not parsed here. The pending row below is written even when the service
        // reports failure, so a retry with the same number finds it already present.
        String result = WebClientUtil.httpPost(url, parameters, Integer.parseInt(timeout));

        //插入证书到数据库
        Cert newCert = new Cert();
        newCert.setEnvsn(requestNumber);
        newCert.setCerttype(strCertType);
        newCert.setStatus(Cert.STATUS_UPLOAD_PKCS10);
        newCert.setUploadstatus(Cert.STATUS_UNUPLOAD_CERT);
        newCert.setAlgtype(1);
        if ("个人移动证书_ALDEREL_SM2".equals(strCertType)) {
            newCert.setPrivatekey("");
            newCert.setContainerid(mContainerid);
            // The SM2 row keeps the container id so the SDK can find the key later. The RSA row
            // has no key reference here, because genP12 builds its keystore from mKeyPair.
            newCert.setSignalg(2);
        } else {
            newCert.setPrivatekey("");
            newCert.setSignalg(1);
        }
        // Keeps exactly one row per request number and account: a repeated download with the same
        // number does not add a duplicate.
        if (mCertDao.getCertByEnvsn(requestNumber, mAccountDao.getLoginAccount().getName()) == null) {
            mCertDao.addCert(newCert, mAccountDao.getLoginAccount().getName());
        }

        return result;

    }


    /**
     * Gets a password for the downloaded certificate, either the one passed in or one typed into a
     * two-field dialog, and passes it to uploadCertStatus. Any exception from storing is shown as
     * a toast rather than thrown.
     */
    private void saveCert(final String strENVSN, final DownloadCertResponse response, final String strCertType, String strCertpwd) {
        // An empty password means none was supplied by the caller, so the user must set one now.
        if ("".equals(strCertpwd)) {
            // pin码为空：需设置证书密码
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(MResource.getIdByName(this, "drawable", "alert"));
            alertDialogBuilder.setTitle("请设置证书密码");

            // Not cancelable: the only way out is a valid, matching password entered through the
            // positive button.
            alertDialogBuilder.setCancelable(false);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View passwordView = layoutInflater.inflate(MResource.getIdByName(this, "layout", "set_prikey_pwd"), null);
            alertDialogBuilder.setView(passwordView);

            final EditText etPassword = passwordView.findViewById(MResource.getIdByName(this, "id", "et_prikey_password"));

            final EditText etPasswordRepeat = passwordView.findViewById(MResource.getIdByName(this, "id", "et_prikey_password2"));

            etPasswordRepeat.setText(""); // 清空密码值
            etPassword.setText(""); // 清空密码值

            etPassword.requestFocus();
            etPassword.setFocusable(true);
            etPassword.setFocusableInTouchMode(true);


            alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    try {
                        try {
                            // The button handler dismisses the dialog after onClick returns.
                            // Setting the private mShowing flag of the dialog's superclass to
                            // false makes that dismissal a no-op, so the dialog stays open after a
                            // validation toast. If reflection fails, the stack trace is printed
                            // and the dialog closes as usual.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为false，表示对话框已关闭
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String strPassword1 = etPassword.getText().toString().trim();
                        String strPassword2 = etPasswordRepeat.getText().toString().trim();

                        // Each field is trimmed, then must be non-empty and 8 to 16 characters
                        // long, and both must match. Any failure returns early, leaving the dialog
                        // open because of the flag cleared above.
                        if (TextUtils.isEmpty(strPassword1) || !isPasswordValid(strPassword1)) {
                            Toast.makeText(ResultActivity.this, "无效的证书密码", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (TextUtils.isEmpty(strPassword2) || !isPasswordValid(strPassword2)) {
                            Toast.makeText(ResultActivity.this, "无效的重复证书密码", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!strPassword1.equals(strPassword2)) {
                            Toast.makeText(ResultActivity.this, "两次输入的证书密码不一致", Toast.LENGTH_SHORT).show();
                            return;
                        }


                        // Restores mShowing so that the dismiss below really closes the dialog
                        // once the password is accepted.
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，表示对话框已显示
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs on the UI thread. Any exception, including a failed SM2 save, is
                        // caught below and shown as a toast, and the dialog still closes.
                        uploadCertStatus(strENVSN, response, strPassword1, strCertType);


                    } catch (Exception e) {

                        Toast.makeText(ResultActivity.this, "保存证书失败", Toast.LENGTH_SHORT).show();

                    }
                    dialog.dismiss();
                }

            });
            // The dialog is shown and this method returns at once; storing happens later, from the
            // button callback.
            alertDialogBuilder.show();


        } else {
            // pin码不为空：直接保存证书
            try {

                // With a password supplied, storing starts immediately and no dialog appears.
                uploadCertStatus(strENVSN, response, strCertpwd, strCertType);
            } catch (Exception e) {
                Toast.makeText(ResultActivity.this, "保存证书失败", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fills the pending Cert row with the downloaded certificate and stores the key material: a
     * PKCS#12 keystore for RSA, or the SDK container for SM2. It then saves the row and a log
     * entry and starts a worker that confirms success with the service and refreshes the account.
     * Synchronous failures close the progress dialog and rethrow to saveCert.
     */
    private void uploadCertStatus(final String strENVSN, DownloadCertResponse response, String pwd, final String strCertType) throws Exception {
        try {
            // This progress dialog is closed by the worker thread below, on success or on error.
            showProgDlg("证书保存中...");

            String userCert = response.getUserCert();
            String certChain = response.getCertChain();
            String encCert = response.getEncCert();
            String encKey = response.getEncKey();
            // Null encryption fields are normalised to empty strings, so the SM2 branch can use
            // emptiness to choose between single and double certificate storage.
            if (encCert == null) {
                encCert = "";
            }
            if (encKey == null) {
                encKey = "";
            }

            // The row must already exist, since DownloadCert inserted it. If the lookup returned
            // null, the next line would throw and saveCert would report the failure.
            Cert cert = mCertDao.getCertByEnvsn(strENVSN, mAccountDao.getLoginAccount().getName()); // 获取已经存在的证书信息
            cert.setStatus(Cert.STATUS_DOWNLOAD_CERT);
            cert.setCertificate(userCert);
            cert.setCertchain(certChain);
            cert.setNotbeforetime(getCertNotbeforetime(userCert));
            cert.setValidtime(getCertValidtime(userCert));
            // Cert types other than these two exact strings get only the common fields above: no
            // serial number, keystore or key storage.
            if ("个人移动证书_ALDEREL".equals(strCertType)) {
                byte[] buffer = Base64.decode(userCert);
                javasafeengine jw = new javasafeengine();
                X509Certificate sigcert = jw.getCertFromBuffer(buffer);

                // The serial is hex-encoded from BigInteger.toByteArray, which keeps a leading
                // sign byte. A serial of 0x80 is stored as "0080", while 0x7f is stored as "7f".
                cert.setCertsn(new String(Hex.encode(sigcert.getSerialNumber().toByteArray())));

                // Requires the mKeyPair that genPkcs10 generated for this same request. The
                // certificate is stored only inside the password-protected keystore, and the plain
                // private-key field is left empty.
                String keystore = genP12(new String(Base64.encode(mKeyPair.getPrivate().getEncoded())), pwd, userCert, certChain);
                cert.setKeystore(keystore);
                cert.setPrivatekey("");
            } else if ("个人移动证书_ALDEREL_SM2".equals(strCertType)) {

                if (encCert == null) {
                    encCert = "";
                }

                if (encKey == null) {
                    encKey = "";
                }

                // SM2 keys stay in the SDK container, so the row keeps no keystore; it carries the
                // encryption certificate and key text instead.
                cert.setKeystore("");
                cert.setEnccertificate(encCert);
                cert.setEnckeystore(encKey);
                cert.setCertsn(getCertSN(userCert));

                // Same re-initialisation rule as genSM2Pkcs10. Running it here covers a process in
                // which the SDK was never started during this run.
                if (ShcaCciStd.gSdk == null || ShcaCciStd.errorCode != 0 || ShcaCciStd.errorCode < 0) {
                    this.initShcaCciStdService();
                }

                // 保存SM2证书
                int iret;
                // A non-empty encryption certificate means a signing-and-encryption pair;
                // otherwise only the signing certificate is saved into the container.
                if (!"".equals(encCert)) {
                    iret = ShcaCciStd.gSdk.saveSM2DoubleCert(cert.getContainerid(), "11111111", userCert, encCert, encKey);
                } else {
                    iret = ShcaCciStd.gSdk.saveSM2SignatureCert(cert.getContainerid(), "11111111", userCert);
                }
                if (iret == 0) {
                    // Once saved, the container PIN changes from the fixed literal to the user's
                    // password. This runs only when the save returned 0.
                    iret = ShcaCciStd.gSdk.changePin(cert.getContainerid(), "11111111", pwd);
                }
                // Any non-zero code from saving or changing the PIN aborts before the row is
                // updated, and saveCert shows the save-failure toast.
                if (iret == 0) {
                    // 加密证书信息入库
                    if (!"".equals(encCert)) {
                        // The encryption certificate gets its own row, keyed by the request number
                        // plus "-e". It is added only once, and its upload status is updated later
                        // by the worker.
                        Cert encCertDB = mCertDao.getCertByEnvsn(strENVSN + "-e", mAccountDao.getLoginAccount().getName());
                        if (encCertDB == null) {
                            Cert addCert = new Cert();
                            addCert.setEnvsn(strENVSN + "-e");
                            addCert.setPrivatekey("");
                            addCert.setUploadstatus(Cert.STATUS_UNUPLOAD_CERT);
                            addCert.setCerttype(strCertType);
                            addCert.setSignalg(cert.getSignalg());
                            // Marks this row as the encryption half of the pair, while the signing
                            // row keeps the value 1 set in DownloadCert.
                            addCert.setAlgtype(2);
                            addCert.setContainerid(cert.getContainerid());
                            addCert.setStatus(Cert.STATUS_DOWNLOAD_CERT);
                            addCert.setCertificate(encCert);
                            addCert.setCertchain(certChain);
                            addCert.setNotbeforetime(getCertNotbeforetime(encCert));
                            addCert.setValidtime(getCertValidtime(encCert));
                            addCert.setKeystore("");
                            addCert.setEnccertificate(encCert);
                            addCert.setEnckeystore(encKey);
                            addCert.setCertsn(getCertSN(encCert));

                            mCertDao.addCert(addCert, mAccountDao.getLoginAccount().getName());
                        }
                    }
                } else {
                    throw new Exception("保存证书失败");
                }
            }

            // The row is written only after all key storage above succeeded, so a failure leaves
            // it in its pending state.
            mCertDao.updateCert(cert, mAccountDao.getLoginAccount().getName());

            // The id is recorded before the worker starts; ApplyCertSuccess returns it to the
            // caller.
            strResultCertId = "" + cert.getId();
            // Logs the certificate application, identified by serial number, with empty message,
            // invoker and signature.
            saveLog(OperationLog.LOG_TYPE_APPLYCERT, cert.getCertsn(), "", "", "");

            //如果切换到UI线程中,否则不能更新UI
            final Handler handler = new Handler(getMainLooper());

            //开启线程内发送网络请求
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Confirming success with the service, marking the rows uploaded and
                        // refreshing the account all run off the UI thread.
                        String result = SetSuccessStatus(strENVSN);
                        JSONObject jsonObject = JSONObject.fromObject(result);
                        String returnCode = jsonObject.getString("returnCode");
                        String returnMsg = jsonObject.getString("returnMsg");

                        // Only a "0" from SetSuccessStatus marks the rows as uploaded; any other
                        // code is thrown and shown as a toast.
                        if (returnCode.equals("0")) {


                            // Re-read from the database instead of reusing the row object from
                            // above, so the update starts from the stored copy.
                            Cert storedCert = mCertDao.getCertByEnvsn(strENVSN, mAccountDao.getLoginAccount().getName()); // 获取已经存在的证书信息
                            if (storedCert != null) {
                                storedCert.setUploadstatus(Cert.STATUS_UPLOAD_CERT);
                                mCertDao.updateCert(storedCert, mAccountDao.getLoginAccount().getName());
                            }

                            // 更新加密证书上传状态
                            if ("个人移动证书_ALDEREL_SM2".equals(strCertType)) {
                                // The "-e" row exists only when a double certificate was saved.
                                // When it is missing, the upload mark is skipped.
                                Cert encCertDB = mCertDao.getCertByEnvsn(strENVSN + "-e", mAccountDao.getLoginAccount().getName());
                                if (encCertDB != null) {
                                    encCertDB.setUploadstatus(Cert.STATUS_UPLOAD_CERT);
                                    mCertDao.updateCert(encCertDB, mAccountDao.getLoginAccount().getName());
                                }
                            }

                            // Expects returnCode, returnMsg and a nested result holding status,
                            // identityCode and name. A missing field or a non-numeric status
                            // throws into the catch below.
                            String resultB = getPersonalInfo();                            //调用查询人信息接口
                            JSONObject json = JSONObject.fromObject(resultB);
                            String result1 = json.getString("returnCode");
                            String returnMsg1 = json.getString("returnMsg");
                            JSONObject jAResult1 = JSONObject.fromObject(json.getString("result"));
                            GetPersonalInfo gpi = new GetPersonalInfo();
                            gpi.setResult(result1);
                            gpi.setReturn(returnMsg1);
                            // Note the swap: the service code goes into setResult and the message
                            // into setReturn, which is why getResult is compared with "0" below.
                            gpi.setStatus(Integer.parseInt(jAResult1.getString("status")));
                            gpi.setIdentityCode(jAResult1.getString("identityCode"));
                            gpi.setName(jAResult1.getString("name"));
                            result = gpi.getResult();
                            returnMsg = gpi.getReturn();
                            // Only a successful lookup updates the account and finishes with
                            // ApplyCertSuccess. A failure throws after closing the dialog, and the
                            // row stays marked as uploaded.
                            if (result.equals("0")) {


                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgDlg();
                                    }
                                });

                                // Copies status, identity code and name onto the logged-in
                                // account; ApplyCertSuccess then reports to the caller and
                                // finishes the activity.
                                updatePersonalInfo(gpi);


                                //结束
                                ApplyCertSuccess();                //证书下载成功


                            } else {


                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgDlg();
                                    }
                                });

                                // The dialog was already closed above, so the catch below closing
                                // it again does nothing more.
                                throw new Exception("调用UMSP服务之GetPersonalInfo失败：" + result + "，" + returnMsg);
                            }
                        } else {
                            throw new Exception("调用UMSP服务之SetSuccessStatus失败：" + returnCode + "，" + returnMsg);
                        }
                    } catch (final Exception e) {


                        // The toast shows the exception text. Rows already stored and marked stay
                        // as they are, and the activity stays open.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                closeProgDlg();
                                Toast.makeText(ResultActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                }
            });
            // The method returns to saveCert at this point, while the confirmation work goes on in
            // the background.
            thread.start();

        } catch (Exception e) {
            // Closes the progress dialog before rethrowing, so saveCert's toast is not hidden
            // behind it.
            closeProgDlg();
            throw e;
        }
    }

    /**
     * Tells the service that the certificate for this request number was installed, sending a
     * fixed OS-type code and media code together with the device model and OS version from
     * getOSInfo.
     */
    private String SetSuccessStatus(String requestNumber) throws Exception {
        String timeout = getString(MResource.getIdByName(this, "string", "WebService_Timeout"));
        String url = getString(MResource.getIdByName(this, "string", "UMSP_Service_SetSuccessStatus"));

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("requestNumber", requestNumber);
        parameters.put("clientOSType", "1");
        parameters.put("clientOSDesc", getOSInfo());
        parameters.put("media", "1");

        return WebClientUtil.httpPost(url, parameters, Integer.parseInt(timeout));
    }

    /**
     * Posts an empty parameter map to the personal-info endpoint and returns the raw response for
     * uploadCertStatus to parse.
     */
    private String getPersonalInfo() throws Exception {

        String timeout = getString(MResource.getIdByName(this, "string", "WebService_Timeout"));
        String url = getString(MResource.getIdByName(this, "string", "UMSP_Service_GetPersonalInfo"));

        Map<String, String> parameters = new HashMap<String, String>();

        return WebClientUtil.httpPost(url, parameters, Integer.parseInt(timeout));
    }

    /**
     * Writes the looked-up status, identity code and name onto the logged-in account. It always
     * returns true; any DAO error propagates to the caller.
     */
    private boolean updatePersonalInfo(GetPersonalInfo getPersonalInfo) throws Exception {

        Account account = mAccountDao.getLoginAccount();
        account.setStatus(getPersonalInfo.getStatus());
        account.setIdentityCode(getPersonalInfo.getIdentityCode());
        account.setIdentityName(getPersonalInfo.getName());
        mAccountDao.update(account);

        return true;

    }

    /**
     * Builds a Base64 PKCS#12 keystore holding the RSA private key under an empty alias. The key
     * and the store are protected by the same password, and the key comes with a chain that starts
     * with the user certificate.
     */
    private String genP12(String privateKey, String pwd, String encodedCert, String certChain) throws Exception {

        //用户证书内容
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate userCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(encodedCert)));

        //构造证书链
        KeyStore localKS = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty keystore, which is needed before entries can
        // be added.
        localKS.load(null, null);
        // The chain arrives as a Base64 PKCS#7 bundle and is read into a CertPath in the order it
        // is encoded.
        CertPath cp = cf.generateCertPath(new ByteArrayInputStream(Base64.decode(certChain)), "PKCS7");

        List<? extends Certificate> certs = cp.getCertificates();
        Certificate[] chain = new Certificate[certs.size() + 1];
        Object[] arr = certs.toArray();
        for (int i = 0; i < arr.length; i++) {
            chain[i] = (Certificate) arr[i];
        }

        // The user certificate goes on the end, and the whole list is then reversed. For a bundle
        // [A, B] this gives [A, B, user] and then [user, B, A].
        chain[certs.size()] = userCert;
        List<Object> l = new ArrayList<Object>();
        for (Certificate c : chain) {
            l.add(c);
        }
        // setKeyEntry requires the certificate matching the private key at index 0, which the
        // reversal provides.
        Collections.reverse(l);
        chain = l.toArray(new Certificate[l.size()]);


        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey));

        KeyFactory keyf = KeyFactory.getInstance("RSA");
        RSAPrivateKey priKey = (RSAPrivateKey) keyf.generatePrivate(priPKCS8);

        // The private key is decoded from PKCS#8, and the cast assumes the key is RSA, as
        // genPkcs10 produces.
        localKS.setKeyEntry("", priKey, pwd.toCharArray(), chain);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The same password protects the store as a whole, so the key and the file open with one
        // password.
        localKS.store(bos, pwd.toCharArray());

        String p12 = new String(Base64.encode(bos.toByteArray()));

        bos.close();

        return p12;

    }

    /**
     * Stores an operation log row for the logged-in account, stamped with local time and marked as
     * not yet uploaded.
     */
    private void saveLog(int type, String certsn, String message, String invoker, String sign) {

        OperationLog log = new OperationLog();
        log.setType(type);
        log.setCertsn(certsn);
        log.setMessage(message);
        log.setSign(sign);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads.
        log.setCreatetime(sdf.format(new Date()));
        log.setInvoker(invoker);
        log.setSignalg(1);
        log.setIsupload(0);
        log.setInvokerid("YOUR_INVOKER_ID");
        mLogDao.addLog(log, mAccountDao.getLoginAccount().getName());

    }

    /**
     * Accepts lengths 8 to 16 inclusive: "abcd1234" (8 characters) passes, while 7 or 17
     * characters fail. Only length is checked, not content.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 7 && password.length() < 17;
    }

    /**
     * Reached from uploadCertStatus's worker thread. It returns code 0 with the stored certificate
     * id to the waiting caller and finishes the activity.
     */
    private void ApplyCertSuccess() {
        //如果切换到UI线程中否则不能更新
        final Handler handlerA = new Handler(getMainLooper());

        // The toast is posted to the main looper because this method runs on a background thread.
        handlerA.post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ResultActivity.this, "证书已下载成功", Toast.LENGTH_SHORT).show();

            }
        });

        // certID is the local row id from strResultCertId, not the certificate serial number.
        Map<String, String> mapcertid = new HashMap<String, String>();
        mapcertid.put("certID", strResultCertId);
        JSONObject jsoncertid = JSONObject.fromObject(mapcertid);

        JSONObject resultA = new JSONObject();
        resultA.put("returnCode", 0);
        resultA.put("returnMsg", "人脸识别下载证书成功");
        resultA.put("result", jsoncertid);

        Result.setPayResult(resultA.toString());

        // The pay result must be set before notify, because the woken thread reads it straight
        // away.
        synchronized (UniTrust.sLock) {
            try {
                UniTrust.sLock.notify();
            } catch (Exception e) {
                // ignore
            }
        }
        // finish is called from the worker thread; the platform runs the actual teardown on the
        // main thread.
        this.finish();
    }

    /**
     * Both values are joined with "|" into one description string for SetSuccessStatus.
     */
    private String getOSInfo() {
        return "硬件型号:" + android.os.Build.MODEL + "|" + "操作系统版本号:" + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns an empty string if the text is not valid Base64 or the engine cannot read the
     * certificate; the exception is swallowed.
     */
    private String getCertSN(String cert) {
        String sn = "";
        try {
            byte[] buffer = Base64.decode(cert);
            javasafeengine soft = new javasafeengine();
            sn = soft.getCertDetail(2, buffer); // 序列号
        } catch (Exception e) {

        }
        return sn;
    }

    /**
     * Same decode and lookup as getCertSN with a different detail code; any failure yields an
     * empty string.
     */
    private String getCertNotbeforetime(String cert) {
        String result = "";
        try {
            byte[] buffer = Base64.decode(cert);
            javasafeengine soft = new javasafeengine();
            result = soft.getCertDetail(11, buffer); // 生效时间
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Same pattern again for the expiry time, which uploadCertStatus stores as validtime; failures
     * yield an empty string.
     */
    private String getCertValidtime(String cert) {
        String result = "";
        try {
            byte[] buffer = Base64.decode(cert);
            javasafeengine soft = new javasafeengine();
            result = soft.getCertDetail(12, buffer); // 失效时间
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * First asks the native library for its photo count and rewrites each photo as a JPEG through
     * _getBestPhotoFromBottom, then fetches the library's data buffer as a Base64 string. With no
     * library instance the count stays 0 and only the final fetch is tried.
     */
    private String getBestFacePhoto() {
        int nums = 0;
        if (InvokeSoLib.getInstance() != null) {            //实例不为空才获取照片数量
            nums = InvokeSoLib.getInstance().getOFPhotoNum();
        }

        for (int i = 0; i < nums; i++) {
            NV21PhotoBufParam buf = new NV21PhotoBufParam();
            this._getBestPhotoFromBottom(buf, i);
        }

        OFDataParam para = new OFDataParam();
        String strJPGTmp = this._getBestPhotoFromBottom(para);

        return strJPGTmp;
    }

    /**
     * Converts one NV21 frame from the native library into a rotated, size-limited JPEG and hands
     * it back at slot nIndex. Returns true when there was no frame to convert or when the
     * conversion worked, and false after an exception.
     */
    private boolean _getBestPhotoFromBottom(NV21PhotoBufParam para, int nIndex) {
        try {
            if (InvokeSoLib.getInstance() != null) {
                InvokeSoLib.getInstance().getPhotoNV21Buffer(0, para);

            }

            // A frame with no data counts as success, so the loop in getBestFacePhoto simply goes
            // on to the next index.
            if (para.FeatureBuf == null) {
                return true;
            }

            mOutStream = new ByteArrayOutputStream();
            // NV21 is wrapped as a YuvImage and compressed to a full-frame JPEG at quality 100,
            // then decoded into a Bitmap so it can be transformed.
            mYuvImg = new YuvImage(para.FeatureBuf, ImageFormat.NV21, para.iWidth, para.iHeight, null);
            mOutStream.reset();
            mYuvImg.compressToJpeg(new Rect(0, 0, para.iWidth, para.iHeight), 100, mOutStream);
            mBMPTemp = BitmapFactory.decodeByteArray(mOutStream.toByteArray(), 0, mOutStream.size());

            Matrix matrix = new Matrix();
            // The scale factor uses the height before rotation, which becomes the width after the
            // -90 degree turn. A 640x480 frame gives 240/480 = 0.5 and ends up 240x320; a frame
            // 240 or fewer pixels high is not scaled.
            matrix.postRotate(-90);
            // 高度超过240时按比例缩小
            float nScale = 240.0F / mBMPTemp.getHeight();
            if (nScale < 1) {
                matrix.postScale(nScale, nScale);
            }
            // Bitmap.createBitmap applies the rotation and the optional scale in one pass, with
            // filtering turned on.
            mBMPTemp = Bitmap.createBitmap(mBMPTemp, 0, 0, mBMPTemp.getWidth(), mBMPTemp.getHeight(), matrix, true);
            byte[] data = BmpUtil.Bitmap2Bytes(mBMPTemp);
            // Calls InvokeSoLib.getInstance() without the null check used above, so the instance
            // has to exist for this line to succeed.
            InvokeSoLib.getInstance().setPhotoJpgBuffer(nIndex, data);
            return true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed and the YuvImage released on every path, including after an
            // exception.
            try {
                if (mOutStream != null)
                    mOutStream.close();

                mYuvImg = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the native data buffer as Base64 text, or null when there is no buffer or an
     * exception occurs.
     */
    private String _getBestPhotoFromBottom(OFDataParam para) {
        String strJPG = null;
        try {
            if (InvokeSoLib.getInstance() != null) {
                InvokeSoLib.getInstance().getDataBuffer(para);

            }

            // With no library instance the buffer stays unset, and this returns null.
            if (para.DataBuf == null) {
                return null;
            }

            strJPG = Base64ImgUtil.GetImageStr(para.DataBuf);

            return strJPG;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return strJPG;
    }

    /**
     * Wakes one thread waiting on UniTrust.sLock and finishes without setting a pay result first.
     */
    private void DoResultActivity()//返回上级返回信息
    {
        synchronized (UniTrust.sLock) {
            try {
                UniTrust.sLock.notify();
            } catch (Exception e) {
                // ignore
            }
        }

        this.finish();
    }

    /**
     * The non-cancelable custom dialog stays up until mHandler receives the verification result.
     */
    private void startDialog() {
        mProgressDialog = new CustomProgressDialog(this, false);
        mProgressDialog.setMessage(MResource.getIdByName(this, "string", "label_loading_txt1"));
        mProgressDialog.showDialog();
    }

    /**
     * The start time is recorded on every call, but a new thread is started only when none is
     * running, so a second call while one runs has no further effect.
     */
    private void startThread(PersonTask person) {
        lastConTime = System.currentTimeMillis();
        if (mUploadThread == null) {
            mUploadThread = new UploadPhotoThread(person, mHandler);
            mUploadThread.ThreadBegin();
        }
    }

    /**
     * Safe to call repeatedly: after the first call the reference is null and later calls do
     * nothing.
     */
    private void ExitThread() {
        if (mUploadThread != null) {
            mUploadThread.ThreadEnd();
            mUploadThread = null;
        }
    }

    /**
     * Shows the headline and a description for a state code, then hands the code to
     * btnResultControl, which decides between proceeding and failing. strReason is not used to
     * choose the text.
     */
    private void showAuthResult(int nState, String strReason) {
        final TextView txtView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result"));
        final TextView txtViewDesc = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description"));

        // The headline has three outcomes: 0 success in the success colour, -1 unsure in the
        // warning colour, and any other value failed in the danger colour.
        if (txtView != null && txtViewDesc != null) {
            //设置结果
            if (nState == 0) {
                txtView.setText(MResource.getIdByName(this, "string", "label_result_success"));
                txtView.setTextColor(getResources().getColor(MResource.getIdByName(this, "color", "alert_success")));
            } else if (nState == -1) {
                txtView.setText(MResource.getIdByName(this, "string", "label_result_notsure"));
                txtView.setTextColor(getResources().getColor(MResource.getIdByName(this, "color", "alert_warn")));
            } else {
                txtView.setText(MResource.getIdByName(this, "string", "label_result_fail"));
                txtView.setTextColor(getResources().getColor(MResource.getIdByName(this, "color", "alert_danger")));
            }
            // strDesc is always empty here, so the description is chosen by state code alone.
            String strDesc = "";
            if (!"".equals(strDesc) && !"null".equals(strDesc)) {
                txtViewDesc.setText(strDesc);
            } else {
                // Each known negative code maps to its own string resource; -9 and -11 put a
                // prefix in front of the timeout text.
                if (nState == 0) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_success"));
                } else if (nState == -1) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_unknown"));
                } else if (nState == -2) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_fail"));
                } else if (nState == -3) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_unqualified"));
                } else if (nState == -4) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_body_fail"));
                } else if (nState == -5) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_timeout"));
                } else if (nState == -6) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_compare_error"));
                } else if (nState == -8) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_idphoto_fail"));
                } else if (nState == -9) {
                    txtViewDesc.setText("远程比对服务器" + getResources().getString(MResource.getIdByName(this, "string", "label_auth_timeout")));
                } else if (nState == -11) {
                    txtViewDesc.setText("SESSION" + getResources().getString(MResource.getIdByName(this, "string", "label_auth_timeout")));
                } else if (nState == -12) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_name_notsame"));
                } else if (nState == -13) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_id_service_result"));
                } else if (nState == -14) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_noidphoto"));
                } else if (nState == -15) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_nobestphoto"));
                } else if (nState == -16) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_notaskguid"));
                } else if (nState == -20) {//证件号码不能为空
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_noidentycode"));
                } else if (nState == -21) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_formatidentycode"));
                } else if (nState == -22) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_noidentyname"));
                } else if (nState == -23) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_formatidentyname"));
                } else if (nState == -24) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_nophoto"));
                } else if (nState == -25) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_formatphoto"));
                } else if (nState == -26) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_checkfacefail"));
                } else if (nState == -27) {
                    // -27 and -28 share the same description.
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_checkfacemore"));
                } else if (nState == -28) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_checkfacemore"));
                } else if (nState == -29) {
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_clienttypenotmatch"));
                } else {
                    // Codes with no entry, such as -7, -10 or any positive value other than 0,
                    // fall back to the generic failure text.
                    txtViewDesc.setText(MResource.getIdByName(this, "string", "label_auth_fail"));
                }
            }

            //控制重试按钮是否显示
            btnResultControl(nState);

        }
    }

    /**
     * State 0 continues straight into OnNextBtnClick without a tap. Any other state reports
     * failure code 10029 to the waiting caller and finishes the activity.
     */
    private void btnResultControl(int nState) {
        final Button btn = (Button) findViewById(MResource.getIdByName(this, "id", "login_btn_next"));
        if (btn == null) {
            return;
        }

        // bFinish is set before OnNextBtnClick runs, because that method reads it to choose the
        // proceed branch.
        if (nState == 0) {
            bFinish = true;
            btn.setText(MResource.getIdByName(this, "string", "action_finish"));
            Button btn1 = (Button) findViewById(MResource.getIdByName(this, "id", "facedesc"));
            btn1.setVisibility(View.GONE);
            Button btn2 = (Button) findViewById(MResource.getIdByName(this, "id", "faillink"));
            btn2.setVisibility(View.GONE);
            // Called directly, so success moves on without the user pressing the button, which
            // OnNextBtnClick hides again.
            this.OnNextBtnClick();
        } else {
            // The retry branch of OnNextBtnClick depends on bFinish being false.
            bFinish = false;

            btn.setText("");
            Button btn1 = (Button) findViewById(MResource.getIdByName(this, "id", "facedesc"));
            btn1.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);

            TextView descTextView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description"));
            descTextView.setVisibility(View.VISIBLE);

            // The label is shown only when the description view holds text, which showAuthResult
            // has just set.
            if (descTextView.length() > 0) {
                TextView labelTextView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description_label"));
                labelTextView.setVisibility(View.VISIBLE);
            } else {
                TextView labelTextView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description_label"));
                labelTextView.setVisibility(View.GONE);
            }

            // The shared static values are cleared on failure so that a later run does not reuse
            // them.
            strPhoto = "";
            strSignature = "";

            TextView descView = (TextView) findViewById(MResource.getIdByName(this, "id", "auth_result_description"));
            //-----------返回人脸识别失败内容-------------
            JSONObject resultA = new JSONObject();
            // The failure message is followed by the description shown on screen, so the caller
            // gets the same reason the user saw.
            resultA.put("returnCode", 10029);
            resultA.put("returnMsg", "人脸识别审核失败," + descView.getText());
            //-----------返回人脸识别失败内容-------------

            //--------------返回验证失败-------------
            Result.setPayResult(resultA.toString());
            // The pay result is set before notify, and the activity finishes right after the
            // waiting thread is woken.
            synchronized (UniTrust.sLock) {
                try {
                    UniTrust.sLock.notify();
                } catch (Exception e) {
                    // ignore
                }
            }
            // Finishing here closes the result screen even though the retry button was just made
            // visible.
            this.finish(); //结束当前的页面

        }
    }

    //初始化CCI标准版SDK服务
    private int initShcaCciStdService() {
        // -1 means nothing was done, because the service was already running with errorCode 0.
        // Otherwise the value is initService's own return code.
        int result = -1;
        // Runs only when there is no SDK instance or errorCode is non-zero; otherwise the running
        // instance is kept.
        if (ShcaCciStd.gSdk == null || ShcaCciStd.errorCode != 0 || ShcaCciStd.errorCode < 0) {
            ShcaCciStd.gSdk = ShcaCciStd.getInstance(this);
            // Uses the configured SM2 app id unless it is empty or still equals its default
            // literal, in which case a fixed literal id is used. Both branches pass the same
            // endpoint and numeric arguments.
            if (!"".equals(CommonConst.JSHECACCISTD_SM2_APPID)
                    && !"YOUR_DEFAULT_SM2_APP_ID".equals(CommonConst.JSHECACCISTD_SM2_APPID)) {
                result = ShcaCciStd.gSdk.initService(
                        CommonConst.JSHECACCISTD_SM2_APPID, false,
                        "https://umsp.example:8443/mshield-ca-inf/client/securityInfo", 6000, true);
            } else {
                result = ShcaCciStd.gSdk.initService("YOUR_APP_ID",
                        false, "https://umsp.example:8443/mshield-ca-inf/client/securityInfo",
                        6000, true);
            }
        }
        // Callers ignore this code and instead check ShcaCciStd.gSdk or the SDK call results.
        return result;
    }


    /**
     * Each call creates a new non-cancelable dialog and replaces the field. A dialog already
     * showing is not dismissed first, so it can no longer be closed through closeProgDlg.
     */
    private void showProgDlg(String strMsg) {
        progDialog = new ProgressDialog(this);
        progDialog.setMessage(strMsg);
        progDialog.setCancelable(false);
        progDialog.show();
    }

    /**
     * Updates the text only while the dialog is visible, so a message posted after it closed is
     * ignored.
     */
    private void changeProgDlg(String strMsg) {
        if (progDialog.isShowing()) {
            progDialog.setMessage(strMsg);
        }
    }

    /**
     * Clears the reference only after dismissing a visible dialog. A hidden dialog keeps its
     * reference until showProgDlg replaces it.
     */
    private void closeProgDlg() {
        if (progDialog != null) {
            if (progDialog.isShowing()) {
                progDialog.dismiss();
                progDialog = null;
            }
        }
    }
}
