/*
 * Keeps at most one fixed-size, non-cancelable dialog through a single shared instance.
 */
package com.selnedex.finance.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.selnedex.finance.R;

/**
 * Description:弹出dialog工具类
 */
public class DialogUtil {
    private Dialog mDialog;
    private static final DialogUtil mDialogUtil = new DialogUtil();

    private DialogUtil() {
    }

    public static DialogUtil getInstance() {
        return mDialogUtil;
    }

    public Dialog createDialog(Context context, View view, int width, int height) {
        int w;
        int h;
        // Returns null while the previous dialog is still showing, so callers must check the
        // result.
        if(mDialog != null && mDialog.isShowing()){
            return null;
        }
        mDialog = new Dialog(context, R.style.dialogStyle);
        mDialog.show();
        // width and height are in dp; ScreenUnit.dip2px converts them to pixels for the content
        // layout.
        w = ScreenUnit.dip2px(context, width);
        h = ScreenUnit.dip2px(context, height);
        mDialog.getWindow().setContentView(view, new ViewGroup.LayoutParams(w, h));
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither outside touches nor the back key close it, so dismiss() must be called to close
        // it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Clearing the reference lets the next createDialog proceed.
            mDialog = null;
        }
    }
}
