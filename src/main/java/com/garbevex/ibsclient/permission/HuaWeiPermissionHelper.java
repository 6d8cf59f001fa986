/*
 * Tailors the base permission flow to one manufacturer's system manager. The constructor rewrites
 * dialog texts for the running Android version. The request overrides store the done flag through
 * super, then open vendor or system screens for boot apps, Wi-Fi sleep policy and mobile data,
 * falling back to the general settings when a launch fails.
 */
package com.garbevex.ibsclient.permission;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class HuaWeiPermissionHelper extends AbsPermission {

    /**
     * init must run first so the inherited maps and dialog exist; the puts below then replace base
     * texts for this instance only.
     */
    public HuaWeiPermissionHelper(Context context) {
        init(context);
        mDialogTitles.put(AUTO_START,"悦享住想加入自启动权限");
        // Only versions above Android N get the three-switch instructions.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.N){
            mDialogInfo.put(AUTO_START, "应用启动管理-悦享住\r\n点击关闭自启动，在弹出框分别开启三项开关");
        }else{
            mDialogInfo.put(AUTO_START, "应用启动管理-找到悦享住\r\n开启自启动");
        }

        // Three bands: N up to but not including P get Wi-Fi and mobile-network paths, exactly N
        // gets a shorter mobile path, and below N gets older wording; P and later keep the base
        // texts.
        if ((Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) &&(Build.VERSION.SDK_INT <Build.VERSION_CODES.P) ){
            mDialogInfo.put(NET_ALWAY, "WIFI设置-点击配置-点击在休眠状态保持WLAN连接-选择始终");
            mDialogInfo.put(MOBIL_NET_ALWAY,"移动网络-点击高级-开启始终连接数据业务");

            if (Build.VERSION.SDK_INT ==Build.VERSION_CODES.N){
                mDialogInfo.put(MOBIL_NET_ALWAY, "移动网络-开启始终连接数据业务");
            }
        }else if (Build.VERSION.SDK_INT <Build.VERSION_CODES.N){
            mDialogInfo.put(NET_ALWAY, "点击在休眠状态下保持WLAN连接-选择始终");
            mDialogInfo.put(MOBIL_NET_ALWAY,"开启始终连接数据业务");
        }


        // Above O_MR1 (P and later) the steps say to choose "not allowed"; on O_MR1 and below they
        // say "allowed".
        String powerIgnoringInfo;
        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.O_MR1){
             powerIgnoringInfo="电池优化-点击"+"不允许-选择所有应用-点击悦享住-选择不允许";
        }else{
            powerIgnoringInfo="电池优化-点击"+"允许-选择所有应用-点击悦享住-选择允许";
        }
        mDialogInfo.put(POWER_IGNORING,powerIgnoringInfo);

    }


    /**
     * super stores the AUTO_START flag before the vendor boot-app action is tried; only
     * ActivityNotFoundException triggers the fallback.
     */
    @Override
    public void requestAutoStart() {
        super.requestAutoStart();
        Intent intent = new Intent();
        intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openSettings();
        }

    }

    /**
     * N up to before P opens the Wi-Fi picker directly and returns; below N the system advanced
     * Wi-Fi screen replaces the vendor power settings component, which P and later keep.
     */
    @Override
    public void requestNetAlways() {
        super.requestNetAlways();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.power.ui.PowerSettingActivity");

        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.P&&Build.VERSION.SDK_INT >=Build.VERSION_CODES.N){
            mContext.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            return;
        }else if (Build.VERSION.SDK_INT <Build.VERSION_CODES.N){
            cn= new ComponentName("com.android.settings","com.android.settings.Settings$AdvancedWifiSettingsActivity");
        }

        intent.setComponent(cn);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            openSettings();
        }
    }

    /**
     * P and later report done at once, so no mobile-data step applies there; earlier versions use
     * the saved flag.
     */
    @Override
    public boolean checkMobilNetAlways() {
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P ){
            return true;
        }
        return super.checkMobilNetAlways();
    }

    /**
     * Below P the phone app's network settings component is targeted; P and later keep the vendor
     * power settings component.
     */
    @Override
    public void requestMobilNetAlways() {
        super.requestMobilNetAlways();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.power.ui.PowerSettingActivity");
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.P &&Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            componentName = new ComponentName("com.android.phone","com.android.phone.MSimMobileNetworkSettings");
        }else if (Build.VERSION.SDK_INT <Build.VERSION_CODES.O){
            componentName = new ComponentName("com.android.phone","com.android.phone.MSimMobileNetworkSettings");
        }


        intent.setComponent(componentName);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            openSettings();
        }

    }

    @Override
    public String getAutoStartInfo() {
        return "设置-应用-应用启动管理-悦享住\r\n点击开关，在弹出框分别开启三项开关";
    }

    @Override
    public String getAutoStartTitle() {
        return "悦享住想加入自启动权限";
    }
}
