/*
 * Sets up process-wide state for the app at startup. onCreate loads the settings, creates and
 * loads the records database, and makes the files, heart and download directories. Static members
 * hold the database, the current account, the login flag and the connectivity flag. Any caller
 * reads and writes them through static methods. The two updateAccountInfo overloads store the
 * account, set the login flag and notify observers. Network callbacks keep isConnect current and
 * send a broadcast whenever a connection comes up.
 */
package cn.torraria.jialian.medicalathomeheart.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.velnebex.core.application.MujiApplication;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.http.response.AccountDetailResponse;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.observer.UpdateObservable;
import cn.torraria.jialian.medicalathomeheart.receiver.NetworkStateChangeListener;
import cn.torraria.jialian.medicalathomeheart.receiver.RefreshAccountInfoReceiver;

import java.io.File;

public class BaseApplication extends MujiApplication implements NetworkStateChangeListener.NetworkChangeListener {

    /**
     * These are absolute paths inside the app's data directory. HEART_FILES_PATH resolves to the
     * same folder that onCreate creates from heartPath.
     */
    public static final String FILES_PATH = "/data/data/cn.torraria.jialian.medicalathomeheart/files/";
    public static final String HEART_FILES_PATH = FILES_PATH + "heart/";
    public static final String DOWNLOAD_FILES_PATH = "/data/data/cn.torraria.jialian.medicalathomeheart/download/";
    public static final int PAGE_SIZE = 1000;

    /**
     * This is null until onCreate has run, so DBRecords returns null before then.
     */
    private static MedicalDBEx m_dbRecords; //记录数据库接口
    private NetworkStateChangeListener networkStateChangeListener;
    private static LoginResponse.UserBean currentAccount;
    private static boolean loginStatus;
    private RefreshAccountInfoReceiver refreshAccountInfoReceiver = null;
    /**
     * The network listener callbacks write this value. It stays false until the first connected
     * callback arrives.
     */
    public static boolean isConnect;//是否有网络连接

    public static final String BASE_URL = "https://api.example/sysex/";
    public static final String BASE_URL_2 = "https://api.example/sysex2/";

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(name, mode, factory);
    }

    public static MedicalDBEx DBRecords() {
        return m_dbRecords;
    }

    public static void updateLoginStatus(boolean status) {
        loginStatus = status;
    }

    public static boolean getLoginStatus() {
        return loginStatus;
    }

    /**
     * Resets LastHisList, saves the database first and sets Account to the logged-in account.
     * Then it marks the user as logged in and notifies observers.
     */
    public static void updateAccountInfo(LoginResponse.UserBean response) {
        // LastHisList is reset to 0 and the database is saved before ConfigFile.Account changes,
        // so the save runs while the previous account is still set. The null check skips the save
        // if onCreate has not yet made the database.
        currentAccount = response;
        ConfigFile.LastHisList = 0;

        if (m_dbRecords != null) {
            m_dbRecords.save();
        }

        ConfigFile.Account = response.getAccount();
        BaseApplication.updateLoginStatus(true);
        UpdateObservable.getInstance().notifyAccountInfo();
    }

    /**
     * This builds a UserBean from the detail response, turning numeric fields into text with
     * String.valueOf. Unlike the other overload, it leaves ConfigFile and the database untouched.
     */
    public static void updateAccountInfo(AccountDetailResponse.UserInfoBean response) {
        LoginResponse.UserBean user = new LoginResponse.UserBean();
        user.setAccount(response.getAccount());
        user.setAge(String.valueOf(response.getAge()));
        user.setName(response.getName());
        user.setComment(response.getComment());
        user.setContact(response.getContact());
        user.setEmail(response.getEmail());
        user.setEmergent_name(response.getEmergent_name());
        user.setEmergent_tel(response.getEmergent_tel());
        user.setIcon(response.getIcon());
        user.setLevel(String.valueOf(response.getLevel()));
        user.setMoney(String.valueOf(response.getMoney()));
        user.setSex(String.valueOf(response.getSex()));
        user.setSid(String.valueOf(response.getSid()));
        currentAccount = user;
        BaseApplication.updateLoginStatus(true);
        UpdateObservable.getInstance().notifyAccountInfo();
    }

    public static void clearAccountInfo() {
        // Observers are not notified here, unlike in both updateAccountInfo overloads.
        currentAccount = null;
        BaseApplication.updateLoginStatus(false);
    }

    public static LoginResponse.UserBean getCurrentAccount() {
        return currentAccount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application passes itself as the callback, so onNetworkConnected and
        // onNetworkDisconnected below receive the state changes.
        networkStateChangeListener = new NetworkStateChangeListener(this, this);
        refreshAccountInfoReceiver = new RefreshAccountInfoReceiver();
        IntentFilter refreshFilter = new IntentFilter(RefreshAccountInfoReceiver.ACTION);
        refreshFilter.addCategory(RefreshAccountInfoReceiver.CATEGORY);
        registerReceiver(refreshAccountInfoReceiver, refreshFilter);
        Log.i("appdev", "app version = " + getVersionName());
        // The settings load before the database is created and loaded, because the load reads
        // records for the account stored in the settings.
        ConfigFile.Load();
        m_dbRecords = new MedicalDBEx(this); //记录数据库接口
        // The settings' account's records are read, so the save at the next login keeps them.
        m_dbRecords.load();

        // mkdir creates only one level, so the files folder must exist before the heart folder
        // under it can be made.
        File files = new File(FILES_PATH);
        if (!files.exists()) {
            files.mkdir();
        }

        String heartPath = String.format("%sheart", FILES_PATH);
        File heartFiles = new File(heartPath);
        if (!heartFiles.exists()) {
            heartFiles.mkdir();
        }

        // Formatting with "%s" just copies DOWNLOAD_FILES_PATH. Its parent directory is not
        // created here, so this mkdir depends on that folder already existing.
        String downloadPath = String.format("%s", DOWNLOAD_FILES_PATH);
        File downloadFiles = new File(downloadPath);
        if (!downloadFiles.exists()) {
            downloadFiles.mkdir();
        }

    }

    @Override
    public void onTerminate() {
        /** 退出程序时关闭所有资源 */
        ConfigFile.save();
        networkStateChangeListener.unregisterReceiver();
        super.onTerminate();
    }

    public String getVersionName() {
        // If the package lookup fails, the method returns an empty string instead of a version.
        String version = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    @Override
    public void onNetworkConnected(String type, boolean isConnect) {
        BaseApplication.isConnect = isConnect;
        // The broadcast goes out on every callback that reports a connection, including repeat
        // ones while already connected.
        if (isConnect) {
            sendBroadcast(new Intent("ACTION.UPLOAD.UN.UPLOAD.FILES"));
        }
    }

    @Override
    public void onNetworkDisconnected() {
        isConnect = false;
    }
}
