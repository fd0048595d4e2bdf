/*
 * A ProgressDialog whose cancelable flag is fixed at construction and which can take its message
 * as a string resource id.
 */
package com.dalvavex.szt.util;

import android.app.ProgressDialog;
import android.content.Context;

/** The face screens' progress dialog. */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
    }

    /** resId: a string resource. */
    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        // Checks isShowing first, so dismissing twice does nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
