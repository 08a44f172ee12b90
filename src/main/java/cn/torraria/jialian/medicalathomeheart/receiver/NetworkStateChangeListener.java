/*
 * Watches connectivity broadcasts on behalf of a caller-supplied listener. The constructor
 * registers an inner receiver at once, so the caller must later call unregisterReceiver. On each
 * broadcast the active network is classed as WiFi, Mobile or an empty string. A connected state is
 * then checked with an HTTP HEAD probe on a background thread before the listener hears about it,
 * while a missing or disconnected network is reported straight away.
 */
package cn.torraria.jialian.medicalathomeheart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkStateChangeListener {

    private final Context context;
    private final NetworkChangeListener listener;
    private static final String TAG = "NetworkState";

    /**
     * onNetworkConnected runs on the probe's worker thread, not on the thread that received the
     * broadcast, so implementations that touch UI must switch threads themselves.
     */
    public interface NetworkChangeListener {
        void onNetworkConnected(String type, boolean networkAvailable);
        void onNetworkDisconnected();
    }

    public NetworkStateChangeListener(Context context, NetworkChangeListener listener) {
        this.context = context;
        this.listener = listener;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        try {
            // Unregistering twice, or before registering, throws IllegalArgumentException. It is
            // caught and logged, so teardown code can call this without a guard.
            context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            Log.e(TAG, "取消注册广播接收器出错：" + e.getMessage());
        }
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                String type = "";
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "WiFi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = "Mobile";
                }
                Log.d(TAG, "网络已连接，类型：" + type);
                // type is reassigned above, so the lambda captures this effectively final copy
                // instead.
                String connectionType = type;
                isNetworkAvailable(available -> listener.onNetworkConnected(connectionType, available));
            } else {
                Log.d(TAG, "网络未连接");
                listener.onNetworkDisconnected();
            }
        }
    };

    interface NetworkCallback {
        void onNetworkCallback(boolean networkAvailable);
    }

    /**
     * Each call starts a new thread. A 200 reply counts as available; any other code, such as 404,
     * or any IOException, including the 5-second connect timeout, reports false.
     */
    private static void isNetworkAvailable(NetworkCallback callback) {
        new Thread(() -> {
            try {
                URL url = new URL("https://www.baidu.com");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                callback.onNetworkCallback(responseCode == 200);
            } catch (IOException e) {
                callback.onNetworkCallback(false);
            }
        }).start();
    }
}
