/*
 * Main screen with a bottom tab bar that switches between four fragments placed in one container.
 * All four are added once and then hidden or shown, so they keep their state between tab switches.
 * currentCheckedTab remembers the selected tab, and onResume checks a tab again, which goes
 * through the RadioGroup listener into replaceContentView. When BaseApplication.isConnect is
 * false, replaceContentView refuses the switch and checks the tab still shown again. onPause saves
 * the record store, and requestHistoryRecord fills an empty store from the server before it takes
 * the latest record.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.config.DebugLogFile;
import cn.torraria.jialian.medicalathomeheart.db.MedicalDBEx;
import cn.torraria.jialian.medicalathomeheart.fragment.AccountFragment;
import cn.torraria.jialian.medicalathomeheart.fragment.HealthFragment;
import cn.torraria.jialian.medicalathomeheart.fragment.HisRecord2Fragment;
import cn.torraria.jialian.medicalathomeheart.fragment.IndexFragment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IndexActivity extends SimpleActivity {

    private FragmentManager fragmentManager;
    private IndexFragment fragmentIndex;
    private HealthFragment fragHealth;
    private HisRecord2Fragment fragHisRecord;
    private AccountFragment fragAccount;

    private RadioButton tabMeasure = null;
    private RadioButton tabHealth = null;
    private RadioButton tabAccount = null;
    private RadioButton tabHisRecord = null;
    private RadioButton currentCheckedTab = null;

    /**
     * Passing true for isFirstLogin makes onCreate show the recommendation dialog; LoginActivity
     * passes false.
     */
    public static void startActivity(Activity activity, boolean isFirstLogin) {
        Intent intent = new Intent(activity, IndexActivity.class);
        intent.putExtra("firstLogin", isFirstLogin);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        initController();
        DebugLogFile.writeline("应用启动", true);
        if (getIntent().getBooleanExtra("firstLogin", false)) {
            getDialogBuilder().show();
        }
    }

    /**
     * setCancelable(false) means the dialog closes only through one of its two buttons; "是" opens
     * WebActivity with plain "title" and "url" extras, and "否" only dismisses.
     */
    private AlertDialog.Builder getDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false); // 禁止点击其他地方消失
        builder.setView(R.layout.dialog_recommendl); // 自定义dialog

        builder.setNeutralButton("是", (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(IndexActivity.this, WebActivity.class);
            intent.putExtra("title", "个性化服务");
            intent.putExtra("url", "https://health-portal.example/sysex/index.php?m=app&c=agreement&a=ad");
            startActivity(intent);
        });
        builder.setPositiveButton("否", (dialog, which) -> {
            dialog.dismiss();
        });
        return builder;
    }

    private void initController() {
        fragmentManager = getSupportFragmentManager();
        fragmentIndex = new IndexFragment();
        fragHealth = new HealthFragment();
        fragAccount = new AccountFragment();
        fragHisRecord = new HisRecord2Fragment();

        // All four fragments are added in one transaction and every one is hidden before the index
        // fragment is shown, so only that one is visible when the screen first appears.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.layout_content, this.fragmentIndex);
        transaction.add(R.id.layout_content, this.fragHisRecord);
        transaction.add(R.id.layout_content, this.fragHealth);
        transaction.add(R.id.layout_content, this.fragAccount);

        transaction.hide(fragmentIndex);
        transaction.hide(fragHealth);
        transaction.hide(fragAccount);
        transaction.hide(fragHisRecord);
        transaction.show(fragmentIndex);
        transaction.commit();

        RadioGroup rg = findViewById(R.id.bottom_radio_group_bar);
        // This listener fires for programmatic setChecked calls as well as for taps, and onResume
        // and the offline branch of replaceContentView rely on that.
        rg.setOnCheckedChangeListener((radioGroup, CheckId) -> replaceContentView(CheckId));

        tabMeasure = findViewById(R.id.tab_measure);
        tabHealth = findViewById(R.id.tab_health);
        tabAccount = findViewById(R.id.tab_account);
        tabHisRecord = findViewById(R.id.tab_his_record);
    }

    @Override
    protected void onPause() {
        // Saving before super.onPause means the store is written every time this screen leaves the
        // foreground, including when another activity opens over it.
        BaseApplication.DBRecords().save();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume, checking tabMeasure fires the listener, and replaceContentView then
        // sets currentCheckedTab; when measure is already selected, setChecked(true) on a checked
        // button fires no change event, so the index fragment is shown and rebound here directly.
        if (currentCheckedTab == null) {
            tabMeasure.setChecked(true);
        } else if (currentCheckedTab == tabMeasure) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.hide(fragmentIndex);
            transaction.hide(fragHealth);
            transaction.hide(fragAccount);

            transaction.show(fragmentIndex);
            this.fragmentIndex.onBinderView();
            transaction.commit();
        } else {
            currentCheckedTab.setChecked(true);
        }
    }

    /**
     * If the local store is empty, the history list is downloaded first; a count of 100 or more
     * calls this method again, which checks the store again, and a smaller count goes straight to
     * the latest record. For example, 100 triggers another pass and 3 loads the last record.
     * Errors are ignored.
     */
    public void requestHistoryRecord() {
        MedicalDBEx dbEx = BaseApplication.DBRecords();
        if (dbEx.getRecords().isEmpty()) {
            BaseApplication.DBRecords().DownloadHisList(new MedicalDBEx.IListChangeListener() {
                @Override
                public void success(int count) {
                    if (count >= 100) {
                        requestHistoryRecord();
                        return;
                    }
                    HeartRecord record = BaseApplication.DBRecords().getLastRecord();
                    // With no records at all, nothing is loaded.
                    if (record == null) return;
                    final String fileid = record.fileid;
                    LoadFile(fileid);
                }

                @Override
                public void error(String msg) {
                }
            });
        } else {
            HeartRecord record = dbEx.getLastRecord();
            if (record == null) return;
            LoadFile(record.fileid);
        }
    }

    private void LoadFile(final String fileid) {
    }

    /**
     * Streams the server file for fileid into savePath in 10 KB chunks on a new thread; any
     * failure is printed and swallowed, so callers get no result or error signal.
     */
    private void downloadFile(final String fileid, final String savePath) {
        Thread thread = new Thread(() -> {
            String url = "https://health-portal.example/sysex/index.php?m=file&c=index&a=s_file&fileid=" + fileid;
            try {
                URL url_download = new URL(url);
                HttpURLConnection conn_download = (HttpURLConnection) url_download.openConnection();
                InputStream is = conn_download.getInputStream();
                FileOutputStream fos = new FileOutputStream(savePath);
                byte[] buf = new byte[1024 * 10];
                int readCnt = 0;
                // read returns -1 at end of stream and, for a non-empty buffer, blocks rather than
                // returning 0, so the loop stops only at the end of the data.
                while ((readCnt = is.read(buf)) > 0) {
                    fos.write(buf, 0, readCnt);
                }
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        thread.start();
    }

    /**
     * Every fragment is hidden first, then the one for CheckId is shown and recorded in
     * currentCheckedTab; the measure and history fragments are also rebound before commit. An
     * unknown id leaves all four hidden and currentCheckedTab unchanged.
     */
    private void replaceContentView(int CheckId) {
        if (!BaseApplication.isConnect) {
            // The tab of the page still shown is checked again; the call that check makes shows
            // the toast.
            RadioButton shown = currentCheckedTab == null ? tabMeasure : currentCheckedTab;
            if (shown.getId() == CheckId)
                ToastUtil.show(this, "当前无网络，请连接网络后重试。");
            else
                shown.setChecked(true);
            return;
        }
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.hide(fragmentIndex);
        transaction.hide(fragHealth);
        transaction.hide(fragAccount);
        transaction.hide(fragHisRecord);

        if (CheckId == R.id.tab_measure) {
            this.currentCheckedTab = tabMeasure;
            transaction.show(fragmentIndex);
            this.fragmentIndex.onBinderView();
        } else if (CheckId == R.id.tab_health) {
            this.currentCheckedTab = tabHealth;
            transaction.show(fragHealth);
        } else if (CheckId == R.id.tab_account) {
            this.currentCheckedTab = tabAccount;
            transaction.show(fragAccount);
        } else if (CheckId == R.id.tab_his_record) {
            this.currentCheckedTab = tabHisRecord;
            transaction.show(fragHisRecord);
            this.fragHisRecord.onBinderView();
        }
        transaction.commit();
    }
}
