/*
 * Builds a JSON request body through chained put calls that return this. A later put with the same
 * name replaces the earlier value. build serializes whatever the object holds at that moment.
 */
package com.garbevex.ibsclient.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class PostBody {
    JSONObject obj = new JSONObject();

    public PostBody put(String name, String value) {
        try {
            obj.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public PostBody put(String name, int value) {
        try {
            obj.put(name,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public PostBody put(String name, boolean value) {
        try {
            obj.put(name,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public PostBody put(String name, JSONArray value) {
        try {
            obj.put(name,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public PostBody put(String name, JSONObject value) {
        try {
            obj.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String build() {
        return obj.toString();
    }
    /**
     * Returns the live object rather than a snapshot, so changes made through it appear in later
     * build calls.
     */
    public JSONObject object() {
        return obj;
    }
}
