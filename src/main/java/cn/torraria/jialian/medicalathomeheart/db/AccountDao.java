/*
 * Reads and writes account rows through the helper returned by DBHelper.getInstance. Every SQL
 * statement comes from a string resource. Each method opens a database, runs one statement or
 * query, and closes that database before returning. insert and update pass the current time in
 * milliseconds as a statement argument, and getLastLoginAccount runs a separate resource query to
 * pick one account. Read methods map the account, userName and password columns into AccountInfo.
 */
package cn.torraria.jialian.medicalathomeheart.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;
import cn.torraria.jialian.medicalathomeheart.db.dao.IAccountDao;
import cn.torraria.jialian.medicalathomeheart.db.helper.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountDao implements IAccountDao {

    /**
     * The context is kept so that each call can resolve its SQL text from string resources.
     */
    private final Context context;
    private final DBHelper dbHelper;
    private static final String TAG = "AccountDao";


    public AccountDao(Context context) {
        this.context = context;
        dbHelper = DBHelper.getInstance(context);
    }

    @Override
    public void insert(AccountInfo item) {

        // A null item is a no-op, and nothing is written.
        if (item == null) {
            return;
        }

        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // The argument order must match the placeholders in sql_account_info_insert: account,
        // password, user name, then the current time in milliseconds.
        writableDatabase.execSQL(context.getString(R.string.sql_account_info_insert), new Object[]{item.account, item.passwd, item.userName, System.currentTimeMillis()});
        writableDatabase.close();
    }

    @Override
    public void delete(String account) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.execSQL(context.getString(R.string.sql_account_info_delete), new Object[]{account});
        writableDatabase.close();
    }

    @Override
    public void update(AccountInfo newInfo) {

        // A null argument is a no-op, and no row is changed.
        if (newInfo == null) {
            return;
        }

        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // The account goes last, after password, user name and timestamp, so it fills the
        // statement's final placeholder.
        writableDatabase.execSQL(context.getString(R.string.sql_account_info_update), new Object[]{newInfo.passwd, newInfo.userName, System.currentTimeMillis(), newInfo.account});
        writableDatabase.close();
    }

    @Override
    public AccountInfo select(String account) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.sql_account_info_select), new String[]{account});
        AccountInfo accountInfo = null;
        if (cursor.moveToFirst()) {
            accountInfo = new AccountInfo();
            accountInfo.account = cursor.getString(cursor.getColumnIndex("account"));
            accountInfo.userName = cursor.getString(cursor.getColumnIndex("userName"));
            // The database column is "password", while the bean field is passwd.
            accountInfo.passwd = cursor.getString(cursor.getColumnIndex("password"));
        }
        cursor.close();
        sqLiteDatabase.close();
        return accountInfo;
    }

    @Override
    public List<AccountInfo> selectAllAccounts() {

        List<AccountInfo> resultList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.sql_account_info_select_all), null);
        AccountInfo item;

        while (cursor.moveToNext()) {
            item = new AccountInfo();
            item.account = cursor.getString(cursor.getColumnIndex("account"));
            item.userName = cursor.getString(cursor.getColumnIndex("userName"));
            item.passwd = cursor.getString(cursor.getColumnIndex("password"));
            resultList.add(item);
        }

        cursor.close();
        sqLiteDatabase.close();

        return resultList;
    }

    @Override
    public void insertList(List<AccountInfo> accountInfos) {

    }

    @Override
    public AccountInfo getLastLoginAccount() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String sqlStr = context.getString(R.string.sql_select_account_info_last_update_date);
        Cursor cursor = sqLiteDatabase.rawQuery(sqlStr, null);
        AccountInfo accountInfo = null;
        if (cursor.moveToNext()) {
            accountInfo = new AccountInfo();
            accountInfo.account = cursor.getString(cursor.getColumnIndex("account"));
            accountInfo.userName = cursor.getString(cursor.getColumnIndex("userName"));
            accountInfo.passwd = cursor.getString(cursor.getColumnIndex("password"));
        }
        cursor.close();
        sqLiteDatabase.close();
        return accountInfo;
    }
}
