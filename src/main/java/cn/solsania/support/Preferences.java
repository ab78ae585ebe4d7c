/*
 * Holds one app-wide SharedPreferences handle; init() must run after App.onCreate sets
 * App.instance.
 */
package cn.solsania.support;

import android.content.Context;
import android.content.SharedPreferences;

import cn.solsania.App;

public class Preferences {

    public static SharedPreferences prefs;

    public static void init() {
        prefs = App.instance.getSharedPreferences("file_name", Context.MODE_PRIVATE);
    }

}
