/*
 * Xiaomi-specific permission helper that stores guidance text for AUTO_START and POWER_IGNORING in
 * its constructor. Auto-start is requested through a MIUI-specific intent action, with
 * openSettings as the fallback. Both network checks report true, and the network requests open the
 * general settings. The auto-start title and info are fixed strings instead of whatever the base
 * class supplies.
 */
package com.garbevex.ibsclient.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class XiaoMiPermissionHelper extends AbsPermission {

    public XiaoMiPermissionHelper(Context context) {
        this.init(context);
        mDialogInfo.put(AUTO_START, "应用启动管理-找到悦享住-开启自启动");
        mDialogInfo.put(POWER_IGNORING, "电池优化-点击未优化-选择所有应用-选择悦享住-选择不优化");
    }

    @Override
    public void requestAutoStart() {
        super.requestAutoStart();
        Intent intent = new Intent("miui.intent.action.OP_AUTO_START");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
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

    @Override
    public String getAutoStartInfo() {
        return "设置-应用启动管理-悦享住-开启自启动开关";
    }

    @Override
    public String getAutoStartTitle() {
        return "悦享住想加入自启动权限";
    }
}
