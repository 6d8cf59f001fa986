/*
 * Sets Kalle's global config so requests made through it afterwards use 10-second read and connect
 * timeouts; call init before issuing requests.
 */
package com.garbevex.ibsclient.net;

import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.KalleConfig;

import java.util.concurrent.TimeUnit;

public class NetHelper {
    public static final void init(){
        Kalle.setConfig(KalleConfig.newBuilder().readTimeout(10, TimeUnit.SECONDS).
                connectionTimeout(10, TimeUnit.SECONDS).build());
    }
}
