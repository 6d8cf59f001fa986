/*
 * Base for per-device helpers that guide the user through system settings that keep the app
 * running in the background: auto-start, power saving, battery optimization, notifications and
 * network during sleep. Most steps pair a check method with a request method. Checks backed by
 * system APIs read live state. The rest read a 0/1 flag in the private "Settings" preferences,
 * which the matching request sets to 1 before it opens a settings page. requestPermission chains
 * the checks and shows a dialog for the first failing step. Subclasses call init from their
 * constructor first, then may override dialog texts in the two maps and any check or request.
 */
package com.garbevex.ibsclient.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * descript: 创建工厂对象需要
 */
public abstract class AbsPermission {
    /**
     * These keys are the map keys for dialog texts; AUTO_START, POWER_IGNORING, NET_ALWAY,
     * TASK_LOCK and MOBIL_NET_ALWAY also serve as preference keys for the done flags.
     */
    public static final String AUTO_START="auto_start";//权限名称
    public static final String NOTICE="notice";//权限名称
    public static final String POWER_SAVE="power_save";//权限名称
    public static final String POWER_IGNORING = "power_ignoring";//权限名称
    public static final String NET_ALWAY = "net_always";//权限名称
    public static final String TASK_LOCK = "task_lock";//权限名称
    public static final String MOBIL_NET_ALWAY = "mobil_net_always";//权限名称
    /**
     * Set only by init, so any method touching mContext or mDialog needs init to have run first or
     * these fields are still null.
     */
    Context mContext;
    RequestPermissionDialog mDialog;
    /**
     * Created on the first getSharedPreferences call, which relies on mContext already being set.
     */
    private SharedPreferences mSharedPreferences;//用于避免用户重复操作步骤，根据映射取值
    /**
     * Each object gets its own anonymous HashMap, so a subclass put in its constructor replaces a
     * default text only for that instance.
     */
    Map<String, String> mDialogTitles = new HashMap<String, String>() {
        {
            put(AUTO_START, "悦享住加入自启动应用");
            put(NOTICE, "请开启通知权限");
            put(POWER_SAVE, "省电模式可能无法接收语音提醒，建议关闭省电模式");
            put(POWER_IGNORING,"修改电池配置用于语音接收");
            put(NET_ALWAY,"允许悦享住始终使用网络连接");
            put(MOBIL_NET_ALWAY,"允许悦享住始终使用移动网络连接");
            put(TASK_LOCK,"请将悦享住在后台锁定");
        }
    };
    /**
     * Step instructions shown under the title; subclass constructors overwrite entries depending
     * on the OS version.
     */
    Map<String, String> mDialogInfo = new HashMap<String, String>() {
        {
            put(NOTICE, "关闭“通知”将造成您无法接收到新的订单通知，请开启");
            put(AUTO_START, "应用-应用启动管理-悦享住点击两次开关，在弹出框分别开启三项开关");
            put(POWER_SAVE, "电池-省电模式-关闭");
            put(POWER_IGNORING,"电池优化-所有应用-悦享住-不允许");
            put(NET_ALWAY,"更多电池设置开启休眠时始终保持网络连接");
            put(MOBIL_NET_ALWAY,"移动网络设置开启休眠时始终保持移动网络连接");
            put(TASK_LOCK,"点击多任务按键，锁定悦享住始终保持后台运行状态");
        }
    };


    AbsPermission(){
    }

    void init(Context context){
        mContext=context;
        mDialog = new RequestPermissionDialog(context);
    }


    SharedPreferences getSharedPreferences() {
        if(mSharedPreferences==null)
            mSharedPreferences=mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSharedPreferences;
    }

