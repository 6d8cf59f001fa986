package com.garbevex.ibsclient;

import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.Utils;

/**
 * Product-group settings, kept in AppSharedPreferences.
 */
public class Config {
    private static final String TAG = "sl-Config";

    /** True for the DVS product group; the IBS client ("ibs") is the default. */
    public static boolean isDvsGroup() {
        return "dvs".equals(AppSharedPreferences.get("productGroup", "ibs"));
    }

    public static String getDvsUpdateUrl() {
        // Built from the current home URL on each call, so this default follows a changed homeUrl
        // unless dvsUpdateUrl is stored.
        return AppSharedPreferences.get("dvsUpdateUrl", Utils.getHomeUrl() + "/dvs/update.json");
    }
}
