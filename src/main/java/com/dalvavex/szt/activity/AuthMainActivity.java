/*
 * Collects a person's name and ID number, validates them and, on a background thread, asks a web
 * service for a task GUID; on success it builds a PersonTask and hands off to PictureActivity. The
 * form is prefilled either from the stored login account or from the "loginAccount"/"loginId"
 * extras that scanCard also sends out. Intent extras read in onCreate fill string fields that are
 * forwarded to the card scanner or picture screen. The progDialog field is shared by showProgDlg,
 * changeProgDlg and closeProgDlg, which all run on the main thread. Back press publishes a cancel
 * result and wakes a thread waiting on UniTrust.sLock.
 */
package com.dalvavex.szt.activity;

import BASE64.BASE64Encoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facefr.util.CheckPermServer;
import com.intsig.idcardscancaller.CardScanActivity;
import com.dalvavex.szt.struct.PersonTask;
import com.dalvavex.szt.util.App;
import com.alderel.umplus.dao.AccountDao;
import com.alderel.umplus.dao.MResource;
import com.alderel.umplus.dao.Result;
import com.alderel.umplus.dao.UniTrust;
import com.alderel.umplus.model.Account;
import com.alderel.umplus.util.WebClientUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

/**
 * Implements the permission-result callback so the same auto-submit rule used in onCreate can run
 * after CheckPermServer's runtime request is answered.
 */