    /**
     * Unset keys read as 0, so a step counts as not done until its request stores 1; on a fresh
     * install AUTO_START reads 0 and checkAutoStart is false on M and above.
     */
    int getSpValue(String key){
        return getSharedPreferences().getInt(key,0);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so a
     * check right after this already sees 1.
     */
    void saveSpValue(String key,int value){
        getSharedPreferences().edit().putInt(key,value).apply();
    }

    /**
     * Any key without an entry gets a generic prompt instead of null.
     */
    public String getDialogTitle(String key){
        String title= mDialogTitles.get(key);
        return (title!=null)?title : "请打开权限";
    }

    /**
     * Unknown keys give empty text rather than null, so callers can display the result directly.
     */
    public String getDialogInfo(String key){
        String info= mDialogInfo.get(key);
        return (info!=null)?info : "";
    }


    /**
     * The order is auto-start, power save mode, battery optimization, then notifications. Each
     * dialog's click dismisses it and runs only that step's request, so requestPermission must be
     * called again to reach the next step.
     */
    public void requestPermission() {
        // The checks run in a fixed order and show at most one mDialog per call, for the first
        // step not yet done; once every check passes, nothing further is shown.
        boolean auto = checkAutoStart();
        if (!auto) {
            mDialog.show();
            mDialog.setTitle("请设置自启动");
            mDialog.setContentInfo("设置方法：找到悦享住->打开自启动");
            mDialog.setOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    requestAutoStart();
                }
            });
        } else {
            boolean savingPowerMode = checkPowerSaveMode();
            // Here true means the user still has to act, the opposite of the other checks; there
            // is no request method for it, so the click opens the general settings.
            if (savingPowerMode) {
                mDialog.show();
                mDialog.setTitle("省电模式设置");
                mDialog.setContentInfo("请关闭省电模式");
                mDialog.setOnclickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        openSettings();
                    }
                });
            } else {
                boolean ignoringPowerOptimization=checkIgnoringPowerOptimization();
                if (!ignoringPowerOptimization){
                    mDialog.show();
                    mDialog.setTitle("请设置电池优化白名单");
                    mDialog.setContentInfo("设置方法：找到悦享住->点击应用->选择不优化");
                    mDialog.setOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            requestIgnoringPowerOptimization();
                        }
                    });
                }else{
                    boolean notice = checkNotice();
                    if (!notice){
                        mDialog.show();
                        mDialog.setTitle("请允许通知");
                        mDialog.setContentInfo("请打开通知权限，获取即时的通知需要通知权限。");
                        mDialog.setOnclickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                requestNotice();
                            }
                        });

                    }

                }

            }

        }
    }

    /**
     * 检查是否有通知权限
     */
    public boolean checkNotice() {
        // Live query, so it reflects the switch even if the user changed it outside this flow; no
        // saved flag is involved.
        return NotificationManagerCompat.from(mContext).areNotificationsEnabled();
    }

    /**
     * 跳转到应用通知设置页面，失败时打开系统设置
     */
    public void requestNotice() {
        // Picks one of three branches by API level: O and later use Settings.EXTRA_APP_PACKAGE,
        // Lollipop through N pass package and uid as app_package and app_uid, and older versions
        // use a bare action. Any launch failure falls back to openSettings.
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            intent.putExtra("android.intent.extra.CHANNEL_ID", mContext.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
        } else {
            intent = new Intent("android.settings");
        }
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            openSettings();
        }
    }

    /**
     * 6.0以下默认为true，否则根据已保存的设置状态判断
     */
    public boolean checkAutoStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return (getSpValue(AUTO_START)==1);
    }

    /**
     * Only records the step as done and opens no page, so subclasses override this to launch their
     * own screen after calling super.
     */
    public void requestAutoStart() {
        saveSpValue(AUTO_START,1);
    }



    /**
     * Outside the requestPermission chain; below M it reports true.
     */
    public boolean checkOverLayer(){
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(mContext);
        }else{
            return true;
        }
    };

    /**
     * Does nothing below M, matching checkOverLayer returning true there; a failed launch falls
     * back to openSettings.
     */
    public void requestOverLayer(){
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                openSettings();
            }
        }
    };


    /**
     * 是否已引导用户设置电池优化白名单
     */
    public boolean checkIgnoringPowerOptimization(){
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M) {
            return true;
        }else{
            return (getSpValue(POWER_IGNORING)==1);
        }

    }

    /**
     * The flag is saved before launching, so the step counts as done even if the battery screen
     * fails and the user only sees the general settings.
     */
    public void requestIgnoringPowerOptimization(){
        saveSpValue(POWER_IGNORING,1);
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity"));
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                openSettings();
            }
        }
    }


    /**
     * 检查是否开了省电模式
     */
    public boolean checkPowerSaveMode(){
        // Below M this reports false, so requestPermission moves straight on to the battery
        // optimization check.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
             return ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        }else{
            return false;
        }
    }

    /**
     * Fallback for most failed launches in these helpers; if even the general settings can't
     * start, a short toast reports it instead of the exception propagating.
     */
    public void openSettings(){
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mContext.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(mContext,"打开设置界面失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 是否已引导用户设置休眠时保持网络连接
     */
    public boolean checkNetAlways(){
        // Like the other flag-backed checks, this counts as done below M; neither network check is
        // part of requestPermission.
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M) {
            return true;
        }
        return (getSpValue(NET_ALWAY)==1);
    }

    public void requestNetAlways(){
        saveSpValue(NET_ALWAY,1);
    }

    /**
     * 是否已引导用户在后台锁定APP
     */
    public boolean checkTaskLock(){
        // Has no API-level shortcut, so it is false on every version until requestTaskLock runs.
        return (getSpValue(TASK_LOCK)==1);
    }

    public void requestTaskLock(){
        saveSpValue(TASK_LOCK,1);
    }


    public boolean checkMobilNetAlways(){
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M) {
            return true;
        }
        return (getSpValue(MOBIL_NET_ALWAY)==1);
    }

    public void requestMobilNetAlways(){
        saveSpValue(MOBIL_NET_ALWAY,1);
    }




    @Deprecated
    public String getAutoStartInfo(){
        return "为了提高用户体验请开启自启动权限";
    }

    @Deprecated
    public String getAutoStartTitle(){
        return "请开启自启动权限";
    }


}
