/*
 * Vivo-specific permission helper whose constructor runs init and then stores on-screen guidance
 * text under AUTO_START, POWER_IGNORING and POWER_SAVE. Auto-start counts as granted below Android
 * 6.0 and is otherwise left to the base check. An auto-start request opens this app's details
 * settings page and falls back to openSettings if that fails. Both network checks report true, and
 * the network requests open the general settings.
 */
package com.garbevex.ibsclient.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class VivoPersmissionHelper extends AbsPermission {

    public VivoPersmissionHelper(Context context) {
        this.init(context);
        mDialogInfo.put(AUTO_START, "点击权限-打开自启动");
        mDialogInfo.put(POWER_IGNORING, "电池优化-点击悦享住-选择不优化");
        mDialogInfo.put(POWER_SAVE, "电池-关闭省电");
    }

    @Override
    public boolean checkAutoStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return super.checkAutoStart();
    }

    @Override
    public void requestAutoStart() {
        super.requestAutoStart();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        // Any exception, not only a missing activity, leads to the general settings fallback.
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            openSettings();
        }
    }

    @Override
    public void requestNetAlways() {
        super.requestNetAlways();
        openSettings();
    }

    @Override
    public void requestMobilNetAlways() {
        super.requestMobilNetAlways();
        openSettings();
    }

    @Override
    public boolean checkMobilNetAlways() {
        return true;
    }

    @Override
    public boolean checkNetAlways() {
        return true;
    }
}
