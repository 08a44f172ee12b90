/*
 * Base for the app's fragments: it inflates the layout a subclass names, and once the host
 * activity is created it subscribes to the shared UpdateObservable, starts a network-state
 * listener and then lets the subclass bind its views. Account notifications arrive through update,
 * which reads the locally stored account and calls the subclass hook onAccountInfoUpdate; network
 * callbacks keep isConnect current for subclasses to read. onDestroy removes both subscriptions.
 * getPermissionArray returns only the runtime permissions not yet granted, and an empty array when
 * there is no context; with nothing granted it returns six on Android 9 (storage read and write,
 * the two legacy Bluetooth permissions, both location permissions) and four on Android 12
 * (Bluetooth connect and scan, both location permissions).
 */
package cn.torraria.jialian.medicalathomeheart.fragment.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.SharedPreferencesUtils;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.observer.UpdateObservable;
import cn.torraria.jialian.medicalathomeheart.receiver.NetworkStateChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements Observer, NetworkStateChangeListener.NetworkChangeListener {

    /**
     * Created once in onActivityCreated and kept when the view is rebuilt, so only one receiver is
     * registered per fragment; onDestroy unregisters it.
     */
    private NetworkStateChangeListener networkStateChangeListener;
    /**
     * False until the first network callback; afterwards it holds the last reported state.
     */
    protected boolean isConnect;

    /**
     * 创建视图，并设置布局
     *
     * @param inflater           布局加载器
     * @param container          父布局（containerID）
     * @param savedInstanceState 保存的数据
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 解析布局
        View view = inflater.inflate(setLayoutResource(), container, false);
        // 返回视图
        return view;
    }

    /**
     * 当活动的 onCreate() 方法返回时调用
     *
     * @param savedInstanceState 保存的数据
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This can run again each time the view is recreated; addObserver on java.util.Observable
        // skips an observer already present, so repeated calls do not duplicate notifications.
        // onBinderView is called last, after both listeners exist, so subclass binding can rely on
        // them.
        super.onActivityCreated(savedInstanceState);
        // 订阅观察者
        UpdateObservable.getInstance().addObserver(this);
        // 监听网络状态变化的广播（视图重建时沿用已注册的监听）
        if (networkStateChangeListener == null)
            networkStateChangeListener = new NetworkStateChangeListener(getActivity(), this);
        // 绑定视图
        onBinderView();
    }

    /**
     * Fragment销毁时，解绑相关的监听
     */
    @Override
    public void onDestroy() {
        // Both removals are needed: the observable is a process-wide singleton and would otherwise
        // keep a reference to this fragment and keep calling update after it is destroyed.
        super.onDestroy();
        // 取消订阅观察者
        UpdateObservable.getInstance().deleteObserver(this);
        // 取消网络状态变化的广播监听
        if (networkStateChangeListener != null)
            networkStateChangeListener.unregisterReceiver();
    }

    /**
     * 设置布局
     *
     * @return 布局的layout资源ID
     */
    public abstract int setLayoutResource();

    /**
     * 绑定视图相关的数据和监听方法
     */
    public abstract void onBinderView();

    /**
     * 当用户信息更新时的回调方法
     */
    public abstract void onAccountInfoUpdate();

    /**
     * 获取基本的用户信息
     *
     * @return 基本信息
     */
    public LoginResponse.UserBean getAccountInfo() {
        // 返回用户信息
        return BaseApplication.getCurrentAccount();
    }

    /**
     * 获取视图的控件
     *
     * @param id 控件的id
     * @return 返回视图控件
     */
    public <T extends View> T findViewById(int id) {
        // Valid only between onCreateView and onDestroyView; outside that window getView() returns
        // null and this call throws a NullPointerException.
        return getView().findViewById(id);
    }

    /**
     * 获取Fragment的管理器
     */
    public FragmentManager getSupportFragmentManager() {
        // Requires the fragment to be attached, since getActivity() returns null otherwise.
        return getActivity().getSupportFragmentManager();
    }

    /**
     * 观察者被通知到时的回调方法
     *
     * @param o   被观察到的目标
     * @param arg 传过来的参数
     */
    @Override
    public void update(Observable o, Object arg) {
        // 读取本地保存的用户信息
        SharedPreferencesUtils.getAccountInfo(getActivity()).getUser();
        // 调用业务回调方法
        onAccountInfoUpdate();
    }

    /**
     * 获取尚未授予的运行权限
     *
     * @return 权限字符串数组
     */
    protected String[] getPermissionArray() {

        // 创建字符串动态列表
        List<String> aList = new ArrayList<>();

        // 获取上下文
        Context context = getContext();
        // 若上下文不为空
        if (context != null) {
            // 若当前版本为Android9及以下
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // 向动态列表添加读取外部存储的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                // 向动态列表添加写入外部存储的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // 若当前版本为Android12及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 向动态列表添加连接蓝牙设备的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.BLUETOOTH_CONNECT);
                // 向动态列表添加扫描蓝牙设备的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.BLUETOOTH_SCAN);
            } else {
                // 向动态列表添加连接蓝牙的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.BLUETOOTH);
                // 向动态列表添加管理蓝牙的权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                    aList.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            // 向动态列表添加获取定位的权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                aList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // 向动态列表添加获取大概位置的权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                aList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // 将动态列表转换为字符串数组并返回
        return aList.toArray(new String[0]);
    }

    /**
     * 网络已连接的回调方法
     *
     * @param type        网络类型
     * @param isAvailable 是否可用
     */
    @Override
    public void onNetworkConnected(String type, boolean isAvailable) {
        // A network that is connected but reported unavailable leaves isConnect false.
        isConnect = isAvailable;
    }

    /**
     * 网络已断开的回调方法
     */
    @Override
    public void onNetworkDisconnected() {
        isConnect = false;
    }
}
