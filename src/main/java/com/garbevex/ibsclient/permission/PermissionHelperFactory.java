/*
 * Picks the permission helper for the device by comparing the upper-cased Build.MANUFACTURER with
 * four fixed names, after logging that value. Any other manufacturer gets the default helper, so
 * each call creates exactly one helper.
 */
package com.garbevex.ibsclient.permission;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import timber.log.Timber;

public class PermissionHelperFactory {
    private static final String TAG="PermissionHelperFactory";
    private static HashMap<String, Class> products = new HashMap<String, Class>() {
    };

    public static AbsPermission createPermissionHelper(Context context) {
        // Upper-casing lets a manufacturer reported in mixed case still match its upper-case name.
        String devType = Build.MANUFACTURER.toUpperCase();
        Timber.d("devType: "+devType);
        if (devType.equals("HUAWEI")) {
            return new HuaWeiPermissionHelper(context);
        } else if (devType.equals("XIAOMI")) {
            return new XiaoMiPermissionHelper(context);
        } else if (devType.equals("OPPO")) {
            return new OppoPermissionHelper(context);
        } else if (devType.equals("VIVO")) {
            return new VivoPersmissionHelper(context);
        }  else {
            // 其他
            return new PermissionHelperNormal(context);
        }


    }
}
