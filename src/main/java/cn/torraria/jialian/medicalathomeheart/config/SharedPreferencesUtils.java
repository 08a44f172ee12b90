/*
 * Wraps one private preferences file with typed accessors. The login answer is stored as raw JSON
 * and rebuilt with Gson on every read, and the permission-hint flag is a plain boolean. Writes use
 * apply, so they show in memory at once and reach disk later.
 */
package cn.torraria.jialian.medicalathomeheart.config;

import android.content.Context;
import android.content.SharedPreferences;

import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Small values kept in the app's SharedPreferences: the last login answer (as its JSON text) and
 * whether the permission explanation may still be shown.
 */
public class SharedPreferencesUtils {

    private static final String SP_NAME = "medical_config";
    private static final String KEY_ACCOUNT_INFO = "account_info";
    private static final String KEY_PERMISSION_HINT = "permission_hint_flag";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存登录应答的JSON
     */
    public static void putAccountInfo2sp(Context context, String json) {
        // The text is stored unchecked. A bad string is only noticed by getAccountInfo, which then
        // falls back to an empty answer.
        getSp(context).edit().putString(KEY_ACCOUNT_INFO, json).apply();
    }

    /**
     * Never null: with nothing stored, or unreadable text, an empty answer with an empty user is
     * returned.
     */
    public static LoginResponse getAccountInfo(Context context) {
        LoginResponse response = null;
        // Each call parses again and returns a new object, so changes to it are not kept unless
        // putAccountInfo2sp stores new text.
        String json = getSp(context).getString(KEY_ACCOUNT_INFO, "");
        if (json != null && !json.isEmpty()) {
            try {
                response = new Gson().fromJson(json, LoginResponse.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        if (response == null) {
            response = new LoginResponse();
        }
        // A stored answer without a user also gets an empty one, so callers can use getUser()
        // without a null check.
        if (response.getUser() == null) {
            response.setUser(new LoginResponse.UserBean());
        }
        return response;
    }

    /**
     * 是否显示权限说明，默认显示
     */
    public static boolean getPermissionHintFlag(Context context) {
        // Returns true when the flag was never written.
        return getSp(context).getBoolean(KEY_PERMISSION_HINT, true);
    }

    public static void putPermissionHintFlag(Context context, boolean flag) {
        getSp(context).edit().putBoolean(KEY_PERMISSION_HINT, flag).apply();
    }
}
