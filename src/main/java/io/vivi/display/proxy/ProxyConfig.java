/*
 * Keeps proxy credentials and a host in the private "proxyDetails" preferences file and reads them
 * back as a map. Saving commits the values and then restarts the app through AppUtil.
 */
package io.vivi.display.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import io.vivi.display.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class ProxyConfig {

    /**
     * The map always holds all three keys, username, password and host; a key's value is null when
     * nothing was saved for it.
     */
    public static Map<String, String> getProxyDetails(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("proxyDetails", Context.MODE_PRIVATE);
        Map<String, String> proxySettings = new HashMap<>();
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);
        String host = sharedPreferences.getString("host", null);

        proxySettings.put("username", username);
        proxySettings.put("password", password);
        proxySettings.put("host", host);
        
        return proxySettings;
    }

    public static void setProxyDetails(Context context, String username, String password, String host) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("proxyDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString("host", host);
        // commit writes synchronously, so the values are stored before the restart below begins.
        editor.commit();
        AppUtil.restartApp(context);
    }
}
