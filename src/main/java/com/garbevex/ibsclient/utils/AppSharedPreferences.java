/*
 * Stores string and int settings in one private preferences file named "app", behind static get
 * and set helpers. The first get or set builds the singleton, whose constructor reads the context
 * saved by init, so init must be called before any access. Missing string keys read back as an
 * empty string unless a default is given.
 */
package com.garbevex.ibsclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

//轻量级的程序配置信息存储保留类
public class AppSharedPreferences {
    private SharedPreferences mSharedPreferences;
    private static AppSharedPreferences mAppSharedPreferences = null;
    private static Context mContext;

    //返回单一实例
    public static AppSharedPreferences instance(){
        if(mAppSharedPreferences == null) mAppSharedPreferences = new AppSharedPreferences();
        return mAppSharedPreferences;
    }

    //初始化，设定存取磁盘直接使用的context
    public static void init(Context context){
        mContext = context;
    }

    //不允许外部实例化
    private AppSharedPreferences(){
        mSharedPreferences = mContext.getSharedPreferences("app",Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        // A missing key returns an empty string, so an unset key and a stored empty value look the
        // same.
        return get(key,"");
    }
    public static String get(String key,String defaultValue) {
        return instance().mSharedPreferences.getString(key,defaultValue);
    }
    public static void set(String key,String value) {
        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        instance().mSharedPreferences.edit().putString(key,value).commit();
    }


    public static int get(String key,int defaultValue) {
        return instance().mSharedPreferences.getInt(key,defaultValue);
    }
    public static void set(String key,int value) {
        instance().mSharedPreferences.edit().putInt(key,value).commit();
    }

}
