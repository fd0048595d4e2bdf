package com.intsig.idcardscancaller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import BASE64.BASE64Encoder;

import com.dalvavex.szt.activity.AuthMainActivity;
import com.dalvavex.szt.util.BmpUtil;

/**
 * Stand-in for the ID-card scanner device's screen. Plain: its scan gives a placeholder head photo
 * (a light grey bitmap) in bmHeadPhoto and, Base64 JPEG, in strCopyIDPhoto, then returns to
 * AuthMainActivity with the extras it was given.
 */
public class CardScanActivity extends Activity {

    public static Bitmap bmHeadPhoto = null;
    public static String strCopyIDPhoto = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap head = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        head.eraseColor(Color.LTGRAY);
        bmHeadPhoto = head;
        strCopyIDPhoto = BASE64Encoder.encode(BmpUtil.Bitmap2Bytes(head));
        Intent back = new Intent(this, AuthMainActivity.class);
        if (getIntent().getExtras() != null) {
            back.putExtras(getIntent().getExtras());
        }
        startActivity(back);
        finish();
    }
}
