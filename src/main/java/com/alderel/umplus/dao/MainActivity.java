/*
 * Runs certificate operations for a calling app from an activity that acts mostly as a dispatcher.
 * onCreate reads an integer OperateState extra, copies that operation's URL-decoded extras into
 * instance fields, sets a layout by name and calls one show* method. Most show* methods call
 * UniTrustFunc on a worker thread and post progress-dialog show and hide to the main looper. They
 * then build a JSON object with returnCode (0 on success, an operation-specific code otherwise),
 * returnMsg and an optional result, and pass its text to Result.setPayResult. Certificate login,
 * signing and scanning instead start DaoActivity or DaoScanActivity for a result, and
 * onActivityResult builds their JSON. Every finish goes through a notify on UniTrust.sLock first,
 * which wakes one thread waiting on that monitor.
 */
package com.alderel.umplus.dao;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alderel.javasafeengine;
import com.alderel.umplus.activity.DaoActivity;
import com.alderel.umplus.activity.DaoScanActivity;
import com.alderel.umplus.func.UniTrustFunc;
import com.alderel.umplus.service.GetAppLicenceService;
import com.alderel.umplus.util.WebClientUtil;
import com.alderel.umplus.util.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

/**
 * Each instance handles one operation. onCreate fills the fields once, and the chosen show* method
 * and any later callback read them, from both the main thread and one worker thread.
 */
public class MainActivity extends Activity{
    private static final int LOGIN_SIGN_FAILURE = 1;
    private static final int LOGIN_SIGN_SUCCESS = 2;

    /**
     * Private settings file alderel_settings. Only the app-licence path uses it, reading and
     * writing a first-licence flag, the licence request parameters and a success counter.
     */
    private SharedPreferences sharedPrefs;
    
    private String strAccountID = "";
    /**
     * Holds the operation's main input until a child activity answers: the random number, the
     * message, the encrypted data or a value parsed from a QR payload. onActivityResult first
     * copies it into the result map and then overwrites it with the final JSON text, so the input
     * must be read before that overwrite.
     */
    private String strResult = "";
    private String strSign = "";
    /**
     * Business serial number, echoed back as bizSN in login, sign and scan results; in scan mode 0
     * it comes from the QR payload instead of an extra.
     */
    private String strServiecNo = "";
    private String strCertSN = "";
    /**
     * Reset in onCreate to a default type string, then overwritten by a certType extra or by the
     * CertType a child activity returns. onActivityResult compares it with the SM2 variant to
     * choose which signature algorithm it reports.
     */
    private String strCertType = "";
    private String strContainerID = "";
    private String strCert = "";
    private String strAppName = "";
    private String strAppURL = "";
    /**
     * Filled from the personID extra for the face operations and replaced by the UniqueID a child
     * activity returns; it is reported as idNumber.
     */
    private String strUniCode = "";
    private String strAccName = "";
    private String strAccPwd = "";
    /**
     * After a scan-mode-0 parse this holds a presence flag, "1" or "0", from getScanParam, not the
     * wrapper text; for state 9 and 19 it holds the msgWrapper extra as given.
     */
    private String strMsgWrapper = "";
    private String strCallbackURL = "";
    /**
     * Parsed with Integer.parseInt in both onCreate and showScanActivity, so it must be a decimal
     * number. A value of 0 means the QR content arrived with the intent and is parsed in this
     * activity.
     */
    private String strScanMode = "";
    /**
     * Normalised scan action, set to Login, Sign, SignEx or EnvelopeDecrypt by showScanActivity.
     * It decides which extras DaoScanActivity receives and which success message the scan result
     * carries.
     */
    private String strScanType = "";
    private String strDecryptMsg = "";
    private String strQRContent = "";
    private String strLoginRequest = "";
    private String strAuthKeyID = "";
    private String strSignAlg = "";
    private String strSignature = "";
    /**
     * Base64 token from the caller. The certificate login, sign, scan, apply and download paths
     * decode it and need a '&' in the decoded text.
     */
    private String strTokenID = "";
    
    private String strCommonName = "";
    private String strPaperType = "";
    private String strPaperNo = "";
    /**
     * Defaults apply when an optional extra is absent: validity "3", devType "1" and authFlag
     * "true". The branches overwrite these fields only when the matching extra is non-null.
     */
    private String strValidity = "3";
    private String strCertPwd = "";
    private String strDevType = "1";
    private String strCertID = "";
    private String strOldCertPwd = "";
    private String strNewCertPwd = "";
    /**
     * Shared by states 16 and 17: it holds the itemNo extra for getCertItem or the oid extra for
     * getCertExt.
     */
    private String strItemNo = "";
    private String strCertChain = "";
    private String strOCRFlag = "";
    private String strOCRKey = "";
    private String strAuthFlag = "true";
    private String strCopyIDPhoto = "";
    private String strPackageName = "";
    private String strRequestNumber = "";
    
    /**
     * Controls whether progress dialogs appear. Every numbered branch in onCreate overwrites it
     * with Bundle.getBoolean("NeedTip"), which returns false when the extra is missing. The
     * initial true therefore survives only in the fallback branch.
     */
    private Boolean bNeedTip = true;
    /**
     * Set as a side effect of getScanParam: true when the QR text had no '?' and was parsed as
     * JSON. showScanActivity forwards it as the IsJson extra.
     */
    private boolean isJSONData = false;

    /**
     * Created in onCreate before any branch runs, because every operation hands its certificate
     * work to it.
     */
    private UniTrustFunc uniTrustFunc = null;
    /**
     * The single dialog reference that closeProgDlg checks. showProgDlg sets it and closeProgDlg
     * clears it after dismissing.
     */
    private ProgressDialog progDialog = null;
    private Intent intentAppService = null;
    
    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so the
     * three values must stay distinct.
     */
    public final int LOG_TYPE_LOGIN =11;
    public final int LOG_TYPE_SIGN =12;
    public final int LOG_TYPE_SCAN =13;
    private final String UM_PACKAGE_NAME = "com.alderel.umandroid";
    private final String UM_CLASS_NAME = "com.alderel.umandroid.DaoActivity";
    private final String UM_SCAN_CLASS_NAME = "com.alderel.umandroid.DaoScanActivity";
    private final String LOGIN_RESULT_OK_DESC = "数字证书登录成功";
    private final String SIGN_RESULT_OK_DESC = "数字证书签名成功";
    private final String SCAN_LOGIN_RESULT_OK_DESC = "扫码登录成功";
    private final String SCAN_SIGN_RESULT_OK_DESC = "扫码签名成功";
    
    /**
     * Operation code taken from the OperateState extra and passed on to ShowResultDlg and
     * ShowCancelDlg, which treat 12 specially.
     */
    private int operateState = 0;
    /**
     * Code read back from child activities. On RESULT_CANCELED only the value 1 produces a
     * cancellation result.
     */
    private int resState = 1;
    
    static {
        // Runs once when the class loads and puts the SpongyCastle provider at position 1. That
        // ranks it ahead of the platform providers for JCA lookups in this process.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Becomes true as soon as a child activity returns RESULT_OK. From then on a back press only
     * wakes the waiter and finishes, because the success result is already stored.
     */
    private boolean bLock = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);        
        Intent intent = getIntent();
        // getExtras() must be non-null and OperateState must hold a decimal integer. Otherwise
        // getString or parseInt throws before any result is stored.
        String strOperateState=intent.getExtras().getString("OperateState");
        operateState = Integer.parseInt(strOperateState);
        // Resets the per-operation fields before the branch reads its extras, so the reset values
        // apply whenever an optional extra is absent.
        strResult = "";
        strServiecNo = "";
        strAppName = "";
        strCertType = "个人移动证书_ALDEREL";
        strContainerID = "";
        strAccountID = "";
        strCertID = "";
        strCertPwd = "";
        strOCRKey = "";
        strPackageName = "";
        
        uniTrustFunc = new UniTrustFunc(this,this);     
        // Fills WebClientUtil.mCertChainList from the assets before any operation starts.
        getCertChain();     
        
        sharedPrefs = getSharedPreferences("alderel_settings", Context.MODE_PRIVATE);
        
