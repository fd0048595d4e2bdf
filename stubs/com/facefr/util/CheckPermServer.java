package com.facefr.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the face SDK's permission helper: real permission checks, asked of the Activity,
 * and requests with request code 0.
 */
public class CheckPermServer {

    /** What the face screens need: the camera. */
    public static final String[] PERMISSION_LAUNCH = {Manifest.permission.CAMERA};

    private final Activity activity;
    private final DialogInterface.OnClickListener onMissing;

    /** onMissing: the button of the missing-permission dialog. */
    public CheckPermServer(Activity activity, DialogInterface.OnClickListener onMissing) {
        this.activity = activity;
        this.onMissing = onMissing;
    }

    /** True when one of permissions is missing, after asking for the missing ones (request code 0). */
    public boolean permissionSet(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        activity.requestPermissions(missing.toArray(new String[0]), 0);
        return true;
    }

    public boolean hasAllPermissionGranted(int[] grantResults) {
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void showMissingPermissionDialog() {
        new AlertDialog.Builder(activity).setTitle("提示")
                .setMessage("缺少必要的权限，请在设置中打开相机权限。")
                .setCancelable(false)
                .setPositiveButton("确定", onMissing)
                .show();
    }
}
