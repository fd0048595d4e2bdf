package com.dalvavex.szt.instance;

import android.os.Handler;

import com.alderel.umplus.util.WebClientUtil;
import com.dalvavex.szt.activity.ResultActivity;
import com.dalvavex.szt.struct.PersonTask;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Posts a PersonTask's face photo to the server's face comparison on a thread of its own, then
 * tells the Handler: Message.what is the state (0 passed, else one of the negative states that
 * ResultActivity.showAuthResult lists; -5 when the call itself failed), obj the reason. The
 * signature of a passed comparison goes to ResultActivity.strSignature.
 */
public class UploadPhotoThread implements Runnable {

    private final PersonTask person;
    private final Handler handler;
    private final String photo;
    private volatile boolean running;

    public UploadPhotoThread(PersonTask person, Handler handler) {
        this.person = person;
        this.handler = handler;
        // taken now: ResultActivity clears strPhoto once it has started the thread
        this.photo = ResultActivity.strPhoto;
    }

    public void ThreadBegin() {
        running = true;
        new Thread(this).start();
    }

    /** Nothing reaches the Handler after this. */
    public void ThreadEnd() {
        running = false;
    }

    @Override
    public void run() {
        int state;
        String reason;
        String signature = "";
        try {
            Map<String, String> params = new HashMap<>();
            params.put("taskGUID", person.getStrTaskGuid());
            params.put("personName", person.getStrPersonName());
            params.put("personID", person.getStrPersonId());
            params.put("photo", photo);
            params.put("idPhoto", person.getStrCopyIDPhoto() == null ? "" : person.getStrCopyIDPhoto());
            JSONObject reply = JSONObject.fromObject(WebClientUtil.httpPost(person.getStrCompareUrl(), params, person.getiTimeout()));
            state = reply.getInt("returnCode");
            reason = reply.getString("returnMsg");
            if (state == 0) {
                signature = reply.getJSONObject("result").getString("signature");
            }
        } catch (Exception e) {
            state = -5;
            reason = String.valueOf(e.getMessage());
        }
        final int what = state;
        final String obj = reason;
        final String sig = signature;
        // on the Handler's thread, so that it comes after ResultActivity.onCreate, which clears strSignature
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    ResultActivity.strSignature = sig;
                    handler.sendMessage(handler.obtainMessage(what, obj));
                }
            }
        });
    }
}
