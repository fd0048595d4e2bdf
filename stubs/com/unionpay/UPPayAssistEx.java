package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the UnionPay payment SDK (a billing service, not rebuilt here). No payment is ever
 * made: startPay answers the calling activity at once with pay_result "fail" (unpaid).
 * checkWalletInstalled asks the PackageManager whether the UnionPay wallet app is installed.
 */
public class UPPayAssistEx {

    /** Package of the UnionPay wallet app. */
    public static final String WALLET_PACKAGE = "com.unionpay";

    public static final int REQUEST_CODE = 10;

    public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        Intent data = new Intent();
        data.putExtra("pay_result", "fail");
        activity.runOnUiThread(() -> {
            try {
                java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean checkWalletInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
