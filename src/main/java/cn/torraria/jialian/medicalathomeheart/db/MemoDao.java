/*
 * Stores memo items from the server in SQLite and reads them back. The SQL text comes from string
 * resources, and values are bound positionally. Each method gets a database from DBHelper and runs
 * one statement on it. insertList loops over insert, so each item is written in its own
 * open-run-close cycle. Every method except insertList is synchronized on the instance, which
 * serializes these cycles for one MemoDao.
 */
package cn.torraria.jialian.medicalathomeheart.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.db.dao.IMemoDao;
import cn.torraria.jialian.medicalathomeheart.db.helper.DBHelper;
import cn.torraria.jialian.medicalathomeheart.http.response.GetMemoResponse;

import java.util.ArrayList;
import java.util.List;

/**
 *Description: Memo对应的dao层实现类
 */
public class MemoDao implements IMemoDao {
    private static final String TAG = "MemoDao";
    /**
     * Kept so that the SQL strings can be looked up in resources.
     */
    private Context context;
    private DBHelper dbHelper;
    public MemoDao(Context context){
        this.context = context;
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Binds 15 values in the order the sql_insert placeholders expect, so reordering either side
     * shifts values into the wrong columns. A null item is ignored.
     */
    @Override
    public synchronized void insert(GetMemoResponse.ItemsBean info) {
        if(info == null){
            return;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.execSQL(context.getString(R.string.sql_insert),
                new Object[]{info.getUuid(),info.getLooptype(),info.getSid(),info.getType(),
                        info.getBegindate(),info.getEnddate(),info.getDaytick(),
                        info.getCreatetime(),info.getRemark(),info.getStatus(),
                        info.getUser_account(),info.getUser_name(),info.getUsersid(),
                        info.getVoice(),info.getUpdatetime()});
        sqLiteDatabase.close();
    }

    /**
     * A null list is ignored. Items are inserted one at a time with no transaction around them, so
     * a failure partway leaves the earlier items stored.
     */
    @Override
    public void insertList(List<GetMemoResponse.ItemsBean> list) {
        if(list  == null){
            return;
        }

        for (GetMemoResponse.ItemsBean info :
                list) {
            insert(info);
        }
    }

    /**
     * Removes the rows matching the uuid; a null uuid is ignored.
     */
    @Override
    public synchronized void delete(String uuid) {
        if(uuid == null){
            return;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.execSQL(context.getString(R.string.sql_delete),new Object[]{uuid});
        sqLiteDatabase.close();
    }

    /**
     * Changes only type, looptype, the dates, daytick and remark. The uuid is bound last, so the
     * statement's final placeholder receives it.
     */
    @Override
    public synchronized void update(GetMemoResponse.ItemsBean itemsBean) {
        if(itemsBean == null){
            return;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        sqLiteDatabase.execSQL(context.getString(R.string.sql_update),
                new Object[]{itemsBean.getType(),itemsBean.getLooptype(),
                        itemsBean.getBegindate(),
                        itemsBean.getEnddate(),itemsBean.getDaytick(),
                        itemsBean.getRemark(),
                        itemsBean.getUuid()});
        sqLiteDatabase.close();
    }

    /**
     * Maps only the first row and returns null when uuid is null or no row matches; user_account,
     * user_name, usersid and updatetime are not read back.
     */
    @Override
    public synchronized  GetMemoResponse.ItemsBean select(String uuid) {
        if(uuid == null){
            return null;
        }
        GetMemoResponse.ItemsBean info = null;
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.sql_select),new String[]{uuid});
        if (cursor.moveToNext()){
            info = new GetMemoResponse.ItemsBean();
            info.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            info.setSid(cursor.getInt(cursor.getColumnIndex("sid")));
            info.setLooptype(cursor.getInt(cursor.getColumnIndex("loopType")));

            info.setBegindate(cursor.getLong(cursor.getColumnIndex("beginDate")));
            info.setEnddate(cursor.getLong(cursor.getColumnIndex("endDate")));
            info.setDaytick(cursor.getLong(cursor.getColumnIndex("dayTick")));
            info.setCreatetime(cursor.getLong(cursor.getColumnIndex("createTime")));
            info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            info.setType(cursor.getInt(cursor.getColumnIndex("type")));
            info.setVoice(cursor.getString(cursor.getColumnIndex("voice")));
            Log.i(TAG, "select: info->"+info.toString());
        }
        //关闭资源，释放内存，游标、数据库
        cursor.close();
        sqLiteDatabase.close();

        return info;
    }

    /**
     * Synchronized like select, so no other call closes the database under its cursor. It returns
     * an empty list when the account has no rows.
     */
    @Override
    public synchronized List<GetMemoResponse.ItemsBean> selectAll(String userSid) {
        List<GetMemoResponse.ItemsBean> list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.sql_select_all),new String[]{userSid});
        // Rows become items in cursor order, and each row maps the same columns as select.
        while (cursor.moveToNext()){
            GetMemoResponse.ItemsBean info = new GetMemoResponse.ItemsBean();
            info.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            info.setSid(cursor.getInt(cursor.getColumnIndex("sid")));
            info.setLooptype(cursor.getInt(cursor.getColumnIndex("loopType")));

            info.setBegindate(cursor.getLong(cursor.getColumnIndex("beginDate")));
            info.setEnddate(cursor.getLong(cursor.getColumnIndex("endDate")));
            info.setDaytick(cursor.getLong(cursor.getColumnIndex("dayTick")));
            info.setCreatetime(cursor.getLong(cursor.getColumnIndex("createTime")));
            info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            info.setType(cursor.getInt(cursor.getColumnIndex("type")));
            info.setVoice(cursor.getString(cursor.getColumnIndex("voice")));
            list.add(info);
            Log.i(TAG, "select: info->"+info.toString());
        }
        //关闭资源，释放内存，游标、数据库
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }

    /**
     * 查询本地memo至上次更新的时间日期
     * @param userSid
     * @return
     */
    @Override
    public synchronized long getLastRecordDate(String userSid) {
        long date = 0;
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.sql_select_last_update_date),
                new String[]{userSid});
        // Only the first row is read, so the ordering of the resource query decides which
        // updateTime counts; when there are no rows the result stays 0.
        if(cursor.moveToFirst()){
            date = cursor.getLong(cursor.getColumnIndex("updateTime"));
        }
        cursor.close();
        return date;
    }
}
