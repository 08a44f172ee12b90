/*
 * Lazy singleton. getInstance is synchronized so two threads cannot build two helpers, and only
 * the application context is kept, so the static field holds no activity alive.
 */
package cn.torraria.jialian.medicalathomeheart.db.helper;

import android.content.Context;

import cn.torraria.jialian.medicalathomeheart.db.MedicalDB;

/**
 * The one database helper of the process. MedicalDB creates the user, heart and schedule tables;
 * this only fixes the file name and version and keeps a single instance on the application context.
 */
public class DBHelper extends MedicalDB {

    private static final String DB_NAME = "medical.db";
    private static final int DB_VERSION = 1;

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }
}
