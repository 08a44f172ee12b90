/*
 * Broadcast receiver that, on the account-update action and only while a user is logged in,
 * fetches the user's details and hands the parsed user info to BaseApplication.
 */
package cn.torraria.jialian.medicalathomeheart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.UserDetailRequest;
import cn.torraria.jialian.medicalathomeheart.http.response.AccountDetailResponse;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshAccountInfoReceiver extends BroadcastReceiver {

    public static final String ACTION = "ACTION_ACCOUNT_INFO_UPDATE";
    public static final String CATEGORY = "CATEGORY_ACCOUNT_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and the login check keeps the detail request from being sent
        // when no one is signed in.
        if (intent.getAction().equals(ACTION)) {
            Log.i("RefreshAccountInfoReceiver", "收到刷新账户信息广播");
            if (BaseApplication.getLoginStatus()) {
                try {
                    RequestUtil.requestNoProgress(new UserDetailRequest(), accountDetailResponseListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private RequestUtil.IRequestListener accountDetailResponseListener = new RequestUtil.IRequestListener() {
        @Override
        public void success(JSONObject responseObj) {

            Log.i("RefreshAccountInfoReceiver", "收到刷新账户信息Response success");

            // The JSONObject is turned back into text so Gson can map the whole response onto
            // AccountDetailResponse; updateAccountInfo then receives only its user info.
            String responseInfo = responseObj.toString();
            AccountDetailResponse accountDetailResponse = new Gson().fromJson(responseInfo, AccountDetailResponse.class);
            BaseApplication.updateAccountInfo(accountDetailResponse.getUserInfo());

        }

        @Override
        public void error(String str) {

        }
    };
}
