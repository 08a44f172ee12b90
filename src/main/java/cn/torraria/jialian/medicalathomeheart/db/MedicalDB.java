/*
 * An SQLiteOpenHelper that creates the user, heart and schedule tables from string-resource SQL
 * and serves the heart table, while the samples for each record are stored as text files under the
 * app's files/heart directory. Query methods map heart rows into HeartRecord objects. The upload
 * flow finds rows with sync=0 through queryUnUploadFiles, then updateUploadFileStatus sets sync to
 * 1 and stores the server id. The file readers parse lines of "tick,rate" into HeartRate lists.
 * delOverdueRecords works on both stores, deleting an uploaded record's file and then its row.
 */
package cn.torraria.jialian.medicalathomeheart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.velnebex.core.utils.MD5Utils;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRate;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MedicalDB extends SQLiteOpenHelper
{
    private static final String TAG = "[MedicalDB]";
    private Context context;

    //心电记录表名字
    private static final String TABLE_NAME_HEART = "heart";
    //心电记录表id
    private static final String COLUMN_HEART_ID = "id";
    //心电记录表服务器文件id
    private static final String COLUMN_HEART_SID = "csid";
    //心电记录表md5
    private static final String COLUMN_HEART_MD5 = "md5";
    //心电记录表标记，记录是否已上传
    private static final String COLUMN_HEART_SYNC = "sync";
    //心电记录表起时，记录开始记录的时间戳，作为本条数据的开始时间
    private static final String COLUMN_HEART_BEGIN_TICK = "begintick";
    //心电记录表止时，记录结束记录的时间戳，作为本条数据的结束时间
    private static final String COLUMN_HEART_END_TICK = "endtick";
    //心电记录表，记录备注信息
    private static final String COLUMN_HEART_COMMENT = "comment";
    /**
     * This names the same column as COLUMN_HEART_SID.
     */
    private static final String COLUMN_COMMON_CURRENT_SID = "csid";

    /**
     * The name, factory and version are passed straight to SQLiteOpenHelper. The context is kept
     * so that onCreate can load the CREATE statements from resources.
     */
    public MedicalDB(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version)
    {
        super(context, name, cursorFactory, version);
        this.context = context;
        Log.e(TAG, "MedicalDB: 构造！！！！");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLiteOpenHelper runs onCreate only when the database does not exist yet, so all three
        // tables are created together on first open.
        db.execSQL(context.getString(R.string.sql_create_table_user)); //创建用户表
        db.execSQL(context.getString(R.string.sql_create_table_heart)); //创建心电记录表
        db.execSQL(context.getString(R.string.sql_create_table_schedule));//创建 schedule 表
        Log.e(TAG, "MedicalDB:  created!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.e(TAG, "MedicalDB:  onUpgrade!!");
    }


    //查询所有未上传的心电文件
    public ArrayList<HeartRecord> queryUnUploadFiles(){
        ArrayList<HeartRecord> list = new ArrayList<>();
        String andSelection = "sync=?";
        String[] arrayAndSelection = {"0"};
        Cursor cursor = getReadableDatabase().query(TABLE_NAME_HEART, null, andSelection, arrayAndSelection, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    HeartRecord heartRecord = new HeartRecord();
                    heartRecord.sid = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_SID));
                    // title holds the row id as text and fileid holds the md5. Both are trimmed,
                    // which requires non-null values in those columns, because Cursor.getString
                    // returns null for SQL NULL.
                    heartRecord.title = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_ID)).trim();
                    heartRecord.fileid = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_MD5)).trim();
                    heartRecord.begintick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_BEGIN_TICK));
                    heartRecord.endtick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_END_TICK));
                    heartRecord.sync = cursor.getInt(cursor.getColumnIndex(COLUMN_HEART_SYNC));
                    // The comment is copied as is, so it can be null here. The single-record
                    // lookups below map null to "".
                    heartRecord.comment = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_COMMENT));
                    list.add(heartRecord);
                    Log.w("【文件上传】","查询到未上传文件信息："+heartRecord.toString());

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.w("【文件上传】","查询到未上传文件列表："+list.size()+"条");
        return list;
    }

    //根据心电文件的md5值查询文件信息！
    public HeartRecord getHeartRecordByMd5(String md5)
    {
        HeartRecord heart = null;
        String andSelection = "md5=?";
        String[] arrayAndSelection = {md5};
        Cursor cursor = getReadableDatabase().query(TABLE_NAME_HEART, null, andSelection, arrayAndSelection, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                {
                    heart = new HeartRecord();
                    heart.sid = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_SID));
                    heart.title = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_ID)).trim();
                    heart.fileid = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_MD5)).trim();
                    heart.begintick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_BEGIN_TICK));
                    heart.endtick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_END_TICK));
                    heart.sync = cursor.getInt(cursor.getColumnIndex(COLUMN_HEART_SYNC));
                    String comment = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_COMMENT));
                    // A null comment becomes "", so callers can show it without a null check.
                    heart.comment = comment == null ? "" : comment;
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null)
        {
            cursor.close();
        }
        return heart;
    }

    //根据文件上传回返的服务器文件id来查询心电文件的信息！
    public HeartRecord getHeartRecordBySID(String sid)
    {
        HeartRecord heart = null;
        String andSelection = "csid=?";
        String[] arrayAndSelection = {sid};
        Cursor cursor = getReadableDatabase().query(TABLE_NAME_HEART, null, andSelection, arrayAndSelection, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                {
                    heart = new HeartRecord();
                    heart.sid = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_SID));
                    heart.title = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_ID)).trim();
                    heart.fileid = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_MD5)).trim();
                    heart.begintick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_BEGIN_TICK));
                    heart.endtick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_END_TICK));
                    heart.sync = cursor.getInt(cursor.getColumnIndex(COLUMN_HEART_SYNC));
                    String comment = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_COMMENT));
                    heart.comment = comment == null ? "" : comment;
                }
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return heart;
    }

    //将一条心电文件记录标记为已上传，并保存服务器文件id
    public void updateUploadFileStatus(String id,long serverSid){
        ContentValues values = new ContentValues();
        // sync is written as "1", which is the value the sync=1 filter in delOverdueRecords
        // selects. The id is the heart row id, the same value the mappers put in title.
        values.put(COLUMN_HEART_SYNC,"1");
        values.put(COLUMN_HEART_SID,serverSid);
        Log.e("xiaoyu", "update file status:csid=" + serverSid);
        // If no row has this id, the update changes nothing, and the caller is not told.
        getWritableDatabase().update(TABLE_NAME_HEART, values, "id=?", new String[]{id});
    }


    //更新一条本地备注信息
    public void updateHeartFileComment(String id,String newComment){
        ContentValues values = new ContentValues();
        values.put(COLUMN_HEART_COMMENT,newComment);
        // Changes only the comment column of the row whose id matches.
        getWritableDatabase().update(TABLE_NAME_HEART,values,"id=?",new String[]{id});
    }

    //计算文件的md5值
    private String getFileMd5(String filePath)
    {
        return MD5Utils.getFileMD5(new File(filePath));
    }

    //按id删除心电文件记录
    public void delHeartRecord(String id)
    {
        getReadableDatabase().delete(TABLE_NAME_HEART, "id=?", new String[]{id});
    }

    //按开始时间排序查询心电记录信息，最多 count 条
    public ArrayList<HeartRecord> getRecords(int begin, int count)
    {
        ArrayList<HeartRecord> result = new ArrayList<HeartRecord>();
        Cursor cursor = getReadableDatabase().query(TABLE_NAME_HEART, null, null, null, null, null, COLUMN_HEART_BEGIN_TICK, begin + "," + count);
        if (cursor.moveToFirst())
        {
            do
            {
                HeartRecord heart = new HeartRecord();

                // fileid is not filled here, so passing one of these records to getRecordData
                // looks for heart/null.txt first and then uses the title name.
                heart.sid = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_SID));
                // Unlike the other mappers, title is not trimmed here.
                heart.title = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_ID));
                heart.begintick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_BEGIN_TICK));
                heart.endtick = cursor.getLong(cursor.getColumnIndex(COLUMN_HEART_END_TICK));
                heart.sync = cursor.getInt(cursor.getColumnIndex(COLUMN_HEART_SYNC));
                heart.comment = cursor.getString(cursor.getColumnIndex(COLUMN_HEART_COMMENT));

                result.add(heart);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public void addHeartRecord(HeartRecord heartRecord, List<HeartRate> heartRates)
    {
    }

    //按文件地址删除心电文件
    private boolean deleteHeartFile(String fileName)
    {
        boolean result = false;
        File file = new File(fileName);
        if ((file.isFile()) && (file.exists()))
        {
            file.delete();
            result = true;
            Log.w("【文件上传】", "删除文件" + fileName+"成功!");
        }

        return result;
    }

    //删除过期的已上传心电文件及其记录
    public void delOverdueRecords()
    {
        try
        {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            // SQLite identifiers are case-insensitive, so beginTick here refers to the begintick
            // column.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT id FROM heart where sync=1 ORDER BY beginTick desc LIMIT 100 OFFSET 10 ", new String[]{});
            if (cursor.moveToFirst())
            {
                do
                {
                    String fileName = String.format("/data/data/cn.torraria.jialian.medicalathomeheart/files/" + "heart/%s.txt", cursor.getString(0));
                    // Each file path is built from the row id. The row is deleted only after its
                    // file is deleted, so a row whose file is missing stays in the table.
                    if (deleteHeartFile(fileName))
                    {
                        delHeartRecord(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            sqLiteDatabase.close();
        } catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file, splits it on \n and trims each line, which also strips a trailing \r.
     * Only lines with exactly two comma-separated parts are kept: "1234,72" gives tick 1234 and
     * rate 72. A missing file gives an empty list. Parsing runs outside the try, so a non-numeric
     * part, or a rate outside the short range, throws NumberFormatException to the caller.
     */
    public List<HeartRate> getRecordDataFromFilePath(String filePath) {
        List<HeartRate> heartRates = new ArrayList<>();

        String dt = "";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                FileInputStream stream = new FileInputStream(file);
                // 将得到的stream转换成String
                int size = stream.available();
                if (size > 0) {
                    byte[] buffer = new byte[size];
                    stream.read(buffer);
                    dt = new String(buffer, "utf-8");
                }

                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If reading failed, dt is still "". Splitting it gives one empty line, which has only
            // one part, so the result is an empty list.
            String[] s = dt.split("\n");
            for (int i=0;i<s.length;i++){
                String line = s[i].trim();
                String[] t = line.split(",");
                if (t.length == 2) {
                    HeartRate heartRate = new HeartRate();
                    heartRate.tick = Long.parseLong(t[0]);
                    heartRate.rate = Short.parseShort(t[1]);
                    heartRates.add(heartRate);
                }
            }
        }

        return heartRates;
    }

    //从文件中读取心电数据1  文件名
    public List<HeartRate> getRecordDataFromFileName(String fileId)
    {
        List<HeartRate> heartRates = new ArrayList<>();

        String dt = "";
        String fileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", fileId);
        File file = new File(fileName);
        if (file.exists()){
            try
            {

                FileInputStream stream = new FileInputStream(fileName);
                // 将得到的stream转换成String
                int size = stream.available();
                if (size > 0)
                {
                    byte[] buffer = new byte[size];
                    stream.read(buffer);
                    dt = new String(buffer, StandardCharsets.UTF_8);
                }

                stream.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            String[] s = dt.split("\n");
            for (int i=0;i<s.length;i++){
                String line = s[i].trim();
                String[] t = line.split(",");
                if (t.length == 2) {
                    HeartRate heartRate = new HeartRate();
                    heartRate.tick = Long.parseLong(t[0]);
                    heartRate.rate = Short.parseShort(t[1]);
                    heartRates.add(heartRate);
                }
            }
        }

        return heartRates;
    }

    //从文件中读取心电数据2  心电记录
    public List<HeartRate> getRecordData(HeartRecord heartRecord)
    {
        List<HeartRate> heartRates = new ArrayList<>();

        String dt = "";
        String fileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", heartRecord.fileid);
        FileInputStream stream = null;
        File file = new File(fileName);

        if (!file.exists())
        {
            // The alternate name is the row id (title), as delOverdueRecords names the files.
            fileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/" + String.format("heart/%s.txt", heartRecord.title);
            file = new File(fileName);
            if (!file.exists())
            {
                // If neither file exists, the result is an empty list and no read is attempted.
                return heartRates;
            }

        }
        try
        {

            stream = new FileInputStream(fileName);
            // 将得到的stream转换成String
            int size = stream.available();
            if (size > 0)
            {
                byte[] buffer = new byte[size];
                stream.read(buffer);
                dt = new String(buffer, "utf-8");
            }

            stream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Lines are parsed the same way as in the other two readers: only lines with two
        // comma-separated parts are kept, and non-numeric values throw.
        String[] s = dt.split("\n");
        for (int i=0;i<s.length;i++){
            String line = s[i].trim();
            String[] t = line.split(",");
            if (t.length == 2) {
                HeartRate heartRate = new HeartRate();
                heartRate.tick = Long.parseLong(t[0]);
                heartRate.rate = Short.parseShort(t[1]);
                heartRates.add(heartRate);
            }
        }

        return heartRates;
    }
}
