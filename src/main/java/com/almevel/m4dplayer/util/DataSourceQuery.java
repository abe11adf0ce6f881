package com.almevel.m4dplayer.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Queries a data source, an SQLite database file (a path, or a name in the database folder).
 */
class DataSourceQuery {
    /**
     * Waits up to waitingTime ms for the data source to exist, then runs sqlCondition on it.
     * @return the number of rows found, or -1 if the data source is missing or the query fails
     */
    static int getData(String dataSource, long waitingTime, String sqlCondition) {
        File file = new File(dataSource);
        if (!file.isAbsolute()) {
            file = new File(Util.getM4DDatabaseFolder(), dataSource);
        }
        long end = System.currentTimeMillis() + waitingTime;
        while (!file.exists() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!file.exists()) {
            LogUtil.error("DataSourceQuery", "getData", "Data source not found: " + file);
            return -1;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sqlCondition, null)) {
            return cursor.getCount();
        } catch (Exception e) {
            LogUtil.error("DataSourceQuery", "getData", "Query failed: " + e.getMessage());
            return -1;
        }
    }
}
