/*
 * Shows a modal, title-less dialog built from the dialog_permission_request layout, stretched to
 * the screen width and centred, which callers fill with a title and content text and give a click
 * handler for its settings view. The view fields are assigned only in onCreate, so setTitle,
 * setContentInfo and setOnclickListener work only once the dialog has been created, for example
 * after show(); before that they dereference null. Neither the back key nor a touch outside closes
 * it.
 */
package com.garbevex.ibsclient.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevex.ibsclient.R;

public class RequestPermissionDialog extends Dialog {

    public TextView mTitleView;
    public TextView mContentView;
    public TextView mSettingsView;
    public ImageView mTaskLockImg;
    public LinearLayout mTaskLockView;
    public TextView mTaskLockSettingsView;

    public RequestPermissionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before setContentView, because a window feature cannot be
            // requested once content has been set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_permission_request);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        // horizontalMargin is a fraction of the screen width, so the 50 pixels are given as one.
        lp.horizontalMargin = 50f / getContext().getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(lp);
        mTitleView = findViewById(R.id.dialog_title);
        mContentView = findViewById(R.id.content_info);
        mSettingsView = findViewById(R.id.settings);
        mTaskLockImg = findViewById(R.id.permission_set_img);
        mTaskLockView = findViewById(R.id.task_lock_view);
        mTaskLockSettingsView = findViewById(R.id.task_lock_setting);
        setCanceledOnTouchOutside(false);
    }

    public void setOnclickListener(View.OnClickListener listener) {
        mSettingsView.setOnClickListener(listener);
    }

    /**
     * Writes into the layout's own title view rather than the window title, which was turned off
     * above.
     */
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setContentInfo(String contentInfo) {
        mContentView.setText(contentInfo);
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键，弹框不能通过返回关闭
    }
}
