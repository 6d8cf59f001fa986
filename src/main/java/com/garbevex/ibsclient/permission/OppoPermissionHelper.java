/*
 * Adapts the base flow for another manufacturer. The constructor swaps in matching instructions.
 * Auto-start opens the app details page from M on, or a vendor startup list below M, and battery
 * optimization opens the battery saver settings. Both network steps always report done, and their
 * requests only store the flag and open the general settings.
 */
package com.garbevex.ibsclient.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class OppoPermissionHelper extends AbsPermission {

    public OppoPermissionHelper(Context context) {
        init(context);
        mDialogInfo.put(AUTO_START, "应用详情-允许自动启动");
        mDialogInfo.put(POWER_IGNORING,
                "1.点击自定义耗电保护-点击悦享住-选择允许后台运行\r\n" +
                        "2.点击应用速冻-点击悦享住-选择关闭");
        mDialogInfo.put(POWER_SAVE,"电池-关闭省电");


    }

    @Override
    public boolean checkAutoStart() {
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M) {
            return true;
        }
        return super.checkAutoStart();
    }

    @Override
    public void requestAutoStart() {
        super.requestAutoStart();
        Intent intent=new Intent();
        // From M on, the app's own details page is opened through a package URI; below M the
        // vendor startup-app list is targeted with a new-task flag.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
            intent.setData(uri);
        }else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
            intent.setComponent(comp);
        }

        try {
            mContext.startActivity(intent);
        }catch (Exception e){
            openSettings();
        }

    }

    /**
     * Unlike the base version there is no API-level shortcut, so this stays false on every version
     * until the request stores 1.
     */
    @Override
    public boolean checkIgnoringPowerOptimization() {
        return getSpValue(POWER_IGNORING)==1;
    }

    @Override
    public void requestIgnoringPowerOptimization() {
        // Saved before launching, so even a failed launch marks the step done and the next
        // requestPermission call moves on.
        saveSpValue(POWER_IGNORING, 1);
        try {
            mContext.startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
        }catch (Exception e){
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
