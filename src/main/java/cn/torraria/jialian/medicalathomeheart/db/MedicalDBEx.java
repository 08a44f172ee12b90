/*
 * Keeps an in-memory list of heart recordings for the current account. Each recording has a text
 * file of tick,rate lines under the app's files/heart folder, and the account has one JSON index
 * file there. saveRecord writes the samples to a temp file, renames it after its MD5, merges the
 * record through addRecord and rewrites the index with save; load rebuilds the list from that
 * index. DownloadHisList asks the server for entries changed since ConfigFile.LastHisList and
 * merges or deletes them locally. LastHisList is shared state: load resets it, and both load and
 * downloads raise it to the newest updatetime seen.
 */
package cn.torraria.jialian.medicalathomeheart.db;

import android.content.Context;

import cn.velnebex.core.utils.MD5Utils;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalDBEx {

    /**
     * Records stay in insertion order until sortByBeginTick runs; getRecords hands out this same
     * list, so a caller's changes show up here.
     */
    private final ArrayList<HeartRecord> m_records;
    /**
     * Used only to send the history-list request in DownloadHisList.
     */
    private final Context m_context;

    public MedicalDBEx(Context context) {
        m_context = context;
        m_records = new ArrayList<HeartRecord>();
    }

    /**
     * Merges by fileid: a new fileid is appended, otherwise the held object's fields are
     * overwritten in place, so references to it stay valid. batid is not copied onto an existing
     * record.
     */
    public void addRecord(HeartRecord record) {
        HeartRecord temp = getRecord(record.fileid);
        if (temp == null) {
            m_records.add(record);
        } else {
            temp.sid = record.sid;
            temp.title = record.title;
            temp.begintick = record.begintick;
            temp.endtick = record.endtick;
            temp.comment = record.comment;
            temp.updatetime = record.updatetime;
            temp.btAddress = record.btAddress;
            temp.sync = record.sync;
        }
    }

    public void delRecord(String fileid) {
        // Removes only the first record with this fileid; the break right after removal matters
        // because size was cached and the later indices shift.
        for (int i = 0, size = m_records.size(); i < size; i++) {
            if (m_records.get(i).fileid.equals(fileid)) {
                m_records.remove(i);

                //删除文件
                String path = getFileName(fileid);
                File file = new File(path);
                // The recording file is deleted only when it is a regular file whose canonical
                // path lies inside the heart folder, so a fileid such as ../x reaches no file
                // elsewhere.
                if (file.isFile() && file.exists() && isInHeartFolder(file)) {
                    file.delete();
                }

                break;
            }
        }
    }

    /**
     * 获取文件的绝对路径
     *
     * @param fileid
     * @return
     */
    public String getFileName(String fileid) {
        // Example: fileid abc gives .../files/heart/abc.txt; the fileid goes in unchecked, which
        // is why readers and delRecord also call isInHeartFolder.
        return "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", fileid);
    }

    private boolean isInHeartFolder(File file) {
        try {
            // The trailing separator keeps a sibling folder such as heart2 from passing the prefix
            // test; an IOException while resolving either path counts as outside.
            String base = new File("/data/data/cn.torraria.jialian.medicalathomeheart/files/heart").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据时间排序
     */
    public void sortByBeginTick() {
        // SortByTick orders by begintick, largest first. updatetime plays no part.
        Collections.sort(m_records, new SortByTick());
    }

    public ArrayList<HeartRecord> getRecords() {
        return m_records;
    }

    /**
     * Returns the tail of the list: after sortByBeginTick, which sorts descending, that is the
     * record with the earliest begintick; before sorting it is the one added last. Returns null
     * when the list is empty.
     */
    public HeartRecord getLastRecord() {
        int count = m_records.size();
        if (count > 0) {
            return m_records.get(count - 1);
        }
        return null;
    }

    /**
     * Linear search that returns the first match, or null when no record has this fileid.
     */
    public HeartRecord getRecord(String fileid) {
        for (int i = 0, count = m_records.size(); i < count; i++) {
            HeartRecord record = m_records.get(i);
            if (record.fileid.equals(fileid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * 保存历史信息列表
     */
    public void save() {
        String account = ConfigFile.Account;
        // Without an account there is no index file name, so nothing is persisted.
        if (account.isEmpty()) return;

        String path = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/records_%s.json", account);
        try {
            JSONObject root = new JSONObject();
            JSONArray items = new JSONArray();
            for (int i = 0, count = m_records.size(); i < count; i++) {
                HeartRecord record = m_records.get(i);
                JSONObject node = new JSONObject();
                node.put("batid", record.batid);
                node.put("fileid", record.fileid);
                node.put("title", record.title);
                node.put("begintick", record.begintick);
                node.put("endtick", record.endtick);
                node.put("updatetime", record.updatetime);
                node.put("comment", record.comment);
                // sid and btAddress are not written, so load cannot restore them.
                node.put("sync", record.sync);

                items.put(node);

            }
            // LastSyncTick is written, but load recomputes LastHisList from the items' updatetime
            // instead of reading it back.
            root.put("LastSyncTick", ConfigFile.LastHisList);
            root.put("items", items);
            String text = root.toString();

            // The whole index is rewritten on each call; JSON and IO errors are only printed, so
            // callers cannot tell that a save failed.
            FileOutputStream stream = new FileOutputStream(path);
            try {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                stream.close();
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载历史信息列表
     */
    public void load() {
        String account = ConfigFile.Account;
        if (account.isEmpty()) return;
        // State is reset before the file is read, so a missing or unreadable index leaves an empty
        // list and LastHisList at 0, and the next download then asks from time 0.
        ConfigFile.LastHisList = 0;
        m_records.clear();

        String path = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/records_%s.json", account);
        try {
            FileInputStream stream = new FileInputStream(path);
            String text;
            try {
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                text = new String(buffer, StandardCharsets.UTF_8);
            } finally {
                stream.close();
            }

            JSONObject root = new JSONObject(text);
            JSONArray items = root.getJSONArray("items");
            for (int i = 0, count = items.length(); i < count; i++) {
                JSONObject node = items.getJSONObject(i);

                HeartRecord temp = new HeartRecord();
                temp.batid = node.getString("batid");
                temp.fileid = node.getString("fileid");
                temp.title = node.getString("title");
                temp.begintick = node.getLong("begintick");
                temp.endtick = node.getLong("endtick");
                temp.updatetime = node.getLong("updatetime");
                temp.comment = node.getString("comment");
                // LastHisList ends as the largest updatetime seen; for example, items with 300,
                // 900 and 600 leave it at 900.
                if (temp.updatetime > ConfigFile.LastHisList) {
                    ConfigFile.LastHisList = temp.updatetime;
                }

                // isNull is true both for a missing key and for JSON null, so entries without sync
                // load as 0 and are then listed by queryUnUploadFiles.
                if (!node.isNull("sync")) {
                    temp.sync = node.getInt("sync"); //同步标记
                } else {
                    temp.sync = 0;
                }

                m_records.add(temp);

            }
            // Newest begintick first, as the downloaded list is after a merge.
            sortByBeginTick();
            delOldRecords();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取MD5
     *
     * @param filename
     * @return
     */
    private String getFileMd5(String filename) {
        File file = new File(filename);

        return MD5Utils.getFileMD5(file);
    }

    /**
     * 保存实时数据文件
     *
     * @param record
     * @param datas
     */
    public void saveRecord(HeartRecord record, List<HeartRate> datas) {
        // The temp name uses the current millisecond, because the final name is only known once
        // the content has been hashed.
        String tempFile = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/tmp_%d.txt", System.currentTimeMillis());
        File file = new File(tempFile);
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream stream = new FileOutputStream(tempFile);
            try {
                for (int i = 0, count = datas.size(); i < count; i++) {
                    HeartRate bean = datas.get(i);
                    // One line per sample, e.g. tick 1000 and rate 72 become 1000,72 followed by a
                    // newline; getRecordData parses this format back.
                    String text = String.format("%d,%d\n", bean.tick, bean.rate);
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    stream.write(bytes);
                }
            } finally {
                stream.close();
            }

            File tmpFile = new File(tempFile);
            // The fileid comes from the content: identical sample lists hash to the same name, and
            // addRecord then updates the existing record instead of adding a second one.
            String md5 = getFileMd5(tempFile);
            String path = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", md5);

            File dstFile = new File(path);
            tmpFile.renameTo(dstFile);

            // fileid is set on the caller's object, which addRecord stores directly when the
            // fileid is new.
            record.fileid = md5;
            addRecord(record);

            // The index is rewritten after every recording so the new entry survives a restart.
            save();

        } catch (Exception e) {
            // After a failed write the temp file is removed; after the rename it is gone already.
            file.delete();
            e.printStackTrace();
        }
    }

    /**
     * hashid is a fileid; a missing file, or one resolving outside the heart folder, yields an
     * empty list.
     */
    public List<HeartRate> getRecordData(String hashid) {
        String path = getFileName(hashid);

        List<HeartRate> result = new ArrayList<HeartRate>();

        File file = new File(path);
        if (file.exists() && isInHeartFolder(file)) {
            String text = "";
            try {
                FileInputStream stream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    text = new String(buffer, "utf-8");
                } finally {
                    stream.close();
                }

            } catch (Exception e) {
                // A read error leaves text empty, which yields an empty list.
                e.printStackTrace();
            }

            String[] lines = text.split("\n");
            String[] items;
            for (int i = 0; i < lines.length; i++) {
                // Lines that do not split into exactly two fields, such as an empty trailing line,
                // are skipped; a non-numeric field throws NumberFormatException out of this
                // method.
                items = lines[i].trim().split(",");
                if (items.length == 2) {
                    HeartRate temp = new HeartRate();
                    temp.tick = Long.parseLong(items[0]);
                    temp.rate = Short.parseShort(items[1]);
                    result.add(temp);
                }
            }
        }

        return result;
    }

    /**
     *更新录制信息的同步状态
     * @param fileid
     * @param sync
     */
    public void updateRecordStatus(String fileid, int sync) {
        // Changes only the in-memory record, so save must follow to persist it; an unknown fileid
        // is ignored.
        HeartRecord record = getRecord(fileid);
        if (record == null) {
            return;
        }
        record.sync = sync;
    }

    /**
     * 查询所有未上传的记录
     */
    public ArrayList<HeartRecord> queryUnUploadFiles() {
        // sync 0 marks a record as not uploaded; the returned list holds the same objects as
        // m_records.
        ArrayList<HeartRecord> files = new ArrayList<HeartRecord>();
        for (int i = 0, count = m_records.size(); i < count; i++) {
            HeartRecord item = m_records.get(i);
            if (item.sync == 0) {
                files.add(item);
            }
        }
        return files;
    }

    /**
     * 下载历史列表
     */
    public void DownloadHisList(final IListChangeListener listener) {
        // Asks for the first 100 entries newer than LastHisList, ascending by updatetime.
        JSONObject json = new JSONObject();
        try {
            json.put("page", 0);//当前页码
            json.put("pagesize", 100); //分页大小
            json.put("sortfield", "updatetime"); //排序字段
            json.put("desc", "asc"); //排序方式

            json.put("updatetime", ConfigFile.LastHisList); //更新时间
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtil.requestNoProgress(m_context, "index.php?m=file&c=index&a=s_list&p=json", json, new RequestUtil.IRequestListener() {
            @Override
            public void success(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // Any response status other than 1 ends silently: no records change and the
                    // listener is not called.
                    if (status == 1) {
                        JSONArray items = response.getJSONArray("items");
                        int count = items.length();

                        int changeCount = 0;
                        for (int i = 0; i < count; i++) {
                            JSONObject item = items.getJSONObject(i);

                            HeartRecord record = new HeartRecord();
                            record.batid = item.getString("batid");
                            record.fileid = item.getString("fileid");
                            record.title = item.getString("title");

                            record.begintick = item.getLong("begintick");
                            record.endtick = item.getLong("endtick");
                            record.updatetime = item.getLong("updatetime");
                            record.comment = item.getString("comment");
                            record.sync = item.getInt("sync");

                            int itemStatus = item.getInt("status");
                            // changeCount counts the entries that raise LastHisList. For example,
                            // starting at 500 with updatetimes 600, 600 and 700, the count is 2,
                            // because the second 600 no longer exceeds the mark.
                            if (ConfigFile.LastHisList < record.updatetime) {
                                ConfigFile.LastHisList = record.updatetime;
                                changeCount++;
                            }
                            //1:正常 其他:删除
                            if (itemStatus == 1) {
                                addRecord(record);
                            } else {
                                delRecord(record.fileid);
                            }
                        }

                        // Sorted and saved once, after the whole batch. If parsing fails midway,
                        // the items merged so far stay only in memory and the listener gets error
                        // instead.
                        sortByBeginTick();
                        save();

                        if (listener != null) {
                            listener.success(changeCount);
                        }

                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.error(e.getMessage());
                    }
                }
            }

            @Override
            public void error(String message) {
                if (listener != null) {
                    listener.error(message);
                }
            }
        });
    }

    public void delOldRecords() {

    }

    /**
     * success receives the changeCount from DownloadHisList; error receives the request's message
     * or the exception's message.
     */
    public interface IListChangeListener {
        /**
         * 请求成功
         *
         * @param count 更新文件的数量
         */
        void success(int count);

        void error(String message);
    }

    /**
     * Equal beginticks compare as 0, and Collections.sort is stable, so such records keep their
     * prior order.
     */
    static class SortByTick implements Comparator<HeartRecord> {
        @Override
        public int compare(HeartRecord lhs, HeartRecord rhs) {
            if (lhs.begintick < rhs.begintick) {
                return 1;
            } else if (lhs.begintick > rhs.begintick) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
