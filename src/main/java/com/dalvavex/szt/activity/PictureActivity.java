package com.dalvavex.szt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alderel.umplus.dao.MResource;
import com.dalvavex.szt.struct.OFDataParam;
import com.dalvavex.szt.struct.PersonTask;
import com.dalvavex.szt.util.Base64ImgUtil;
import com.facefr.so.InvokeSoLib;

/**
 * Takes the face photo of the PersonTask ("person") through the liveness device, puts it in Base64
 * in ResultActivity.strPhoto, notes on the task whether the live check passed and where the
 * comparison service is, and starts ResultActivity with the same extras.
 */
public class PictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersonTask person = (PersonTask) getIntent().getSerializableExtra(AuthMainActivity.PERSONTASK);
        InvokeSoLib lib = InvokeSoLib.getInstance();
        boolean live = lib.liveCheck();
        OFDataParam best = new OFDataParam();
        lib.getDataBuffer(best);
        ResultActivity.strPhoto = best.DataBuf == null ? "" : Base64ImgUtil.GetImageStr(best.DataBuf);
        person.setbBodySuccess(live && best.DataBuf != null);
        person.setStrCompareUrl(getString(MResource.getIdByName(this, "string", "UMSP_Service_FaceCompare")));
        person.setiTimeout(Integer.parseInt(getString(MResource.getIdByName(this, "string", "WebService_Timeout"))));

        Intent intent = new Intent(getIntent());
        intent.setClass(this, ResultActivity.class);
        intent.putExtra(AuthMainActivity.PERSONTASK, person);
        startActivity(intent);
        finish();
    }
}
