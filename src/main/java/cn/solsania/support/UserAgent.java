/*
 * Builds a user agent by joining the system http.agent property, device brand, model, a fixed tag
 * and the app versionCode with "|". Needs App.instance set.
 */
package cn.solsania.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.solsania.App;

public class UserAgent {
    public static String getUserAgent() {
        Context context = App.instance;

        // 原始
        String defaultUserAgent = System.getProperty("http.agent");
        // 品牌
        String brand = Build.BRAND;
        // 型号
        String model = Build.MODEL;
        // versionCode
        PackageManager pm = context.getPackageManager();
        try {
            String ver = pm.getPackageInfo(context.getPackageName(), 0).versionCode + "";

            String finalValue = defaultUserAgent + "|" + brand + "|" + model + "|" + "jkbj" + "|" + ver;
            return finalValue;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version field is empty, so the string ends with a
            // trailing "|".
            String finalValue = defaultUserAgent + "|" + brand + "|" + model + "|" + "jkbj" + "|";
            return finalValue;
        }
    }

}
