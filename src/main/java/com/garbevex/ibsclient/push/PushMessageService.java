/*
 * Empty subclass of the push SDK common service that adds no behavior of its own.
 */
package com.garbevex.ibsclient.push;

import cn.jpush.android.service.JCommonService;

public class PushMessageService extends JCommonService {
}
