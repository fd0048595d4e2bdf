/*
 * Opens the chat screens and logs the user into the IM SDK. Each entry point gets the main
 * activity from the application and starts its screen from there. login is asynchronous: it posts
 * the user id to the server, and the response callback then moves to the main thread to call
 * TUIKit.login with the returned signature. The call returns before any of this finishes, and its
 * results show up only in logs.
 */
package com.zenvoria.frame.openim;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zenvoria.frame.openim.chat.ChatActivity;
import com.zenvoria.frame.openim.chat.ConversationActivity;
import com.zenvoria.main.MainActivity;
import com.zenvoria.main.MainApplication;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.MediaType;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.RequestBody;
import dc.squareup.okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 即时通讯聊天
 */
public class OpenIMHelper {

    /**
     * Starts ChatActivity for a one-to-one chat (type 1), and the chatImage argument becomes the
     * ChatInfo id. The ChatInfo is passed under the "chatInfo" extra.
     */
    public static void getChattingActivityIntent(Activity activity, String jsonParam, String chatName,
                                                 String chatImage) {
        MainActivity mainActivity = ((MainApplication) activity.getApplication()).getMainActivity();

        Intent intent = new Intent(mainActivity, ChatActivity.class);
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setType(1); // 单聊
        chatInfo.setId(chatImage);
        intent.putExtra("chatInfo", chatInfo);
        mainActivity.startActivity(intent);
    }

    /**
     * Opens the conversation list screen from the main activity, with no extras.
     */
    public static void getConversationActivityIntent(Activity activity, String jsonParam, String chatName) {
        MainApplication mainApplication = ((MainApplication) activity.getApplication());
        MainActivity mainActivity = mainApplication.getMainActivity();

        Intent intent = new Intent(mainActivity, ConversationActivity.class);
        mainActivity.startActivity(intent);
    }

    public static void login(Activity activity, String addr, String foreign_userId, String foreign_openId) {
        MainActivity mainActivity = ((MainApplication) activity.getApplication()).getMainActivity();

        // Each login call builds its own client, with 60-second read, write and connect timeouts.
        OkHttpClient client = new OkHttpClient.Builder() //创建OkHttpClient对象
                .readTimeout(60, TimeUnit.SECONDS) //配置读取超时时间，建议60s
                .writeTimeout(60, TimeUnit.SECONDS) //配置写入超时时间，建议60s
                .connectTimeout(60, TimeUnit.SECONDS) //配置连接超时时间，建议60s
                .build();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userID", foreign_userId);

            // The body is a JSON object holding only userID, sent as application/json.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

            // The path is added to addr with a leading slash, so addr should be the base address
            // with no trailing slash.
            Request senRequest = new Request.Builder().url(addr + "/elinb/openimmgmt/openimmgmt.action?frameControlSubmitFunction=loadLoginInfo")//请求的url
                    .post(requestBody) //传递json参数
                    .build();
            Call call = client.newCall(senRequest);//创建Call对象
            // enqueue returns at once, and both callbacks run on a background thread, not the UI
            // thread.
            call.enqueue(new Callback() { //请求加入调度
                //请求失败执行的方法
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures are only printed; nothing retries and no IM login is
                    // attempted.
                    e.printStackTrace();
                }

                //请求成功执行的方法
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // On a non-2xx status only the code and message are printed, the response body is
                    // closed, and no login is attempted.
                    if (!response.isSuccessful()) {
                        System.out.println("sss::" + response.code() + "   " + response.message());
                        response.body().close();
                    } else {
                        //解析请求返回ResponseBody
                        String result = response.body().string();

                        // getString returns null for any key missing from the response, so a
                        // missing userSig reaches TUIKit.login as null.
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                        String sdkAppID = jsonObject.getString("sdkAppID");
                        String accountType = jsonObject.getString("accountType");
                        String userID = jsonObject.getString("userID");
                        String userSig = jsonObject.getString("userSig");
                        // The SDK login is posted to the main looper, so it runs on the UI thread
                        // and not on the network thread.
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The login uses the foreign_userId passed by the caller together
                                // with the userSig from the server.
                                TUIKit.login(foreign_userId, userSig, new IUIKitCallBack() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        Log.e("imlogin fail", "okokokokokok");
                                    }

                                    @Override
                                    public void onError(String module, int errCode, String errMsg) {
                                        Log.e("imlogin fail", errMsg);
                                    }
                                });

                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // This catch only covers building the request and queuing it; exceptions thrown inside
            // the callbacks never reach it.
            e.printStackTrace();
        }
    }
}
