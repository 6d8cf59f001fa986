/*
 * Empty subclass of the push SDK message receiver that inherits all of its behavior unchanged.
 */
package com.garbevex.ibsclient.push;

import cn.jpush.android.service.JPushMessageReceiver;

public class PushMessageReceiver extends JPushMessageReceiver {

}
