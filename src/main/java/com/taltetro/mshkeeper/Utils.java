/*
 * Persists small values in two private SharedPreferences files: a URL list stored as a single JSON
 * string, and free-form string parameters under caller-supplied keys.
 */
package com.taltetro.mshkeeper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * 将URL集合保存到本地Sp
     *
     * @param context     上下文
     * @param urls        要保存的集合
     */
    public static void saveUrl(Context context, List<String> urls) {
        SharedPreferences sp = context.getSharedPreferences("SP_NewUserModel_List", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The whole list is rewritten on each save, keeping its order and duplicates; commit
        // writes synchronously before returning.
        String s = gson.toJson(urls);

        SharedPreferences.Editor edit = sp.edit();
        edit.putString("KEY_NewUserModel_LIST_DATA", s);
        edit.commit();
    }

    /**
     * 从sp中得到URL集合
     *
     * @param context 上下文
     * @return URL集合，未保存时为null
     */
    public static ArrayList<String> getUrls(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SP_NewUserModel_List", Context.MODE_PRIVATE);
        String s = sp.getString("KEY_NewUserModel_LIST_DATA", "");
        if (s != "") {
            Gson gson = new Gson();
            return gson.fromJson(s, new TypeToken<List<String>>() {
            }.getType());
        }
        // Null, not an empty list, means nothing was saved, so callers must check before use.
        return null;
    }

    /**
     * Uses a separate file from the URL list, so parameter keys never clash with its key.
     */
    public static void saveParam(Context context, String paramKey, String paramValue) {
        SharedPreferences sp = context.getSharedPreferences("ParamFunction", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(paramKey, paramValue);
        edit.commit();
    }

    public static String getParam(Context context, String paramKey) {
        SharedPreferences sp = context.getSharedPreferences("ParamFunction", Context.MODE_PRIVATE);
        // A missing key returns a fixed placeholder text instead of null, which callers cannot
        // tell apart from that same text actually stored.
        return sp.getString(paramKey, "您还没存哦");
    }
}
