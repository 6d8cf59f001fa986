/*
 * Default helper for unrecognised devices: it reports auto-start, battery optimization and both
 * network steps as done, so requestPermission only asks about power save mode and notifications.
 */
package com.garbevex.ibsclient.permission;

import android.content.Context;

/**
 * descript: 普通机型默认获取到所有权限
 */
public class PermissionHelperNormal extends AbsPermission {
    public PermissionHelperNormal(){
    }

    public PermissionHelperNormal(Context context){
        init(context);
    }

    @Override
    public boolean checkAutoStart() {
        return true;
    }

    @Override
    public boolean checkIgnoringPowerOptimization() {
        return true;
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
