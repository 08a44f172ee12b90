/*
 * Builds the list of past heart recordings from the application-wide record store and opens a
 * selected recording, downloading its file first when needed. requestHistoryRecord fetches the
 * list and then calls UpdateListData, which groups records by batid and file id into mGroupItems,
 * and UpdateListView, which flattens the groups into mShowItems for the adapter. mGroupItems lives
 * across refreshes, so a group's Expand state survives a reload. Tapping a recording checks its
 * file under the heart directory, starts a background download if the file is missing or too
 * small, and then posts message 1. The handler turns that message into the preview activity, so
 * onBinderView must create the handler before any tap or download can post to it.
 */
package cn.torraria.jialian.medicalathomeheart.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.velnebex.core.view.ListViewForScrollView;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.HisPreviewActivity;
import cn.torraria.jialian.medicalathomeheart.adapter.HisRecordAdapter;
import cn.torraria.jialian.medicalathomeheart.adapter.HisRecordViewItem;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.base.Utils;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.fragment.base.BaseFragment;
import cn.torraria.jialian.medicalathomeheart.view.assembly.view.HistoryAccountInfoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HisRecordFragment extends BaseFragment{

    private static final String TAG = "HistoryRateActivity";

    @Override
    public int setLayoutResource() {
        return R.layout.frag_history;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private HistoryAccountInfoView historyAccountInfoView = null;

    private ListViewForScrollView mListViewRecordData;
    private HisRecordAdapter mHisRecordAdapter = null;
    /**
     * Replaced wholesale on every UpdateListData with whatever list the record store returns.
     */
    private ArrayList<HeartRecord> m_records = new ArrayList<>();
    /**
     * Keyed by batid, and each group's Items map is keyed by fileid. Groups are updated in place
     * rather than rebuilt, which is what keeps a group's Expand flag between refreshes.
     */
    private HashMap<String, HisRecordViewItem> mGroupItems = new HashMap<>();
    /**
     * This same list instance is handed to the adapter, and the click listener indexes it by row
     * position, so it must hold exactly the rows on screen.
     */
    private ArrayList<HisRecordViewItem> mShowItems = new ArrayList<>();

    @Override
    public void onBinderView() {
        // The handler must exist before requestHistoryRecord and before any click, because both
        // the click listener and downloadFile post to it without a null check.
        handler = new WeakReferenceHandler(this);
        mListViewRecordData = findViewById(R.id.lv_record_data);
        historyAccountInfoView = findViewById(R.id.history_account_info);
        requestHistoryRecord();
    }

    @Override
    public void onAccountInfoUpdate() {
        // The store is reloaded before the server list is requested again, so records from the
        // previous account are not merged into the new view.
        BaseApplication.DBRecords().load();
        requestHistoryRecord();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This also runs when the preview started by the handler with request code 1 returns, so
        // the list is refreshed after viewing a recording.
        requestHistoryRecord();
    }

    /**
     * Uses mark and sweep: it marks every existing item invalid, revalidates or creates an item
     * for each record, and then deletes whatever is still invalid. Callers run UpdateListView
     * afterwards to rebuild the visible rows.
     */
    private void UpdateListData() {
        BaseApplication.DBRecords().sortByBeginTick();
        m_records = BaseApplication.DBRecords().getRecords();

        // Every group and file starts out invalid. Only those that still have a record are set
        // valid again in the loop below.
        for (HashMap.Entry<String, HisRecordViewItem> groupEntry : mGroupItems.entrySet()) {
            groupEntry.getValue().IsValid = false;
            for (HashMap.Entry<String, HisRecordViewItem> fileEntry : groupEntry.getValue().Items.entrySet()) {
                fileEntry.getValue().IsValid = false;
            }
        }

        for (int i = 0; i < m_records.size(); i++) {
            HeartRecord hsi = m_records.get(i);
            HisRecordViewItem recItem = new HisRecordViewItem();
            // A record with no begin tick is rebased onto updatetime while keeping its length. For
            // example, begintick 0, endtick 300 and updatetime 1000 give endtick 1300 and
            // begintick 1000.
            if (hsi.begintick <= 0)
            {
                hsi.endtick = hsi.updatetime + (hsi.endtick - hsi.begintick);
                hsi.begintick = hsi.updatetime;
            }
            // ticks stored in seconds are converted to milliseconds
            if (hsi.begintick < 978278399000L) hsi.begintick *= 1000;
            if (hsi.endtick < 978278399000L) hsi.endtick *= 1000;
            Date beginDate = new Date(hsi.begintick);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String strDate = sdf.format(beginDate);
            String strDuration = Utils.formatTime(hsi.endtick - hsi.begintick);

            recItem.BeginTick = hsi.begintick;
            recItem.ItemType = 0;
            recItem.Expand = false;
            recItem.IsValid = true;
            recItem.BatId = hsi.batid;
            recItem.FileId = hsi.fileid;
            recItem.Title = String.format("%s", strDate);
            recItem.Comment = hsi.comment.replaceAll("\\n", "\t");
            HisRecordViewItem gpItem;
            // An existing group's fields are overwritten by each record with that batid, so after
            // the loop the group shows the title and comment of the last such record in the sorted
            // order.
            if (mGroupItems.containsKey(hsi.batid)) {
                gpItem = mGroupItems.get(hsi.batid);
                gpItem.BeginTick = hsi.begintick;
                gpItem.BatId = recItem.BatId;
                gpItem.FileId = recItem.FileId;
                gpItem.Title = recItem.Title;
                gpItem.IsValid = true;
                gpItem.Comment = recItem.Comment;
            } else {
                gpItem = new HisRecordViewItem();
                gpItem.ItemType = 0;
                gpItem.BeginTick = hsi.begintick;
                gpItem.Expand = false;
                gpItem.BatId = recItem.BatId;
                gpItem.FileId = recItem.FileId;
                gpItem.Title = recItem.Title;
                gpItem.IsValid = true;
                gpItem.Comment = recItem.Comment;
                mGroupItems.put(hsi.batid, gpItem);
            }
            gpItem.IsValid = true;
            // Removing and then putting replaces any stale file item with the freshly built, valid
            // one, so the sweep below keeps it.
            gpItem.Items.remove(hsi.fileid);
            recItem.IsValid = true;
            gpItem.Items.put(hsi.fileid, recItem);
        }

        // Doomed keys are collected first and removed only after iteration, because removing from
        // a HashMap while walking its entrySet would throw ConcurrentModificationException.
        ArrayList<String> delBatIds = new ArrayList<>();
        ArrayList<String> delFileIds = new ArrayList<>();
        for (HashMap.Entry<String, HisRecordViewItem> groupEntry : mGroupItems.entrySet()) {
            HisRecordViewItem groupItem = groupEntry.getValue();
            delFileIds.clear();
            // A group is deleted when none of its files is valid, including a group whose Items
            // map is empty. Otherwise only its invalid files are dropped.
            boolean isDel = true;
            for (HashMap.Entry<String, HisRecordViewItem> fileEntry : groupItem.Items.entrySet()) {
                HisRecordViewItem fileItem = fileEntry.getValue();
                if (fileItem.IsValid) isDel = false;
                else delFileIds.add(fileItem.FileId);
            }
            if (isDel) delBatIds.add(groupItem.BatId);
            else {
                for (int i = 0; i < delFileIds.size(); i++) {
                    groupItem.Items.remove(delFileIds.get(i));
                }
            }
        }
        for (int i = 0; i < delBatIds.size(); i++) {
            mGroupItems.remove(delBatIds.get(i));
        }
    }

    /**
     * Rebuilds mShowItems from mGroupItems, with groups ordered newest first by BeginTick.
     */
    private void UpdateListView() {
        mShowItems.clear();
        ArrayList<HisRecordViewItem> gpList = new ArrayList<>();
        for (String key : mGroupItems.keySet()) {
            gpList.add(mGroupItems.get(key));
        }
        Collections.sort(gpList, (lhs, rhs) -> Long.compare(rhs.BeginTick, lhs.BeginTick));

        for (int i = 0; i < gpList.size(); i++) {
            HisRecordViewItem gpItem = gpList.get(i);
            // A group with more than one file becomes a header row (type 1), followed by its files
            // as type 2 rows only while it is expanded. A single-file group contributes just its
            // file item.
            if (gpItem.Items.size() > 1) {
                gpItem.ItemType = 1;
                mShowItems.add(gpItem);
                if (gpItem.Expand) {
                    for (HashMap.Entry<String, HisRecordViewItem> entry : gpItem.Items.entrySet()) {
                        HisRecordViewItem lstItem = entry.getValue();
                        lstItem.ItemType = 2;
                        mShowItems.add(lstItem);
                    }
                }
            } else {
                for (HashMap.Entry<String, HisRecordViewItem> entry : gpItem.Items.entrySet()) {
                    HisRecordViewItem lstItem = entry.getValue();
                    gpItem.ItemType = 0;
                    mShowItems.add(lstItem);
                }
            }
        }

        // The adapter and click listener are installed only once. Later calls reuse them and just
        // refresh the data.
        if (mHisRecordAdapter == null) {
            mHisRecordAdapter = new HisRecordAdapter(getActivity());
            mHisRecordAdapter.SetData(mShowItems);
            mListViewRecordData.setAdapter(mHisRecordAdapter);
            mListViewRecordData.setOnItemClickListener((adapterView, view, i, l) -> {
                HisRecordViewItem geItem = mShowItems.get(i);
                // Only group headers have more than one entry in Items. File items are built fresh
                // and never get children, so their Items map is empty and they take the open
                // branch.
                if (geItem.Items.size() > 1) {
                    geItem.Expand = !geItem.Expand;
                    UpdateListView();
                } else {
                    String filePath = "/data/data/cn.torraria.jialian.medicalathomeheart/files/"
                            + String.format("heart/%s.txt", geItem.FileId);
                    String fileId = geItem.FileId;
                    File file = new File(filePath);
                    // The path is built from a server-supplied file id, so it is resolved and must
                    // stay inside the heart directory before anything is read or downloaded.
                    if (!isInHeartDir(file)) {
                        ToastUtil.show(getActivity(), "下载文件失败");
                        return;
                    }
                    long length = file.length();
                    // A file of 100 bytes or less is treated as not yet downloaded. downloadFile
                    // later posts message 1 itself, so the preview opens once the download
                    // finishes.
                    if (!file.exists() || length <= 100/*100Byte*/) {
                        downloadFile(fileId, filePath);
                        ToastUtil.show(getActivity(), "下载文件中，请稍后...");
                    } else {
                        // A file already on disk goes through the same message-1 path as a
                        // finished download, so the preview is launched from one place only.
                        Message msg = handler.obtainMessage(1);
                        msg.obj = fileId;
                        handler.sendMessage(msg);
                    }
                }
            });
        } else {
            mHisRecordAdapter.SetData(mShowItems);
            mHisRecordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On each successful response that reports at least one item, a new request is issued before
     * the list is rebuilt. This repeats until a response reports zero, and every success rebuilds
     * both the data and the view.
     */
    public void requestHistoryRecord() {
        BaseApplication.DBRecords().DownloadHisList(new MedicalDBEx.IListChangeListener() {
            public void success(int count) {
                if (count >= 1) requestHistoryRecord();
                UpdateListData();
                UpdateListView();
            }

            public void error(String msg) {
                ToastUtil.show(getActivity(), msg);
            }
        });
    }

    private WeakReferenceHandler handler = null;

    /**
     * Handles message 1 on the main thread: it opens the preview for the file id carried in
     * msg.obj. It reaches the fragment through the weak reference for the isAdded check and the
     * activity context.
     */
    private class WeakReferenceHandler extends Handler {

        private final WeakReference<HisRecordFragment> mTarget;


        private WeakReferenceHandler(HisRecordFragment rateActivity) {
            mTarget = new WeakReference<>(rateActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been collected or has left its activity
            // are dropped.
            if (mTarget.get() == null || !mTarget.get().isAdded()) {
                return;
            }
            if (msg.what == 1) {
                String fileId = (String) msg.obj;
                String filePath = "/data/data/cn.torraria.jialian.medicalathomeheart/files/"
                        + String.format("heart/%s.txt", fileId);
                File file = new File(filePath);
                // The file is checked again here because a failed download deletes the file and
                // still posts this message; in that case the failure toast is shown.
                if (isInHeartDir(file) && file.exists() && file.length() > 100) {
                    FragmentActivity ctx = mTarget.get().getActivity();
                    Intent intent = new Intent(ctx, HisPreviewActivity.class);
                    intent.putExtra("fileid", fileId);
                    // Request code 1 brings the result back to onActivityResult, which reloads the
                    // list.
                    HisRecordFragment.this.startActivityForResult(intent, 1);
                } else {
                    ToastUtil.show(mTarget.get().getActivity(), "下载文件失败");
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and links are collapsed before comparison.
     * Appending the separator rejects the heart directory itself and siblings such as "heart2".
     * For example, ".../files/heart/../x.txt" resolves to ".../files/x.txt" and returns false. Any
     * IOException also returns false.
     */
    private static boolean isInHeartDir(File file) {
        try {
            File base = new File("/data/data/cn.torraria.jialian.medicalathomeheart/files/heart").getCanonicalFile();
            return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The network read runs on a new thread, because Android throws NetworkOnMainThreadException
     * for it on the main thread. Message 1 is sent after a complete read and both closes. On any
     * exception the trace is printed, the partial file is deleted and message 1 is sent, so the
     * handler finds no file and reports the failure.
     */
    private void downloadFile(final String fileId, final String filePath) {
        new Thread(() -> {
            // The path is checked again on the worker thread because this method does not depend
            // on the caller having done so.
            if (!isInHeartDir(new File(filePath))) {
                return;
            }
            String url_path = "https://health-portal.example/sysex/index.php?m=file&c=index&a=s_file&fileid=" + fileId;
            URL url;
            try {
                url = new URL(url_path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(filePath)) {
                    byte[] buff = new byte[1024 * 10];
                    int temp;
                    // Copies the stream in 10 KB chunks until read returns -1. Both streams close
                    // before the connection is disconnected in finally.
                    while ((temp = in.read(buff)) > 0) {
                        fos.write(buff, 0, temp);
                    }
                } finally {
                    conn.disconnect();
                }
                Log.e(TAG, "Download Success!");
                Message msg = handler.obtainMessage(1);
                msg.obj = fileId;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                new File(filePath).delete();
                Message msg = handler.obtainMessage(1);
                msg.obj = fileId;
                handler.sendMessage(msg);
            }
        }).start();
    }

}
