// Stand-in for the JPush client SDK's notification style (cn.jpush.android.api.BasicPushNotificationBuilder),
// written from this project's callers; not the maker's code. Only holds the values.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
