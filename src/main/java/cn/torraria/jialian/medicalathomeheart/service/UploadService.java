/*
 * Background service that sends stored heart ECG records to the server. onCreate opens the record
 * database, registers a receiver on the application context for the two upload actions, and then
 * broadcasts the multi-file action so that pending records are sent at start-up. On that broadcast
 * the receiver prunes old records, queries the records not yet uploaded and passes each one to
 * doUploadFileEx on a new thread. doUploadFileEx posts the record as JSON and, when the server
 * answers with status 1, deletes the local file and marks the record synced. A static cookie
 * string is kept alongside, set and read through two static methods.
 */
package cn.torraria.jialian.medicalathomeheart.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.base.Utils;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.config.DebugLogFile;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

    public static final String TAG = "[UploadService]";
    //上传多个心脏心电文件
    public static final String ACTION_UPLOAD_UN_UPLOAD_HEART_FILES = "ACTION.UPLOAD.UN.UPLOAD.FILES";
    //上传单个心脏心电文件
    public static final String ACTION_UPLOAD_SINGLE_HEART_FILE = "ACTION.UPLOAD.SINGLE.FILE";

    /**
     * Shared by all callers through the static methods below; it starts empty and holds whatever
     * string was last passed to updateCookie.
     */
    private static String Cookie = "";
    public UploadService() {
    }

    /**
     * Record database from BaseApplication.DBRecords, set in onCreate before the receiver is
     * registered, so the receiver and doUploadFileEx find it already assigned.
     */
    private MedicalDBEx m_db = null;


    //更新服务的Cookie
    public static void updateCookie(String cookie){

        Log.e(TAG,"updateCookie");
        Cookie = cookie ;
    }

    public static String  getLocalCookie(){

        return Cookie;
    }

    //上传心脏心电文件,做成功处理
    private void doUploadFileEx(final HeartRecord rec) {

        // Stays empty if a put throws before the path is built; the request is still sent with
        // whatever fields were put up to that point.
        String filepath = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("fileid", rec.fileid);
            obj.put("title", rec.title);
            obj.put("batid", rec.batid);
            obj.put("btaddress", rec.btAddress);
            obj.put("devicecode", BluetoothService.DeviceCode);
            obj.put("begintick", String.valueOf(rec.begintick));
            obj.put("endtick", String.valueOf(rec.endtick));
            obj.put("comment", String.valueOf(rec.comment));

            // Example: fileid "abc" gives files/heart/abc.txt under the app's private data
            // directory, and the success handler deletes that same path.
            filepath = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", rec.fileid);

            // The path string is what gets handed to Utils.Base64Encode, and its returned string
            // becomes the filedata field.
            String fileData = Utils.Base64Encode(filepath);
            obj.put("filedata",  fileData);

        } catch (JSONException e) {
          e.printStackTrace();
        }

        DebugLogFile.writeline("开始上传文件,　UploadService_fileid:" + rec.fileid,true);
        // Effectively final copy of the path so the anonymous listener below can capture it.
        final String fp = filepath;
        RequestUtil.requestNoProgress(this, "index.php?m=file&c=index&a=s_add&p=json",
                obj, new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject object) {

                        DebugLogFile.writeline("上传文件成功,　UploadService_fileid:" + rec.fileid,true);

                        // A missing status or sid key makes getInt throw; the empty catch swallows
                        // it, and the record is then not saved as synced.
                        try {
                            int status = object.getInt("status");
                            Log.e("doUploadFile",object.toString());
                            // Only status 1 counts as accepted. The local file is deleted, and the
                            // record takes the server sid with sync = 1, saved to the account's list.
                            // A failed delete is only logged.
                            if(status == 1)
                            {
                                Log.i(TAG, "Delete " + fp);

                                if(new File(fp).delete() == false )	Log.w(TAG, "Delete " + fp + " failed...");

                                rec.sid = object.getInt("sid");
                                rec.sync = 1;
                                m_db.save();
                            }
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void error(String error) {

                        // Failure is only logged; sid and sync on the record are left unchanged.
                        DebugLogFile.writeline("上传文件失败, Err:" + error + ", UploadService_fileid:" + rec.fileid,true);
                    }
                }
        );
    }


    private UploadHeartFileReceiver receiver;
    @Override
    public void onCreate() {
        super.onCreate();

        m_db = BaseApplication.DBRecords();
        receiver = new UploadHeartFileReceiver();
        //创建广播接收器,并且注册相应频道
        IntentFilter filter = new IntentFilter();
        //上传单个心脏心电文件
        filter.addAction(ACTION_UPLOAD_SINGLE_HEART_FILE);
        //上传多个心脏心电文件
        filter.addAction(ACTION_UPLOAD_UN_UPLOAD_HEART_FILES);
        // Registration comes before the broadcast below so that this service's own receiver picks
        // it up, and onDestroy must unregister from the same application context.
        getApplication().registerReceiver(receiver, filter);

        /**
         * 当服务启动后广播上传心脏心电文件
         */
        sendBroadcast(new Intent(ACTION_UPLOAD_UN_UPLOAD_HEART_FILES));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        getApplication().unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding yields no IBinder.
        return  null;
    }

    private class UploadHeartFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(ACTION_UPLOAD_UN_UPLOAD_HEART_FILES.equals(action) ){

                Log.d(TAG, "【文件上传】收到上传多个文件广播");
                //删除旧记录
                m_db.delOldRecords();
                //查询未上传的文件，开启一个线程逐个上传
                final ArrayList<HeartRecord> recs = m_db.queryUnUploadFiles();
                 // Pruning and the query run on the receiver's thread, while the per-record upload
                 // calls run in list order on this new thread.
                 new Thread(() -> {
                     for (HeartRecord one : recs) doUploadFileEx(one);
                 }).start();
            }
        }
    }

    public class UploadServiceBinder extends Binder{

        public UploadService getService(){

            return  UploadService.this;
        }
    }
}