        // Each branch has the same shape. Required extras go straight into URLDecoder.decode,
        // which throws on null, so they must be present. Optional extras are decoded only when
        // non-null. The branch then sets a layout and starts the operation.
        if(operateState == 20){
        	// State 20 requests an app licence, using the caller's appID, authKeyID, package name
        	// and signature.
        	strAppName = URLDecoder.decode((String)intent.getExtras().getString("appID"));
        	strAuthKeyID = URLDecoder.decode((String)intent.getExtras().getString("authKeyID"));
        	strPackageName = URLDecoder.decode((String)intent.getExtras().getString("appPackageName"));
        	strSignAlg = URLDecoder.decode((String)intent.getExtras().getString("sigAlg"));
        	strSignature = URLDecoder.decode((String)intent.getExtras().getString("signature"));
        	bNeedTip = (boolean)intent.getExtras().getBoolean("NeedTip");

            // The layout is looked up by name at runtime through MResource.getIdByName rather than
            // through a generated constant.
            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showGetAppLicenceActivity();
        }else if(operateState == 1){
        	// State 1 only needs the account ID to fetch a login request.
        	strAccountID = URLDecoder.decode(intent.getExtras().getString("accountUID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showLoginRequestActivity();
        }else if(operateState == 2){
        	strAccountID = URLDecoder.decode(intent.getExtras().getString("accountUID"));
        	// State 2 carries the login request from state 1 together with the caller's signature
        	// over it.
        	strLoginRequest = URLDecoder.decode(intent.getExtras().getString("loginRequest"));
        	strAuthKeyID = URLDecoder.decode(intent.getExtras().getString("authKeyID"));
        	strSignAlg = URLDecoder.decode(intent.getExtras().getString("sigAlg"));
        	strSignature = URLDecoder.decode(intent.getExtras().getString("signature"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showUserLoginActivity();
        }else if(operateState == 3){
        	// States 3, 14 and 24 need only the token.
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showUserLogoutActivity();
        }else if(operateState == 4){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strAuthKeyID = URLDecoder.decode(intent.getExtras().getString("authKeyID"));
        	strCommonName = URLDecoder.decode(intent.getExtras().getString("commonName"));
        	strPaperType = URLDecoder.decode(intent.getExtras().getString("paperType"));
        	strPaperNo = URLDecoder.decode(intent.getExtras().getString("paperNo"));
        	strCertType = URLDecoder.decode(intent.getExtras().getString("certType"));
        	strSignAlg = URLDecoder.decode(intent.getExtras().getString("sigAlg"));
        	strSignature = URLDecoder.decode(intent.getExtras().getString("signature"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
        	// validity, certPwd and devType are optional here. When one is absent the field keeps
        	// "3", "" or "1".
        	if(intent.getExtras().getString("validity") != null){
        		strValidity = URLDecoder.decode(intent.getExtras().getString("validity"));
        	}
            
        	if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
        	}
            
        	if(intent.getExtras().getString("devType") != null) {
        		strDevType = URLDecoder.decode(intent.getExtras().getString("devType"));
        	}

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showApplyCertActivity();
        }else if(operateState == 5){
        	// State 5 issues a certificate through face recognition. authKeyID, validity, certPwd,
        	// devType, OCRKey, personName and personID are all optional.
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strCertType = URLDecoder.decode(intent.getExtras().getString("certType"));
        	strOCRFlag = URLDecoder.decode(intent.getExtras().getString("OCRFlag"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
            
        	if(intent.getExtras().getString("authKeyID") != null) {
        		strAuthKeyID = URLDecoder.decode(intent.getExtras().getString("authKeyID"));
        	}
            
        	if(intent.getExtras().getString("validity") != null) {
        		strValidity = URLDecoder.decode(intent.getExtras().getString("validity"));
        	}
            
        	if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
        	}
            
        	if(intent.getExtras().getString("devType") != null) {
        		strDevType = URLDecoder.decode(intent.getExtras().getString("devType"));
        	}
        	if(intent.getExtras().getString("OCRKey") != null) {
        		strOCRKey = URLDecoder.decode(intent.getExtras().getString("OCRKey"));
        	}
        	if(intent.getExtras().getString("personName") != null) {
        		strAccName = URLDecoder.decode(intent.getExtras().getString("personName"));
        	}
        	if(intent.getExtras().getString("personID") != null) {
        		strUniCode = URLDecoder.decode(intent.getExtras().getString("personID"));
        	}

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showApplyCertByFaceActivity();
        }else if(operateState == 6){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	// State 6 needs both passwords. Their checks are left to UniTrustFunc.changeCertPwd.
        	strOldCertPwd = URLDecoder.decode(intent.getExtras().getString("oldCertPwd"));
        	strNewCertPwd = URLDecoder.decode(intent.getExtras().getString("newCertPwd"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showChangeCertPwdActivity();
        }else if(operateState == 7){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            // State 7 loads the sign layout rather than the launch layout.
            setContentView(MResource.getIdByName(this, "layout", "alderel_sign_activity"));
            showDeleteCertActivity();
        }else if(operateState == 8){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strAppName = URLDecoder.decode(intent.getExtras().getString("appID"));
        	strServiecNo = URLDecoder.decode(intent.getExtras().getString("bizSN"));
        	// For certificate login the random number travels in strResult and comes back as
        	// randomNumber once DaoActivity returns.
        	strResult = URLDecoder.decode(intent.getExtras().getString("randomNumber"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
            
            if(intent.getExtras().getString("certID") != null) {
            	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
            }
            if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
            }

            setContentView(MResource.getIdByName(this, "layout", "alderel_login_activity"));
            showCertLoginActivity();
        }else if(operateState == 9){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strAppName = URLDecoder.decode(intent.getExtras().getString("appID"));
        	strServiecNo = URLDecoder.decode(intent.getExtras().getString("bizSN"));
        	// For signing, strResult carries the message and msgWrapper is passed through as
        	// given.
        	strResult = URLDecoder.decode(intent.getExtras().getString("message"));
        	strMsgWrapper = URLDecoder.decode(intent.getExtras().getString("msgWrapper"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
            
            if(intent.getExtras().getString("certID") != null) {
            	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
            }
            if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
            }

            setContentView(MResource.getIdByName(this, "layout", "alderel_sign_activity"));            
            showSignActivity();
        }else if(operateState == 10){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	strAppName = URLDecoder.decode(intent.getExtras().getString("appID"));
        	strScanMode = URLDecoder.decode(intent.getExtras().getString("scanMode"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
        	// QRContent is optional because only scan mode 0 uses it.
        	if(intent.getExtras().getString("QRContent")!= null) {
        		strQRContent = URLDecoder.decode(intent.getExtras().getString("QRContent"));
        	}
            
            if(intent.getExtras().getString("certID") != null) {
            	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
            }
            if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
            }
            // In scan mode 0, non-empty QR content gets any missing outer brace added. For
            // example, a:1 becomes {a:1}, while {a:1} stays as it is. Empty content is left empty
            // here.
            if(Integer.parseInt(strScanMode) == 0){
            	if(!"".equals(strQRContent)){
            		if(!strQRContent.startsWith("{")){
                		strQRContent = "{" + strQRContent;
                	}
                	if(!strQRContent.endsWith("}")){
                		strQRContent = strQRContent + "}";
                	}
            	}            	
            }
            
            setContentView(MResource.getIdByName(this, "layout", "alderel_login_activity"));
			showScanActivity();
        }else if(operateState == 14){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");         

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showEnumCertIDsActivity();
        }else if(operateState == 15){
        	// States 15 and 18 only need a certificate ID.
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");          

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showGetCertByIDActivity();
        }else if(operateState == 16){
        	// States 16 and 17 work on a certificate passed in as text rather than on a stored ID.
        	strCert = URLDecoder.decode(intent.getExtras().getString("cert"));
        	strItemNo = URLDecoder.decode(intent.getExtras().getString("itemNo"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showGetCertItemActivity();
        }else if(operateState == 17){
        	strCert = URLDecoder.decode(intent.getExtras().getString("cert"));
        	strItemNo = URLDecoder.decode(intent.getExtras().getString("oid"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showGetCertExtActivity();
        }else if(operateState == 18){
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showVerifyCertActivity();
        }else if(operateState == 19){
        	// State 19 verifies an existing signature, so it needs the message, the algorithm, the
        	// signature and the certificate ID.
        	strResult = URLDecoder.decode(intent.getExtras().getString("message"));
        	strSignAlg = URLDecoder.decode(intent.getExtras().getString("sigAlg"));
        	strSignature = URLDecoder.decode(intent.getExtras().getString("signature"));
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	strMsgWrapper = URLDecoder.decode(intent.getExtras().getString("msgWrapper"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));            
            showVerifySignActivity();
        }else if(operateState == 21){
        	// State 21 encrypts the message for a certificate and state 22 decrypts with a
        	// certificate and password; both reuse strResult for their input.
        	strResult = URLDecoder.decode(intent.getExtras().getString("message"));
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));            
            showEncryptActivity();
        }else if(operateState == 22){
        	strResult = URLDecoder.decode(intent.getExtras().getString("encryptData"));
        	strCertID = URLDecoder.decode(intent.getExtras().getString("certID"));
        	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));            
            showDecryptActivity();
        }else if(operateState == 23){
        	// State 23 runs face verification. Only OCRFlag is required; the ID photo, person data
        	// and authFlag are optional.
        	strOCRFlag = URLDecoder.decode(intent.getExtras().getString("OCRFlag"));
        	if(intent.getExtras().getString("OCRKey") != null) {
        		strOCRKey = URLDecoder.decode(intent.getExtras().getString("OCRKey"));
        	}
        	if(intent.getExtras().getString("copyIDPhoto") != null) {
        		strCopyIDPhoto = URLDecoder.decode(intent.getExtras().getString("copyIDPhoto"));
        	}
        	if(intent.getExtras().getString("personName") != null) {
        		strAccName = URLDecoder.decode(intent.getExtras().getString("personName"));
        	}
        	if(intent.getExtras().getString("personID") != null) {
        		strUniCode = URLDecoder.decode(intent.getExtras().getString("personID"));
        	}
        	if(intent.getExtras().getString("authFlag") != null) {
        		strAuthFlag = URLDecoder.decode(intent.getExtras().getString("authFlag"));
        	}
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));            
            showFaceAuthActivity();
        }else if(operateState == 24){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));            
            showGetCertInfoListActivity();
        }else if(operateState == 25){
        	strTokenID = URLDecoder.decode(intent.getExtras().getString("tokenID"));        	
        	// State 25 downloads a certificate chosen by request number from the list that state
        	// 24 returns.
        	strRequestNumber = URLDecoder.decode(intent.getExtras().getString("requestNumber"));
        	strCommonName = URLDecoder.decode(intent.getExtras().getString("commonName"));
        	strCertType = URLDecoder.decode(intent.getExtras().getString("certType"));
        	bNeedTip = intent.getExtras().getBoolean("NeedTip");
        	
        	if(intent.getExtras().getString("certPwd") != null) {
            	strCertPwd = URLDecoder.decode(intent.getExtras().getString("certPwd"));
        	}
            
        	if(intent.getExtras().getString("devType") != null) {
        		strDevType = URLDecoder.decode(intent.getExtras().getString("devType"));
        	}

            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            showDownloadCertActivity();
        }else{
            // Any other code, including 12 and 13 that ShowResultDlg singles out, falls back to
            // certificate login with the fields onCreate has just reset.
            setContentView(MResource.getIdByName(this, "layout", "alderel_launch_activity"));
            
            showCertLoginActivity();
        }
    }
   
    
    
    /**
     * Before a child activity succeeds, back reports a 10030 cancellation. After success it only
     * wakes the waiter and finishes.
     */
    @Override
    public void onBackPressed() {
    	if(bLock){
    		DoResultActivity();
    	}else{
    		showExitFrame();
    	}   	
    }
    
    /**
     * Stores a 10030 cancellation result, wakes one thread waiting on UniTrust.sLock and finishes.
     * The notify has to run inside the synchronized block because Object.notify requires holding
     * the monitor.
     */
    private void showExitFrame(){
        JSONObject json = new JSONObject();
        json.put("returnCode", 10030);
        json.put("returnMsg", "操作取消");
   
        strResult = json.toString();
   	 	Result.setPayResult(strResult);
        
        synchronized (UniTrust.sLock)
        {
            try
            {
            	UniTrust.sLock.notify();

            }
            catch (Exception e) {
            	
            }
        }
        
      	 finish();
   }
    
    /**
     * Requests an application licence on a worker thread and reports either 0 with result.status
     * true or 10025.
     */
    private void showGetAppLicenceActivity(){
    	final Handler handler = new Handler(getMainLooper());  
    	String pkgName = "";
    	
    	try
    	{
    		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

    		// Reads the package of the top activity in the most recent task. The value only
    		// decides whether the progress dialog is skipped for one hard-coded package.
    		pkgName = ((ActivityManager.RunningTaskInfo)am.getRunningTasks(1).get(0)).topActivity.getPackageName();
    	}
    	catch (Exception e)
    	{
    		// A failure here, for example an empty task list, stores 10025 with the exception
    		// message and finishes through ShowResultDlg.
    		JSONObject json = new JSONObject();
    		json.put("returnCode", 10025);
    		json.put("returnMsg", "初始化应用失败:"+e.getMessage());
   	 		Result.setPayResult(json.toString());
   	 		ShowResultDlg(operateState);
    	}

    	// Copied into a final local so the anonymous Thread can read it.
    	final String pkgName2 = pkgName;
        new Thread(){
            public void run(){
            	// The dialog is posted to the main looper because a ProgressDialog must be created
            	// on the UI thread. It is skipped when tips are off or the top package equals the
            	// hard-coded name.
            	if(bNeedTip && !"com.custle.credit".equals(pkgName2)){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("正在获取应用授权许可中...");
                        }
                        });
            	}

                try {
                	// A return of 1 means success. Any other value, or an exception, becomes
                	// 10025.
                	int ret = uniTrustFunc.getAppLicence(strAppName, strAuthKeyID, strPackageName, strSignAlg, strSignature);
                	
                	// The dialog is closed before branching so it disappears for both outcomes.
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    });
                	
                	if(1 == ret){
                		// The block below runs only while GET_APP_LICENCE is empty. It records the
                		// request parameters, sets the flag to "1", raises GET_APP_LICENCE_COUNT
                		// by one (0 becomes 1 on the first run) and loads the stored licence into
                		// UniTrustFunc.m_Licence. Later successes skip it.
                		String licence =  sharedPrefs.getString("GET_APP_LICENCE", "");
                		if("".equals(licence)){
                			GetAppLicenceService.mActivity = MainActivity.this;
                			
                			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                			sharedPrefsEditor.putString("GET_APP_LICENCE", "1");
                			sharedPrefsEditor.putString("appID", strAppName);
                			sharedPrefsEditor.putString("authKeyID", strAuthKeyID);
                			sharedPrefsEditor.putString("appPackageName", strPackageName);
                			sharedPrefsEditor.putString("signAlg", strSignAlg);
                			sharedPrefsEditor.putString("signature", strSignature);
                			int count = sharedPrefs.getInt("GET_APP_LICENCE_COUNT", 0);
                			count += 1;
                			sharedPrefsEditor.putInt("GET_APP_LICENCE_COUNT", count);
                			// commit() writes synchronously on this worker thread, so the edits
                			// are stored before the licence value is read back on the next line.
                			sharedPrefsEditor.commit();                			
                			UniTrustFunc.m_Licence = sharedPrefs.getString("licence", "");
                		}
                		
                		// The success payload is returnCode 0, a message, and result holding
                		// status true.
                		Map<String, Object> data = new HashMap<String, Object>();
       				 	data.put("status", true);
       	 				JSONObject jo = JSONObject.fromObject(data);
       	 				
       	 				JSONObject json = new JSONObject();
       	 				json.put("returnCode", 0);
       	 				json.put("returnMsg", "获取应用授权许可成功");
       	 				json.put("result", jo);
       	 				Result.setPayResult(json.toString());
       	 				
       	 				ShowResultDlg(operateState);
                	}else{
                		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 10025);
           	 			json.put("returnMsg", "初始化应用失败");
               	 		Result.setPayResult(json.toString());
               	 		ShowResultDlg(operateState);
                	}
                } catch (Exception e) { 
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
	                    public void run() {
	                    	closeProgDlg();
	                    }
	                }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10025);
               	 	json.put("returnMsg", "初始化应用失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Fetches a login request for the account ID. A non-empty string is returned as
     * result.loginRequest; an empty string or an exception gives 10004.
     */
    private void showLoginRequestActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("正在获取登录请求中...");
                        }
                        });
            	}

                try {
               	 	// Runs off the main thread; only the dialog calls are posted back through the
               	 	// handler.
               	 	String loginRequest = uniTrustFunc.getTPALoginRequest(strAccountID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(loginRequest)){
	               		Map<String, Object> data = new HashMap<String, Object>();
			 			data.put("loginRequest", loginRequest);
	 					JSONObject jo = JSONObject.fromObject(data);
	 					
	 					JSONObject json = new JSONObject();
	 			 		json.put("returnCode", 0);
	 			 		json.put("returnMsg", "获取登录请求成功");
	 			 		json.put("result", jo);
	               	 	Result.setPayResult(json.toString());
	               	 	
	               	 	ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
               	 		json.put("returnCode", 10004);
               	 		json.put("returnMsg", "获取登录请求失败");
               	 		Result.setPayResult(json.toString());
               	 		ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
	                    public void run() {
	                    	closeProgDlg();
	                    }
	                }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10004);
               	 	json.put("returnMsg", "获取登录请求失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    
    /**
     * Exchanges the account ID, the login request and the caller's signature for a token ID. An
     * empty token or an exception gives 10005.
     */
    private void showUserLoginActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("正在登录中...");
                        }
                        });
            	}

                try {
               	 	String tokenID = uniTrustFunc.loginFromTPA(strAccountID, strLoginRequest, strSignAlg, strSignature, strAuthKeyID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	// Success is decided only by a non-empty token; the token is passed back
               	 	// unchanged as result.tokenID.
               	 	if(!"".equals(tokenID)){
	               		Map<String, Object> data = new HashMap<String, Object>();
			 			data.put("tokenID", tokenID);
	 					JSONObject jo = JSONObject.fromObject(data);
	 					
	 					JSONObject json = new JSONObject();
	 			 		json.put("returnCode", 0);
	 			 		json.put("returnMsg", "用户登录成功");
	 			 		json.put("result", jo);
	               	 	Result.setPayResult(json.toString());
	               	 	
	               	 	ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
               	 		json.put("returnCode", 10005);
               	 		json.put("returnMsg", "用户登录失败");
               	 		Result.setPayResult(json.toString());
               	 		ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10005);
               	 	json.put("returnMsg", "用户登录失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Logs the token out. Any non-empty return from userLogout counts as success, and the returned
     * text is not included in the result.
     */
    private void showUserLogoutActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("正在退出中...");
                        }
                        });
            	}

                try {
               	 	String ret = uniTrustFunc.userLogout(strTokenID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(ret)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "用户退出成功");
               	 		Result.setPayResult(json.toString());
               	 		
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
               	 		json.put("returnCode", 10006);
               	 		json.put("returnMsg", "用户退出失败");
               	 		Result.setPayResult(json.toString());
               	 		ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10006);
               	 	json.put("returnMsg", "用户退出失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }

    
    /**
     * Called from onCreate on the main thread, so the dialog is shown directly. The worker thread
     * only checks the token's shape and then posts applyCert back to the main thread. This method
     * stores a result only on failure, as 10024.
     */
    private void showApplyCertActivity(){
		if(bNeedTip){
			showProgDlg("申请证书中...");
		}
        
        final Handler handler = new Handler(getMainLooper());                
        new Thread(){
            public void run(){

                try {
                	String decodeToken = new String(Base64.decode(strTokenID)); 
                	// A decoded token without '&' makes substring(0, -1) throw
                	// StringIndexOutOfBoundsException. The outer catch reports that as 10024
                	// before applyCert is ever posted.
                	int ampIndex = decodeToken.indexOf("&");
                	// the decoded token must hold the app name before '&'
                	decodeToken.substring(0, ampIndex);
                	 handler.post(new Runnable() {        
                         public void run() {
		                	 try {
		                		 // Runs on the main thread because the handler posts it. It has
		                		 // its own catch because exceptions thrown here cannot reach the
		                		 // worker thread's catch.
		                		 uniTrustFunc.applyCert(strAuthKeyID, strCommonName,strPaperType,strPaperNo,strCertType,strSignAlg,strSignature,strValidity,strCertPwd,strDevType);
		                	 }catch (Exception e) { 
		                     	e.printStackTrace();
		                         
		                     	closeProgDlg();
		                     	
		                     	JSONObject json = new JSONObject();
		           			 	json.put("returnCode", 10024);
		                   	 	json.put("returnMsg", "申请证书失败:"+e.getMessage());
		                   	 	Result.setPayResult(json.toString());
		                   	 	
		                   	 	ShowResultDlg(operateState);
		                     }
                         }
                     });
                } catch (Exception e) {
                	e.printStackTrace();
                	
                	closeProgDlg();
                	
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10024);
               	 	json.put("returnMsg", "申请证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Runs synchronously on the main thread with no progress dialog. Only an exception produces a
     * result here, as 10026.
     */
    private void showApplyCertByFaceActivity(){
    	try {
    		uniTrustFunc.applyCertByFace(strTokenID, strAuthKeyID, strCertType,strOCRFlag,strOCRKey,strValidity,strCertPwd,strDevType,strAccName,strUniCode);
   	 	} catch (Exception e) {
   	 		JSONObject json = new JSONObject();
   	 		json.put("returnCode", 10026);
   	 		json.put("returnMsg", "人脸识别申请证书失败:"+e.getMessage());
   	 		Result.setPayResult(json.toString());
   	 		ShowResultDlg(operateState);
   	 	}
    }
    
    /**
     * Changes a stored certificate's password on a worker thread and maps changeCertPwd's string
     * result to a return code.
     */
    private void showChangeCertPwdActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("修改证书口令中...");
                        }
                        });
            	}

                try {
               	 	String ret = uniTrustFunc.changeCertPwd(strTokenID, strCertID, strOldCertPwd, strNewCertPwd);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	// An empty string means a wrong password (10008), "2" means the certificate is
               	 	// missing (10009), and anything else is success. An exception gives 10007.
               	 	if(!"".equals(ret)){
               	 		if("2".equals(ret)){
               	 			JSONObject json = new JSONObject();
           	 				json.put("returnCode", 10009);
           	 				json.put("returnMsg", "证书不存在");
               	 			Result.setPayResult(json.toString());
               	 			
               	 			ShowResultDlg(operateState);
               	 		}else{
               	 			JSONObject json = new JSONObject();
           	 				json.put("returnCode", 0);
           	 				json.put("returnMsg", "修改证书密码成功");
               	 			Result.setPayResult(json.toString());
               	 			
               	 			ShowResultDlg(operateState);
               	 		}
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10008);
       	 				json.put("returnMsg", "证书密码错误");
           	 			Result.setPayResult(json.toString());
           	 			
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10007);
               	 	json.put("returnMsg", "修改证书密码失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Deletes a stored certificate on a worker thread, using the same string mapping as the
     * password change.
     */
    private void showDeleteCertActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("删除证书中...");
                        }
                        });
            	}

                try {
               	 	String ret = uniTrustFunc.deleteCert(strTokenID, strCertID, strCertPwd);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	// An empty string means a wrong password (10008), "2" means a missing
               	 	// certificate (10009), and anything else means deleted. An exception gives
               	 	// 10010.
               	 	if(!"".equals(ret)){
               	 		if("2".equals(ret)){
               	 			JSONObject json = new JSONObject();
           	 				json.put("returnCode", 10009);
           	 				json.put("returnMsg", "证书不存在");
               	 			Result.setPayResult(json.toString());
               	 			
               	 			ShowResultDlg(operateState);
               	 		}else{
               	 			JSONObject json = new JSONObject();
           	 				json.put("returnCode", 0);
           	 				json.put("returnMsg", "删除证书成功");
               	 			Result.setPayResult(json.toString());
               	 			
               	 			ShowResultDlg(operateState);
               	 		}
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10008);
       	 				json.put("returnMsg", "证书密码错误");
           	 			Result.setPayResult(json.toString());
           	 			
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10010);
               	 	json.put("returnMsg", "删除证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Checks the caller's token and the app licence, then gives DaoActivity the random number,
     * serial number and app name with OperateState "1". The answer arrives in onActivityResult
     * under LOG_TYPE_LOGIN. Any failed check becomes 10011.
     */
    private void showCertLoginActivity(){
        
        try {
            String decodeToken = new String(Base64.decode(strTokenID));
        	// checkUserTokenIDValid receives the decoded text, not the Base64 token.
        	if(!uniTrustFunc.checkUserTokenIDValid(decodeToken)){
        		throw new Exception("登录令牌非法,无法操作");
        	}
            
            int ampIndex = decodeToken.indexOf("&");
            // the decoded token must hold the app name before '&'
            decodeToken.substring(0, ampIndex);
            // The licence is checked only after the token has passed both of its checks.
            if(uniTrustFunc.checkAppLicence() == false){
            	throw new Exception("应用授权许可码非法或已过期，请联系商务重新申请");
            }
             
	        Intent intent = new Intent(MainActivity.this,DaoActivity.class); 
	        Bundle bundle = new Bundle();
	        bundle.putString("OriginInfo", strResult);
	        bundle.putString("ServiecNo", strServiecNo);
	        bundle.putString("AppName", strAppName);
	        bundle.putString("OperateState", "1");
            // Optional values are added only when non-empty, so DaoActivity sees them as absent
            // rather than as empty strings.
            if(!("".equals(strAccName))){
	            bundle.putString("AccountName", strAccName);
            }
            if(!("".equals(strAccPwd))){
            	bundle.putString("AccountPwd", strAccPwd);
            }
            if(!("".equals(strCertID))){
            	bundle.putString("CertID", strCertID);
            }
            if(!("".equals(strCertPwd))){
            	bundle.putString("CertPwd", strCertPwd);
            }
	        intent.putExtras(bundle);
	    	// This request code makes the answer land in the LOG_TYPE_LOGIN case.
	    	startActivityForResult(intent, LOG_TYPE_LOGIN);
	    	
        } catch (Exception e) {
        	e.printStackTrace();
              
        	JSONObject json = new JSONObject();
			json.put("returnCode", 10011);
			json.put("returnMsg", "证书登录失败:"+e.getMessage());
			Result.setPayResult(json.toString());                   	 	
			ShowResultDlg(operateState);   
        }
    }
    
    /**
     * Runs the same checks as certificate login, then starts DaoActivity with OperateState "2",
     * the message and msgWrapper. The answer lands in LOG_TYPE_SIGN, and failures become 10012.
     */
    private void showSignActivity(){
		// Decoded before the try block, so only the checks after this line are turned into a 10012
		// result.
		String decodeToken = new String(Base64.decode(strTokenID)); 
		
		try {
        	if(!uniTrustFunc.checkUserTokenIDValid(decodeToken)){
        		throw new Exception("登录令牌非法,无法操作");
        	}
			
			int ampIndex = decodeToken.indexOf("&");
			// the decoded token must hold the app name before '&'
			decodeToken.substring(0, ampIndex);
			if(uniTrustFunc.checkAppLicence() == false){
            	throw new Exception("应用授权许可码非法或已过期，请联系商务重新申请");
            }
			
			Intent intent = new Intent(MainActivity.this,DaoActivity.class); 
	        Bundle bundle = new Bundle();
	        bundle.putString("OriginInfo", strResult);
	        bundle.putString("ServiecNo", strServiecNo);
	        bundle.putString("AppName", strAppName);
	        // strCertSN is set only by an EnvelopeDecrypt scan or by an earlier sign answer. For a
	        // request arriving through state 9 it is still the empty initial value.
	        bundle.putString("CertSN", strCertSN);
	        bundle.putString("MsgWrapper", strMsgWrapper);
	        bundle.putString("OperateState", "2");
            if(!("".equals(strCertID))){
            	bundle.putString("CertID", strCertID);
            }
            if(!("".equals(strCertPwd))){
            	bundle.putString("CertPwd", strCertPwd);
            }

            intent.putExtras(bundle);
	    	startActivityForResult(intent, LOG_TYPE_SIGN);
	    	
		} catch (Exception e) {
			e.printStackTrace();
                
			JSONObject json = new JSONObject();
			json.put("returnCode", 10012);
			json.put("returnMsg", "数字签名失败:"+e.getMessage());
			Result.setPayResult(json.toString());                   	 	
			ShowResultDlg(operateState);   
		}
    }
    
    /**
     * Checks the token and licence, parses the scan parameters from the QR content when scanMode
     * is 0, and starts DaoScanActivity with OperateState "3". The answer lands in LOG_TYPE_SCAN.
     * Failures, including malformed QR content, become 10013.
     */
    private void showScanActivity(){
		String decodeToken = new String(Base64.decode(strTokenID)); 
		
		try {
			if(!uniTrustFunc.checkUserTokenIDValid(decodeToken)){
        		throw new Exception("登录令牌非法,无法操作");
        	}
			
			int ampIndex = decodeToken.indexOf("&");
			// the decoded token must hold the app name before '&'
			decodeToken.substring(0, ampIndex);
            if(uniTrustFunc.checkAppLicence() == false){
            	throw new Exception("应用授权许可码非法或已过期，请联系商务重新申请");
            }
			
			// The wrapping runs again here without the empty check, so empty content becomes "{}".
			// That object lacks serviceUrl, actionName and bizSN, so getScanParam throws and the
			// result is 10013.
			if(Integer.parseInt(strScanMode) == 0){
				if(!strQRContent.startsWith("{")){
            		strQRContent = "{" + strQRContent;
            	}
            	if(!strQRContent.endsWith("}")){
            		strQRContent = strQRContent + "}";
            	}
				
				// Each call parses the whole content again and resets isJSONData. In JSON mode
				// even this first call already requires serviceUrl, actionName and bizSN.
				strServiecNo = getScanParam(strQRContent,"bizSN",false);
				strCallbackURL = getScanParam(strQRContent,"serviceUrl",false);
				// Underscores are removed and the comparison ignores case, so actionName
				// QR_Sign_Ex becomes QRSignEx and maps to SignEx. An unknown action leaves
				// strScanType as that stripped text and strResult unchanged. A missing URL
				// parameter returns null, and calling replace on it throws, which ends as 10013.
				strScanType = getScanParam(strQRContent,"actionName",false).replace("_", "");
				if("QRLogin".toLowerCase().equals(strScanType.toLowerCase())){
					strScanType = "Login";
					strResult = getScanParam(strQRContent,"randomNumber",false);
				}else if("QRSignEx".toLowerCase().equals(strScanType.toLowerCase())){
					strScanType = "SignEx";
					// With bJson true the messages array is joined with a trailing comma; for
					// example, [m1, m2] gives m1,m2, .
					strResult =  getScanParam(strQRContent,"messages",true);
					strMsgWrapper = getScanParam(strQRContent,"msgWrapper",false);
				}else if("QREnvelopeDecrypt".toLowerCase().equals(strScanType.toLowerCase())){
					strScanType = "EnvelopeDecrypt";
					strResult = getScanParam(strQRContent,"encryptData",false);
					// The certificate serial from the payload is forwarded only for
					// EnvelopeDecrypt.
					strCertSN = getScanParam(strQRContent,"certSN",false);
				}else if("QRSign".toLowerCase().equals(strScanType.toLowerCase())){
					strScanType = "Sign";
					strResult = getScanParam(strQRContent,"message",false);
					strMsgWrapper = getScanParam(strQRContent,"msgWrapper",false);
				}			
			}
			
			Intent intent = new Intent(MainActivity.this,DaoScanActivity.class); 
	        Bundle bundle = new Bundle();
	        bundle.putString("ServiecNo", strServiecNo);
	        bundle.putString("AppName", strAppName);
	        bundle.putString("OriginInfo", strResult);
	        bundle.putString("ScanMode", strScanMode);
	        bundle.putString("CallbackURL", strCallbackURL);
	        bundle.putString("ScanType", strScanType);
	        // Only these three types add MsgWrapper or CertSN. Login and unknown types send
	        // neither.
	        if(strScanType.equals("Sign")){
	        	bundle.putString("MsgWrapper", strMsgWrapper);
	        }else if (strScanType.equals("SignEx")){
	        	bundle.putString("MsgWrapper", strMsgWrapper);
	        }else if(strScanType.equals("EnvelopeDecrypt")){
	        	bundle.putString("CertSN", strCertSN);
	        }
            if(!("".equals(strCertID))){
	            bundle.putString("CertID", strCertID);
            }
            if(!("".equals(strCertPwd))){
            	bundle.putString("CertPwd", strCertPwd);
            }	        
	        bundle.putString("OperateState", "3");
	        // isJSONData reflects the last getScanParam call. When scanMode is not 0 no call
	        // happens and it stays false.
	        if(isJSONData){
	        	bundle.putString("IsJson", "isJson");
	        }
	        intent.putExtras(bundle);
	    	startActivityForResult(intent, LOG_TYPE_SCAN);
	    	
		} catch (Exception e) {
			e.printStackTrace();
                
			JSONObject json = new JSONObject();
			json.put("returnCode", 10013);
			json.put("returnMsg", "扫一扫操作失败:"+e.getMessage());
			Result.setPayResult(json.toString());                   	 	
			ShowResultDlg(operateState);   
		}
    }
        
    /**
     * Lists the certificate IDs for the token on a worker thread. An empty value gives 10009 and
     * an exception gives 10017.
     */
    private void showEnumCertIDsActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("枚举证书中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.enumCertIDs(strTokenID);
               	 
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "枚举证书成功");
                        
           	 			// The comma-separated value becomes the result.certids array; for example,
           	 			// id1,id2 gives [id1, id2]. String.split drops trailing empty fields, so
           	 			// id1,id2, also yields two IDs.
           	 			ArrayList list = new ArrayList();
           	 			for(int i=0;i<value.split(",").length;i++){
           	 				list.add(i, value.split(",")[i]);
           	 			}
           	 			  JSONObject jo = new JSONObject();
           	 			  jo.element("certids", list);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10009);
       	 				json.put("returnMsg", "证书不存在");
           	 			Result.setPayResult(json.toString());
               	 	}
               	 	
               	 	// Reached for both outcomes above. The exception path calls it separately.
               	 	ShowResultDlg(operateState);
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10017);
               	 	json.put("returnMsg", "枚举证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Fetches the certificate stored under the ID. Non-empty text is returned as result.cert,
     * empty text gives 10009 and an exception gives 10018.
     */
    private void showGetCertByIDActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("获取证书中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.getCertByID(strCertID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "获取证书成功");
               	 		 
           	 			Map<String, Object> map = new HashMap<String, Object>();
           	 			map.put("cert", value);
           	 			JSONObject jo = JSONObject.fromObject(map);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10009);
       	 				json.put("returnMsg", "证书不存在");
           	 			Result.setPayResult(json.toString());
               	 	}
               	 	
               	 	ShowResultDlg(operateState);
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10018);
               	 	json.put("returnMsg", "获取证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Reads one basic field of the passed certificate. Here "-1", not an empty string, means the
     * certificate is missing. Any other value, even an empty one, is returned as result.certItem.
     * An exception gives 10019.
     */
    private void showGetCertItemActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("获取证书基本项中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.getCertItem(strCert, strItemNo);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"-1".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "获取证书基本项成功");
           	 			
           	 			Map<String, Object> map = new HashMap<String, Object>();
           	 			map.put("certItem", value);
           	 			JSONObject jo = JSONObject.fromObject(map);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10009);
       	 				json.put("returnMsg", "证书不存在");
           	 			Result.setPayResult(json.toString());
                        
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10019);
               	 	json.put("returnMsg", "获取证书基本项失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Reads one extension of the passed certificate, selected by the oid extra. "-1" means missing
     * and anything else is returned as result.certExt. An exception gives 10020.
     */
    private void showGetCertExtActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("获取证书扩展项中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.getCertExt(strCert, strItemNo);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"-1".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "获取证书扩展项成功");
           	 			
           	 			Map<String, Object> map = new HashMap<String, Object>();
           	 			map.put("certExt", value);
           	 			JSONObject jo = JSONObject.fromObject(map);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10009);
       	 				json.put("returnMsg", "证书不存在");
           	 			Result.setPayResult(json.toString());
                        
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10020);
               	 	json.put("returnMsg", "获取证书扩展项失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Checks a stored certificate's validity and maps verifyCert's string result to a return code.
     */
    private void showVerifyCertActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("验证证书中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.verifyCert(strCertID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	// "1" means valid (0), "0" means expired (10021), "-1" means missing (10009),
               	 	// and any other value gives 10022. "0" has the opposite meaning from the one
               	 	// it has for verifySign below.
               	 	if("-1".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 10009);
           	 			json.put("returnMsg", "证书不存在");
               	        Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else if("1".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "验证证书成功");
                        
               	 		Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else if("0".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 10021);
           	 			json.put("returnMsg", "证书已过期");
               	 		Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10022);
       	 				json.put("returnMsg", "验证证书失败");
           	 			Result.setPayResult(json.toString());
                        
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10022);
               	 	json.put("returnMsg", "验证证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Verifies a signature over the message with the stored certificate.
     */
    private void showVerifySignActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("验证签名中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.verifySign(strResult, strMsgWrapper, strSignAlg, strSignature, strCertID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	// "0" means verified (0), "1" means a bad signature (10023), and any other
               	 	// value is reported as a missing certificate (10009). An exception also gives
               	 	// 10023.
               	 	if("0".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "验证签名成功");
                        
               	 		Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else if("1".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 10023);
           	 			json.put("returnMsg", "验证签名失败");
                        
               	 		Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10009);
       	 				json.put("returnMsg", "证书不存在");
           	 			Result.setPayResult(json.toString());
                        
           	 			ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10023);
               	 	json.put("returnMsg", "验证签名失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Encrypts the message for the stored certificate. Non-empty output is returned as
     * result.encryptData; empty output or an exception gives 10027.
     */
    private void showEncryptActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("数据加密中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.encryptData(strResult,strCertID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "数据加密成功");
               	 		 
           	 			Map<String, Object> map = new HashMap<String, Object>();
           	 			map.put("encryptData", value);
           	 			JSONObject jo = JSONObject.fromObject(map);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10027);
       	 				json.put("returnMsg", "数据加密失败");
           	 			Result.setPayResult(json.toString());
               	 	}
               	 	
               	 	ShowResultDlg(operateState);
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10027);
               	 	json.put("returnMsg", "数据加密失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    /**
     * Decrypts the data with the stored certificate and its password. Non-empty output is returned
     * as result.message; empty output or an exception gives 10028.
     */
    private void showDecryptActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("数据解密中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.decryptData(strResult,strCertID,strCertPwd);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "数据解密成功");
               	 		 
           	 			Map<String, Object> map = new HashMap<String, Object>();
           	 			map.put("message", value);
           	 			JSONObject jo = JSONObject.fromObject(map);
           	 			json.put("result", jo);
               	        Result.setPayResult(json.toString());
               	 	}else{
               	 		JSONObject json = new JSONObject();
       	 				json.put("returnCode", 10028);
       	 				json.put("returnMsg", "数据解密失败");
           	 			Result.setPayResult(json.toString());
               	 	}
               	 	
               	 	ShowResultDlg(operateState);
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10028);
               	 	json.put("returnMsg", "数据解密失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }
    
    
    /**
     * Runs on the main thread without a dialog. Only an exception yields a result here, as 10029.
     */
    private void showFaceAuthActivity(){
    	try {
    		uniTrustFunc.faceAuth(strOCRFlag, strOCRKey, strCopyIDPhoto,strAccName,strUniCode,strAuthFlag);
   	 	} catch (Exception e) {
   	 		JSONObject json = new JSONObject();
   	 		json.put("returnCode", 10029);
   	 		json.put("returnMsg", "人脸识别审核失败:"+e.getMessage());
   	 		Result.setPayResult(json.toString());
   	 		ShowResultDlg(operateState);
   	 	}
    }
    
    /**
     * Fetches the downloadable certificate list for the token. An empty value or an exception
     * gives 10031.
     */
    private void showGetCertInfoListActivity(){
        final Handler handler = new Handler(getMainLooper());
                
        new Thread(){
            public void run(){

            	if(bNeedTip){
            		handler.post(new Runnable() {        
                        public void run() {
                        	showProgDlg("正在获取证书列表中...");
                        }
                        });
            	}

                try {
               	 	String value = uniTrustFunc.getCertInfoList(strTokenID);
               	 	
               	 	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
               	 	});
                    
               	 	if(!"".equals(value)){
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 0);
           	 			json.put("returnMsg", "获取证书下载列表成功");
           	 			// The returned string must be a JSON object, because it is embedded as the
           	 			// result object. Text that JSONObject.fromObject cannot parse throws
           	 			// inside the try and becomes 10031 with the parser's message.
           	 			json.put("result", JSONObject.fromObject(value));
               	        Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}else{
               	 		JSONObject json = new JSONObject();
           	 			json.put("returnCode", 10031);
           	 			json.put("returnMsg", "获取证书列表失败");
               	 		Result.setPayResult(json.toString());
                        
               	 		ShowResultDlg(operateState);
               	 	}
                } catch (Exception e) {
                	e.printStackTrace();
                	
                
                	handler.post(new Runnable() {        
                        public void run() {
                        	closeProgDlg();
                        }
                    }); 
                    
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10031);
               	 	json.put("returnMsg", "获取证书列表失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }  
    
    /**
     * Mirrors the apply path. The main thread shows the dialog, the worker checks that the decoded
     * token contains '&', and downloadCertByList is then posted back to the main thread. This
     * method stores a result only on failure, as 10032.
     */
    private void showDownloadCertActivity(){
		if(bNeedTip){
			showProgDlg("下载证书中...");
		}
                
        final Handler handler = new Handler(getMainLooper());                
        new Thread(){
            public void run(){

                try {
                	String decodeToken = new String(Base64.decode(strTokenID)); 
                	int ampIndex = decodeToken.indexOf("&");
                	// the decoded token must hold the app name before '&'
                	decodeToken.substring(0, ampIndex);
               	 	handler.post(new Runnable() {        
                        public void run() {
		                	 try {
		                		 // Has its own catch because it runs on the main thread, away from
		                		 // the worker's try block.
		                		 uniTrustFunc.downloadCertByList(strTokenID, strCommonName,strRequestNumber,strCertType,strCertPwd,strDevType);
                         	}catch (Exception e) { 
                            	e.printStackTrace();
                                
                            	closeProgDlg();
                            	
                            	JSONObject json = new JSONObject();
                  			 	json.put("returnCode", 10032);
                          	 	json.put("returnMsg", "下载证书失败:"+e.getMessage());
                          	 	Result.setPayResult(json.toString());
                          	 	
                          	 	ShowResultDlg(operateState);
                            }
                        }
                    });
                } catch (Exception e) {
                	e.printStackTrace();
                	
                	closeProgDlg();
                	
                	JSONObject json = new JSONObject();
       			 	json.put("returnCode", 10032);
               	 	json.put("returnMsg", "下载证书失败:"+e.getMessage());
               	 	Result.setPayResult(json.toString());
               	 	
               	 	ShowResultDlg(operateState);
                } 
            }
        }.start();
    }  
    
    /**
     * Every branch finishes through DoResultActivity. State 12 also switches the sign layout's
     * views to show the signature and serial number, with a single 完成 button that finishes again.
     */
    private void ShowResultDlg(int operateState){
    	if(operateState == 12){
    		DoResultActivity();
    		  
            // In state 12 the current layout must contain every one of these ids, because
            // findViewById returns null for a missing id and setVisibility would then throw.
            TextView labelSign = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textSignLabel"));  
            labelSign.setVisibility(View.VISIBLE);
            TextView tvSign = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textSignView"));        
            tvSign.setVisibility(View.VISIBLE);
            tvSign.setText(strSign);
            TextView labelCertSn = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "CertSnLabel"));
            labelCertSn.setVisibility(View.VISIBLE);
            TextView tvCertSn = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "CertSnView"));        
            tvCertSn.setVisibility(View.VISIBLE);
            tvCertSn.setText(strCertSN);
            
            TextView labelApp = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "AppLabel"));
            labelApp.setVisibility(View.GONE);
            TextView tvApp = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "AppView"));        
            tvApp.setVisibility(View.GONE);
            TextView labelURL = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "URLLabel"));
            labelURL.setVisibility(View.GONE);
            TextView tvURL = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "URLView"));        
            tvURL.setVisibility(View.GONE);
            TextView labelOrg = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textOrgLabel"));
            labelOrg.setVisibility(View.GONE);
            TextView tvOrg = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textOrgView"));        
            tvOrg.setVisibility(View.GONE);
            Button btnOK = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_ok"));
            btnOK.setVisibility(View.GONE);
            Button btnBack = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_back"));        
            btnBack.setVisibility(View.GONE);
            Button btnExit = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_exit"));        
            btnExit.setVisibility(View.VISIBLE);
            btnExit.setText("完成");            
            btnExit.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	 DoResultActivity();
                }
            });
    	}else if(operateState == 13){
    		DoResultActivity();
    	}else{
    		DoResultActivity();
    	}
    	
    }
    
    /**
     * Finishes first. In state 12 it then hides the other controls and relabels btn_exit so that
     * it retries signing. In every other state it relabels btn_exit so that it retries certificate
     * login, so btn_exit must exist in the current layout.
     */
    private void ShowCancelDlg(int operateState){
       DoResultActivity();
       
       if(operateState == 12){
       		Button btnOK = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_ok"));
            btnOK.setVisibility(View.GONE);
            Button btnBack = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_back"));        
            btnBack.setVisibility(View.GONE);
            
            TextView labelApp = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "AppLabel"));
            labelApp.setVisibility(View.GONE);
            TextView tvApp = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "AppView"));        
            tvApp.setVisibility(View.GONE);
            TextView labelURL = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "URLLabel"));
            labelURL.setVisibility(View.GONE);
            TextView tvURL = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "URLView"));        
            tvURL.setVisibility(View.GONE);
            TextView labelOrg = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textOrgLabel"));
            labelOrg.setVisibility(View.GONE);
            TextView tvOrg = (TextView)findViewById(MResource.getIdByName(MainActivity.this, "id", "textOrgView"));        
            tvOrg.setVisibility(View.GONE);
            
            Button btnExit = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_exit"));        
            btnExit.setVisibility(View.VISIBLE);
            btnExit.setText("签名");            
            btnExit.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	showSignActivity();
                }
            });
       }else{
          Button btnExit = (Button)findViewById(MResource.getIdByName(MainActivity.this, "id", "btn_exit"));        
          btnExit.setText("登陆");            
          btnExit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	showCertLoginActivity();
            }
          });
       }
    }
    
    /**
     * Wakes one thread waiting on UniTrust.sLock and then finishes. The callers here store the
     * JSON result first, so a woken thread can read it. notify() is legal only while holding the
     * monitor, which is why the synchronized block is needed. Its exceptions are ignored so that
     * finish() still runs.
     */
    private void DoResultActivity(){
        synchronized (UniTrust.sLock)
        {
            try
            {
            	UniTrust.sLock.notify();

            }
            catch (Exception e) {
             }
        }
        
        finish();
    }
    
    /**
     * Turns the answer from DaoActivity or DaoScanActivity into the final JSON. RESULT_OK locks
     * back handling, builds the result and finishes. RESULT_CANCELED reports a cancellation only
     * when the child returned Code 1. Any other result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)  
        {  
        case LOG_TYPE_LOGIN:
            if (resultCode == RESULT_OK)  
            {
        	     this.bLock = true;//锁定界面

        	     // The child is expected to return Sign, Cert, Code, UniqueID, CertType and
        	     // ContainerID.
        	     Bundle b = data.getExtras();
        	     strSign = b.getString("Sign");
        	     strCert= b.getString("Cert");
        	     resState = b.getInt("Code");
        	     strUniCode = b.getString("UniqueID");
             	 strCertType = b.getString("CertType");
             	 strContainerID = b.getString("ContainerID");
             	 // The SM2 certificate type reports SM3WithSM2. Every other type, including a null
             	 // CertType, reports SHA256withRSA.
             	 if("个人移动证书_ALDEREL_SM2".equals(strCertType)){
             		Map<String, Object> map = new HashMap<String, Object>();
             		map.put("bizSN", strServiecNo);
			 		// At this point strResult still holds the random number from the intent. It is
			 		// replaced by the JSON text only after the map has been built.
			 		map.put("randomNumber", strResult);
			 		map.put("idNumber", strUniCode);
			 		map.put("cert", strCert);
			 		map.put("signAlg", "SM3WithSM2");
			 		map.put("signature", strSign);
			 		JSONObject jo = JSONObject.fromObject(map);
			 					
			 		JSONObject json = new JSONObject();
			 		json.put("returnCode", 0);
			 		json.put("returnMsg", "数字证书登录成功");
			 		json.put("result", jo);
			 		strResult = json.toString();
             	 }else{
             		Map<String, Object> map = new HashMap<String, Object>();
             		map.put("bizSN", strServiecNo);
			 		map.put("randomNumber", strResult);
			 		map.put("idNumber", strUniCode);
			 		map.put("cert", strCert);
			 		map.put("signAlg", "SHA256withRSA");
			 		map.put("signature", strSign);
			 		JSONObject jo = JSONObject.fromObject(map);
			 					
			 		JSONObject json = new JSONObject();
			 		json.put("returnCode", 0);
			 		json.put("returnMsg", "数字证书登录成功");
			 		json.put("result", jo);
			 		strResult = json.toString();
             	 }
             	 
             	 Result.setPayResult(strResult);

                 ShowResultDlg(operateState);
            }

            if (resultCode == RESULT_CANCELED)  
            { 
            	// data must carry extras even on cancel, because getInt is called on them
            	// directly.
            	resState = data.getExtras().getInt("Code");
            	// Only Code 1 counts as a cancel. Other codes store no result and leave the
            	// activity open.
            	if(resState == 1){
            		JSONObject json = new JSONObject();
           	 		json.put("returnCode", 10014);
           	 		json.put("returnMsg", "证书登录操作取消");
               	 	strResult = json.toString();
               	 	
               	 	Result.setPayResult(strResult);
               	 	
               	 	ShowCancelDlg(operateState);
            	}
            }  
            break;  
        case LOG_TYPE_SIGN:
            if (resultCode == RESULT_OK)  
            {
            	this.bLock = true;
            	
                Bundle b = data.getExtras();
                strSign = b.getString("Sign"); 
                strCert = b.getString("Cert"); 
                // The returned serial number is kept in strCertSN, which ShowResultDlg shows in
                // state 12.
                strCertSN = b.getString("CertSN"); 
                resState = b.getInt("Code");
                strUniCode = b.getString("UniqueID");
               	strCertType = b.getString("CertType");
               	strContainerID = b.getString("ContainerID");
                                
        		Date date = new Date();
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        		sdf.format(date);   		
        		
        		if("个人移动证书_ALDEREL_SM2".equals(strCertType)){
        			Map<String, Object> map = new HashMap<String, Object>();
        			map.put("bizSN", strServiecNo);
			 		// message echoes the original text to be signed, read before strResult is
			 		// overwritten below.
			 		map.put("message", strResult);
			 		map.put("idNumber", strUniCode);
			 		map.put("cert", strCert);
			 		map.put("signAlg", "SM3WithSM2");
			 		map.put("signature", strSign);
			 		JSONObject jo = JSONObject.fromObject(map);
			 					
			 		JSONObject json = new JSONObject();
			 		json.put("returnCode", 0);
			 		json.put("returnMsg", "数字证书签名成功");
			 		json.put("result", jo);
			 		strResult = json.toString();
        		}else{
        			Map<String, Object> map = new HashMap<String, Object>();
        			map.put("bizSN", strServiecNo);
			 		map.put("message", strResult);
			 		map.put("idNumber", strUniCode);
			 		map.put("cert", strCert);
			 		map.put("signAlg", "SHA256withRSA");
			 		map.put("signature", strSign);
			 		JSONObject jo = JSONObject.fromObject(map);
			 					
			 		JSONObject json = new JSONObject();
			 		json.put("returnCode", 0);
			 		json.put("returnMsg", "数字证书签名成功");
			 		json.put("result", jo);
			 		strResult = json.toString();
        		}                  

                Result.setPayResult(strResult);
                                
                ShowResultDlg(operateState);
            }

            if (resultCode == RESULT_CANCELED)  
            {  
            	resState = data.getExtras().getInt("Code");
            	
            	if(resState == 1){
            		JSONObject json = new JSONObject();
       	 			json.put("returnCode", 10015);
       	 			json.put("returnMsg", "证书签名操作取消");
           	 		strResult = json.toString();
           	 		
           	 		Result.setPayResult(strResult);
                    
           	 		ShowCancelDlg(operateState);
            	}
            }  
            break;
        case LOG_TYPE_SCAN:
            if (resultCode == RESULT_OK)  
            {
        		this.bLock = true;

            	Bundle b = data.getExtras();
                // Only Code is read from a scan answer, and the success result carries nothing but
                // bizSN.
                resState = b.getInt("Code");
            	
            	Map<String, Object> map = new HashMap<String, Object>();
				map.put("bizSN", strServiecNo);
				JSONObject jo = JSONObject.fromObject(map);

				JSONObject json = new JSONObject();
				json.put("returnCode", 0);
				
				// If strScanType matches none of these, returnMsg is left out and the JSON has
				// only returnCode and result.
				if("Login".equals(strScanType))
					json.put("returnMsg", "扫码登录成功");
				else if("Sign".equals(strScanType))
					json.put("returnMsg", "扫码签名成功");
				else if("SignEx".equals(strScanType))
					json.put("returnMsg", "扫码批量签名成功");
				else if("EnvelopeDecrypt".equals(strScanType))
					json.put("returnMsg", "扫码解密成功");
				
				json.put("result", jo);
				strResult = json.toString();

           	    Result.setPayResult(strResult);
                
           	 	ShowResultDlg(operateState);
                
            }

            if (resultCode == RESULT_CANCELED)  
            { 
            	resState = data.getExtras().getInt("Code");
            	if(resState == 1){
            		JSONObject json = new JSONObject();
       	 			json.put("returnCode", 10016);
       	 			json.put("returnMsg", "扫一扫操作取消");
           	 		strResult = json.toString();
           	 		
           	 		Result.setPayResult(strResult);
	        	           	 			
           	 		ShowCancelDlg(operateState);
            	}
            }  
            
            break; 
        }
    }
    
    /**
     * Decodes a Base64 certificate with javasafeengine and reads the value of the first extension
     * OID, falling back to the second OID when the first value is empty. If SF appears anywhere in
     * the value, the first two characters are dropped; for example, SF123 gives 123.
     */
    private String getPersonID(String base64Cert) {
    	javasafeengine engine = new javasafeengine();
    	X509Certificate cert = engine.getCertFromBuffer(Base64.decode(base64Cert));
    	String uniCode = engine.getCertExtInfo("1.2.156.10260.4.1.1",cert);
    	if("".equals(uniCode) || uniCode == null){
    		uniCode = engine.getCertExtInfo("1.2.156.1.8888.148", cert);
    	}
		if(uniCode.indexOf("SF") != -1){
			return uniCode.substring(2);
		}
		return uniCode;
	}
    
    /**
     * Clears WebClientUtil.mCertChainList, reads CertChainNum from assets/CertChain.properties and
     * appends CertChain0 through CertChain(n-1); a count of 2 reads CertChain0 and CertChain1. Any
     * failure is swallowed, so the list may stay empty or keep only the entries read before the
     * error. A missing key is appended as null.
     */
    private void getCertChain(){
    	Properties properties = new Properties();
        InputStream in = null;      
        WebClientUtil.mCertChainList.clear();
        
        try {
        	in = getAssets().open("CertChain.properties");
			properties.load(in);	
			int num = Integer.parseInt(properties.getProperty("CertChainNum"));
			for(int i = 0;i<num;i++)  {
				String strCertChain = properties.getProperty(String.format("CertChain%s", i+""));  
				WebClientUtil.mCertChainList.add(strCertChain);
            }
		} catch (Exception e) {
			e.getMessage();
			
		}finally{
	      // Runs in finally so the asset stream is closed whether or not loading failed.
	      try{
	          if(in != null)
	            in.close();
	      }catch(IOException e){
	        e.printStackTrace();
	      }	      
	    }
    }
    
    
    /**
     * Extracts one parameter from QR text in either of two formats. Text containing '?' is handled
     * as a URL: serviceUrl is its path, actionName is found by substring search, and other names
     * are query parameters. Any other text must parse as a JSON object holding serviceUrl,
     * actionName and bizSN, and must also contain the requested key. In both formats msgWrapper
     * yields only a presence flag.
     */
    private String getScanParam(String strContent,String strParam, boolean bJson) throws Exception{
    	String strRet = "";
    	// Empty content is rejected up front with the same format error that the JSON checks
    	// raise.
    	if("".equals(strContent)){
    		throw new Exception("二维码格式错误");
    	}
    	
    	if(strContent.indexOf("?")!=-1){
    		this.isJSONData = false;
    		Map<String, String> params = WebUtil.getParamURLRequest(strContent);
    		
    		if(strParam.equals("serviceUrl")){
    			strRet = WebUtil.getUrlPath(strContent);
    		}else if(strParam.equals("actionName")){
    			// QRLogin is tested first, and the substring search means a URL containing
    			// QRSignEx also yields QRSign. A URL with neither name returns "".
    			if(strContent.indexOf("QRLogin")!=-1){
    				strRet = "QRLogin";
    			}else if(strContent.indexOf("QRSign")!=-1){
    				strRet = "QRSign";
    			}
    		}else if(strParam.equals("msgWrapper")){   
    			// A null or empty query value gives "0" and anything else gives "1". The wrapper's
    			// value itself is never returned.
    			if(params.get(strParam) == null || "".equals(params.get(strParam))){ 
    				strRet = "0";
    			}else{
    				strRet = "1";
    			}
    			return strRet;
    			
    		}else{
    			// A query parameter that is absent yields null here rather than an exception.
    			strRet = params.get(strParam);
    		}
    	}else{
    		this.isJSONData = true;
    		JSONObject json = JSONObject.fromObject(strContent);			
			// The three keys are required on every call, whichever parameter is asked for.
			if(!(json.containsKey("serviceUrl") && json.containsKey("actionName") && json.containsKey("bizSN"))){
				throw new Exception("二维码格式错误");
			}
    		
    		if(strParam.equals("msgWrapper")){
    			if(json.containsKey(strParam)){
    				strRet = "1";
    			}else{
    				strRet = "0";
    			}
    			return strRet;
    		}
    		if(!json.containsKey(strParam)){
    			throw new Exception("二维码格式错误");
			}
			
    		// getJSONArray requires the value to be an array. Each element is appended followed by
    		// a comma, so one element m1 gives m1, .
    		if(bJson){
    			JSONArray jsonArray = json.getJSONArray(strParam);
    			for(int j=0;j<jsonArray.size();j++){
    				strRet = strRet + jsonArray.getString(j) + ",";
    			}
    		}else{
    			strRet = json.getString(strParam);
    		}
    	}

    	return strRet;
    }
    
    /**
     * Must run on the main thread; worker threads post it through a main-looper Handler. The
     * dialog is not cancelable, so it stays until closeProgDlg dismisses it.
     */
    private void showProgDlg(String message) {      
        progDialog = new ProgressDialog(MainActivity.this);
        progDialog.setMessage(message);
        progDialog.setCancelable(false);
        progDialog.show();

    }
    
    /**
     * Does nothing when no dialog is tracked or when it is already hidden. After dismissing it
     * drops the reference, so a repeated call is a no-op.
     */
    private void closeProgDlg() {
        if ((progDialog != null) && (progDialog.isShowing())) {
        	progDialog.dismiss();
            progDialog = null;
        }
     }

    
}