public class AuthMainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in onCreate; later code calls getLoginAccount again on each check instead of reusing
     * the local record, so every status test reads the stored row afresh.
     */
    private AccountDao mAccountDao = null;
    /**
     * Created by showProgDlg and reset to null only by closeProgDlg when it was showing;
     * changeProgDlg reads it without a null check, so showProgDlg must run before any change.
     */
    private ProgressDialog progDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the declared field defaults (0, 0, 1) so every style setting is 1 for each
        // new instance.
        strSelfPhoto="";
        stylePosition = 1;
        styleColor = 1;
        styleVoice = 1;

        // 获取账号信息表中的唯一条账号信息记录
        mAccountDao = new AccountDao(this);
        // The record may be null when no account is stored, in which case mAccount keeps its empty
        // default.
        Account loginAccount = mAccountDao.getLoginAccount();
        // 如果账号信息存在，则设置账号属性
        if( loginAccount != null ){
            mAccount = loginAccount.getName();
        }

        // Layout and view ids are looked up by name through MResource at runtime, which is why
        // every findViewById below goes through getIdByName.
        setContentView(MResource.getIdByName(this, "layout", "activity_auth_main"));
        // Keeps the screen awake while the user fills the form or waits for the network round
        // trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each key is copied only when present, so missing extras leave the fields at their ""
        // defaults.
        Bundle extras = this.getIntent().getExtras();
        if( extras != null ){
            if( extras.getString("account") != null ){
                strLoginAccount = extras.getString("account");
            }
            if( extras.getString("certtype") != null ){
                strCertType = extras.getString("certtype");
            }
            if( extras.getString("validity") != null ){
                strValidity = extras.getString("validity");
            }
            if( extras.getString("certpwd") != null ){
                 strCertpwd= extras.getString("certpwd");
            }
            if(extras.getString("isFaceAuth") != null){
                // Only presence matters: any non-null value, including "dao" as sent by scanCard,
                // switches on face-auth mode.
                isFaceAuth = true;
            }
            if(extras.getString("authFlag") != null) {
                strAuthFlag = extras.getString("authFlag");
            }
        }

        // 如果账号实名信息存在，则设置账号实名信息
        if(!isFaceAuth){
            // In normal mode the form is first filled from the stored identity; the login extras
            // read below can then overwrite it.
            showActInfo();
        }

        if( extras != null ){
            if( extras.getString("loginAccount") != null ){
                msgLoginAccount = extras.getString("loginAccount");
            }
            if( extras.getString("loginId") != null ){
                msgLoginId = extras.getString("loginId");
            }
            // Both values must be non-empty; if either is "" the form keeps what showActInfo wrote
            // (or stays blank in face-auth mode).
            if (!msgLoginAccount.equals("") && !msgLoginId.equals("")) {
                final EditText etPersonName = (EditText) findViewById(MResource.getIdByName(this, "id", "person_name"));
                etPersonName.setText(msgLoginAccount);
                final EditText etPersonId = (EditText) findViewById(MResource.getIdByName(this, "id", "person_id"));
                etPersonId.setText(msgLoginId);

                if(!isFaceAuth){
                    // Status 1 leaves the fields editable, 2 or 3 locks them; any other status
                    // leaves the widgets as the layout defines them.
                    if( loginAccount.getStatus() == 1 ){
                        etPersonName.setFocusable(true);
                        etPersonName.setEnabled(true);
                        etPersonId.setFocusable(true);
                        etPersonId.setEnabled(true);
                    }else if( (loginAccount.getStatus() == 2)||
                            (loginAccount.getStatus() == 3)){
                        etPersonName.setFocusable(false);
                        etPersonName.setEnabled(false);
                        etPersonId.setFocusable(false);
                        etPersonId.setEnabled(false);
                    }
                }
            }
        }

        // Takes the head photo left in CardScanActivity's static field; with a photo the thumbnail
        // and the rescan button are shown, without one both are hidden, so rescanning is only
        // reachable after a first scan.
        if(CardScanActivity.bmHeadPhoto!=null){
            bHeadPhoto = CardScanActivity.bmHeadPhoto;
        }
        if( bHeadPhoto != null ){
            findViewById(MResource.getIdByName(this, "id", "list_image")).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(MResource.getIdByName(this, "id", "list_image"))).setImageBitmap((bHeadPhoto));
            ((ImageView) findViewById(MResource.getIdByName(this, "id", "list_image"))).invalidate();
            findViewById(MResource.getIdByName(this, "id", "imgViewPhoto")).setVisibility(View.VISIBLE);
        }else{
            findViewById(MResource.getIdByName(this, "id", "list_image")).setVisibility(View.GONE);
            findViewById(MResource.getIdByName(this, "id", "imgViewPhoto")).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(MResource.getIdByName(this, "id", "imgViewPhoto"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 扫描证件
                scanCard();
            }
        });

        // When the user presses the dialog button, the activity returns result code 1 to its
        // caller and closes.
        mCheckPermServer = new CheckPermServer(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(1);
                finish();
            }
        });
        //动态申请服务权限
        boolean missLaunchPermission = mCheckPermServer.permissionSet(this,
                CheckPermServer.PERMISSION_LAUNCH);
        // With permissions already granted, the form submits itself once in two cases: when the
        // account status is 2 or 3 (identity locked), or when authFlag is "false". The same rule is
        // repeated in onRequestPermissionsResult, so keep both copies in step.
        if (!missLaunchPermission) {
            if (!isFaceAuth && (mAccountDao.getLoginAccount().getStatus() == 2 ||
                        mAccountDao.getLoginAccount().getStatus() == 3)) {
                OnNextBtnClick();     //获取流水号
            } else if("false".equals(strAuthFlag)){
                OnNextBtnClick();
            }

        }

        // 下一步按钮
        ((ImageView)findViewById(MResource.getIdByName(this, "id", "login_btn_next"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OnNextBtnClick();
            }
        });


    }

    // 右上角菜单栏
    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        // Returns true without adding any items, so the options menu is empty.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // 按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // App.onKeyDown gets the event first; a true result consumes it and the default handling
        // is skipped.
        if( App.onKeyDown( this, keyCode, event ) )
            return true;
        return super.onKeyDown(keyCode, event);
    }
    // 按键分发
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Same delegation for every dispatched key event, before the standard dispatch.
        if( App.dispatchKeyEvent(this, event) )
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces portrait on every resume, only when the current request differs, to avoid a
        // needless orientation change.
        if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 设置是否锁定屏幕
        App.setLockScreenAndPattern(this, true);
    }

    @Override
    protected void onPause() {
        // 设置程序锁定为否
        App.setLockScreenAndPattern(this, false);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        showExitFrame();
    }
    /**
     * Writes the cancel result before notifying, so the thread woken on UniTrust.sLock can read it
     * through Result; then closes this screen.
     */
    private void showExitFrame() {
        JSONObject ret = new JSONObject();
        ret.put("returnCode",10030);
        ret.put("returnMsg","操作取消");
        Result.setPayResult(ret.toString());

        // notify must be called while holding the lock's monitor, otherwise it throws
        // IllegalMonitorStateException; any exception here is ignored so finish still runs.
        synchronized (UniTrust.sLock) {
            try {
                UniTrust.sLock.notify();
            } catch(Exception e) {
            }
        }
        this.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // 获取实名信息
    private void showActInfo() {
        // 显示姓名、身份证号码
        EditText etPersonName = (EditText) findViewById(MResource.getIdByName(this, "id", "person_name"));
        EditText etPersonId = (EditText) findViewById(MResource.getIdByName(this, "id", "person_id"));
        // Requires a stored account; each getLoginAccount call reads the record again.
        etPersonName.setText(mAccountDao.getLoginAccount().getIdentityName());
        etPersonId.setText(mAccountDao.getLoginAccount().getIdentityCode());
        // 按账号状态决定姓名、身份证号码是否可编辑
        if( mAccountDao.getLoginAccount().getStatus() == 1 ){
            etPersonName.setFocusable(true);
            etPersonName.setEnabled(true);
            etPersonId.setFocusable(true);
            etPersonId.setEnabled(true);
        }else if( (mAccountDao.getLoginAccount().getStatus() == 2)||
                (mAccountDao.getLoginAccount().getStatus() == 3)){
            etPersonName.setFocusable(false);
            etPersonName.setEnabled(false);
            etPersonId.setFocusable(false);
            etPersonId.setEnabled(false);
        }
    }

    // 下一步点击时判断
    private void OnNextBtnClick() {

        // Checks run in order: name empty, name pattern, ID empty, ID pattern; the first failure
        // shows a toast and returns before any dialog or network call.
        EditText etPersonName = (EditText) findViewById(MResource.getIdByName(this, "id", "person_name"));
        final String mPersonName = etPersonName.getText().toString().trim();
        if( mPersonName == null || "".equals(mPersonName)) {
            Toast.makeText(AuthMainActivity.this, "您尚未输入姓名，无法登录！", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证姓名合法性
        if( !isPersonName(mPersonName) ) {
            Toast.makeText(AuthMainActivity.this, "姓名只能包含中文、字母和数字，请重新输入！", Toast.LENGTH_SHORT).show();
            return;
        }

        EditText etPersonId = (EditText) findViewById(MResource.getIdByName(this, "id", "person_id"));
        final String mPersonId = etPersonId.getText().toString().trim();
        if( mPersonId == null || "".equals(mPersonId)) {
            Toast.makeText(AuthMainActivity.this, "您尚未输入身份证号码，无法登录！", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证身份证号码合法性
        if( !isPersonNO(mPersonId) ) {
            Toast.makeText(AuthMainActivity.this, "身份证号码格式不正确，请重新输入！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Dropping focus and hiding the keyboard before the modal dialog keeps the keyboard from
        // staying over it.
        etPersonName.clearFocus();
        etPersonId.clearFocus();

        //收起键盘
        InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        showProgDlg("数据提交中...");

        // Handler bound to the main looper, so the worker thread can post dialog and toast updates
        // back to the UI thread.
        final Handler handler = new Handler(getMainLooper());
        // 开启登录线程
        Thread mTask = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {

                            handler.post(new Runnable() {
                                public void run() {
                                    changeProgDlg("获取流水号中...");
                                }
                            });

                            // 获取流水号
                            String message = "";
                            // Face-auth mode uses the endpoint that does not need a logged-in
                            // session; both return a JSON string.
                            if (isFaceAuth) {
                                message = GetTaskGUIDWithoutLogin();
                            } else {
                                message = GetTaskGUID();
                            }
                            // Expects returnCode and returnMsg; returnCode "0" is success. A
                            // non-JSON body or missing key throws and lands in the catch below
                            // with the generic network toast.
                            JSONObject msgobj = JSONObject.fromObject(message);
                            String resCode = msgobj.getString("returnCode");
                            final String resMsg = msgobj.getString("returnMsg");
                            if (resCode.equals("0")) {  //成功
                                handler.post(new Runnable() {
                                    public void run() {
                                        closeProgDlg();
                                    }
                                });
                                // Photo choice: in normal mode a freshly scanned bitmap wins, else
                                // the stored account copy. In face-auth mode a null static string
                                // gives "", a non-empty one is used as is, and an empty one falls
                                // back to encoding the bitmap, or stays "" when there is none.
                                String strCopyIDPhoto="";
                                if(!isFaceAuth) {
                                    if (bHeadPhoto == null) {
                                        Account account = mAccountDao.getLoginAccount();
                                        if (account != null) {
                                            strCopyIDPhoto = account.getCopyIDPhoto();
                                        }
                                    } else {

                                        // Encodes the bitmap as PNG bytes, then Base64 text, so
                                        // the photo can travel inside the Parcelable PersonTask as
                                        // a string.
                                        strCopyIDPhoto = BASE64Encoder.encode(Bitmap2Bytes(bHeadPhoto));
                                    }
                                }else{
                                    if(CardScanActivity.strCopyIDPhoto==null){
                                        strCopyIDPhoto ="";
                                    }else if(!"".equals(CardScanActivity.strCopyIDPhoto)){
                                        strCopyIDPhoto = CardScanActivity.strCopyIDPhoto;
                                    }else if(bHeadPhoto != null){
                                        strCopyIDPhoto = BASE64Encoder.encode(Bitmap2Bytes(bHeadPhoto));
                                    }
                                }
                                handler.post(new Runnable() {
                                    public void run() {
                                    }
                                });
                                // The "result" value is itself a JSON object holding taskGUID.
                                net.sf.json.JSONObject result = net.sf.json.JSONObject.fromObject(msgobj.getString("result"));
                                String taskGUID = result.getString("taskGUID");
                                PersonTask msgInfo = new PersonTask();
                                msgInfo.setStrPersonName(mPersonName);
                                msgInfo.setStrPersonId(mPersonId);
                                msgInfo.setStrTaskGuid(taskGUID);
                                msgInfo.setStrAccountName(strLoginAccount);
                                msgInfo.setStrCopyIDPhoto(strCopyIDPhoto);
                                  //人脸识别后需要对bReset进行设置
                                if(isFaceAuth){
                                    msgInfo.setbReset(true);
                                }else{
                                    msgInfo.setbReset(false);
                                }
                                Intent intent = new Intent();
                                intent.setClass(AuthMainActivity.this, PictureActivity.class);

                                intent.putExtra(PERSONTASK, msgInfo);
                                intent.putExtra("certtype", strCertType);
                                intent.putExtra("validity", strValidity);
                                intent.putExtra("certpwd", strCertpwd);
                                if(isFaceAuth){
                                    intent.putExtra("isFaceAuth","dao");
                                }
                                // Starting the next screen and then finishing keeps this form out
                                // of the back stack.
                                AuthMainActivity.this.startActivity(intent);
                                AuthMainActivity.this.finish();

                            } else {
                                handler.post(new Runnable() {
                                    public void run() {
                                        closeProgDlg();
                                        Toast.makeText(AuthMainActivity.this, resMsg, Toast.LENGTH_SHORT).show(); //依据返回短语提示
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            handler.post(new Runnable() {
                                public void run() {
                                    closeProgDlg();
                                    // A message containing "peer" selects the invalid-request
                                    // toast; any other failure, including one with a null message,
                                    // shows the network toast.
                                    if( e.getMessage() != null && e.getMessage().indexOf("peer") != -1 ){
                                        Toast.makeText(AuthMainActivity.this, "无效的服务器请求", Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(AuthMainActivity.this, "网络连接或访问服务异常", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
        // The thread is started without a stored reference; all its results reach the UI only
        // through handler posts.
        mTask.start();
    }

    /**
     * Extra key under which the PersonTask is placed in the intent sent to PictureActivity.
     */
    public static final String PERSONTASK = "person";
    /**
     * Set from CardScanActivity's static bitmap in onCreate; read on the worker thread when
     * choosing the ID photo.
     */
    private Bitmap bHeadPhoto = null;
    // 账号信息
    private String mAccount = "";
    // 定义厂家名称
    private String strProviderName="";


    private String strSelfPhoto = "";



    // 风格配置属性
    private int stylePosition = 0;

    private int styleColor = 0;

    private int styleVoice = 1;

    /**
     * Filled from the "account" extra and passed on as the PersonTask account name.
     */
    private String strLoginAccount="";

    private String strLoginId = "";

    // 获取流水号
    private String strTaskGuid = "";

    private String strCertType = "";

    private String strValidity = "";

    private String strCertpwd = "";

    /**
     * The value "false" triggers the automatic submit once permissions are granted; forwarded to
     * the scanner unchanged.
     */
    private String strAuthFlag = "";

    /**
     * This field and msgLoginId come from the "loginAccount"/"loginId" extras and are sent back
     * out by scanCard, so the typed identity is carried along with the scan.
     */
    private String msgLoginAccount = "";

    private String msgLoginId = "";
    private CheckPermServer mCheckPermServer;
    // 获取流水号
    private String GetTaskGUID() throws Exception {
        String connTimeOut = getString(MResource.getIdByName(
                this, "string", "WebService_Timeout"));
        String webURL = getString(MResource.getIdByName(this, "string",
                "UMSP_Service_GetTaskGUID")); // 获取流水号
        Map<String,String> parameters = new HashMap<String,String>();
        return WebClientUtil.httpPost(webURL, parameters,Integer.parseInt(connTimeOut));
    }
    // 获取流水号
    private String GetTaskGUIDWithoutLogin() throws Exception {
        String connTimeOut = getString(MResource.getIdByName(
                this, "string", "WebService_Timeout"));
        String webURL = getString(MResource.getIdByName(this, "string",
                "UMSP_Service_GetTaskGUIDWithoutLogin")); // 获取流水号
        Map<String,String> parameters = new HashMap<String,String>();
        return WebClientUtil.httpPost(webURL, parameters,Integer.parseInt(connTimeOut));
    }

    /**
     * Set when the "isFaceAuth" extra is present; it picks the GUID endpoint, the photo source,
     * the bReset value and whether "dao" is forwarded.
     */
    private boolean isFaceAuth = false;
    //扫描证件
    private void scanCard() {

        Intent intent = new Intent();
        intent.setClass(AuthMainActivity.this, CardScanActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("certtype", strCertType);
        mBundle.putString("validity", strValidity);
        mBundle.putString("certpwd", strCertpwd);
        if(isFaceAuth){
            mBundle.putString("isFaceAuth","dao");
        }
        mBundle.putString("loginAccount",msgLoginAccount);
        mBundle.putString("loginId",msgLoginId);
        mBundle.putString("authFlag",strAuthFlag);
        intent.putExtras(mBundle);
        AuthMainActivity.this.startActivity(intent);
        AuthMainActivity.this.finish();

    }

    // Bitmap转换字节数组
    private byte[] Bitmap2Bytes(Bitmap bm ){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


    // 验证是否为身份证号码，返回true是通过
    private boolean isPersonNO(String num) {

        // 验证规则 14位或者17位数字加一位数字或X
        Pattern p = Pattern.compile("^(\\d{14}|\\d{17})(X|x|\\d)$");
        return p.matcher(num).matches();
    }

    private boolean isPersonName(String name ) {

        // \\w matches ASCII letters, digits and underscore, and the range covers common CJK
        // ideographs; a name with an inner space or a middle dot fails. The pattern also matches
        // "", but the caller rejects empty input first.
        Pattern p = Pattern.compile("^(\\w|[\\u4E00-\\u9FA5])*$");
        return p.matcher(name).matches();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 with every permission granted runs the auto-submit rule; any other
        // answer shows the missing-permission dialog and closes the screen.
        if (requestCode == 0 && mCheckPermServer.hasAllPermissionGranted(grantResults)) {
            if (!isFaceAuth && (mAccountDao.getLoginAccount().getStatus() == 2 ||
                        mAccountDao.getLoginAccount().getStatus() == 3)) {
                OnNextBtnClick();     //获取流水号
            } else if("false".equals(strAuthFlag)){
                OnNextBtnClick();
            }

        } else {
            mCheckPermServer.showMissingPermissionDialog();
            finish();
        }
    }

    // 显示进度条
    private void showProgDlg(String msg) {

        // A new non-cancelable dialog each call, so the user can't dismiss it while the worker
        // thread is still running.
        progDialog = new ProgressDialog(this);
        progDialog.setMessage(msg);
        progDialog.setCancelable(false);
        progDialog.show();
    }

    // 更新进度条信息
    private void changeProgDlg(String msg) {

        // 判断当前进度条是否存在
        if( progDialog.isShowing() )
            progDialog.setMessage(msg);
    }

    // 关闭进度条
    private void closeProgDlg() {

        // 判断当前进度条是否存在
        if( progDialog != null ){
            // 判断是否已经显示
            if( progDialog.isShowing() ){
                // Cleared only after dismissing a visible dialog; a later call finds null and does
                // nothing.
                progDialog.dismiss();
                progDialog = null;
            }
        }
    }

}
