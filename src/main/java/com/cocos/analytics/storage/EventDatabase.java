/*
 * Stores analytics events and key/value info in a private SQLite file and reads them back for
 * sending. openDatabase must run first: it lazily opens the one shared handle and creates
 * event_table (autoincrement _id, what, blob value) and info_table (what as primary key, value).
 * Every other entry point checks that handle and wraps its statement in a transaction through
 * beginTransaction and endTransaction. Failures are logged and swallowed, and the method returns
 * null, 0 or nothing. insertEvent first trims the table to 1000 rows, while queryRecords,
 * deleteRecord and trimRecords let a caller read a batch by _id and then remove the rows it has
 * handled.
 */
package com.cocos.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventDatabase {
    /**
     * Single handle shared by all methods. openDatabase sets it once and nothing here resets it.
     * The static synchronized methods lock the class, so calls from different threads run one at a
     * time.
     */
    private static SQLiteDatabase database;

    /**
     * Returns the value stored under key in info_table, or null when the database is not usable,
     * the query fails or no row matches.
     */
    static synchronized String queryInfo(String key) {
        if (database == null) {
            Logger.logError("queryRecordsByCount: database wasn't initialized!");
            return null;
        }

        if (!database.isOpen()) {
            Logger.logError("queryRecordsByCount: database wasn't open!");
            return null;
        }

        if (!beginTransaction(database)) {
            return null;
        }

        String value = null;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM info_table  WHERE what=?", new String[]{key});
            // Marking success before endTransaction in the finally block makes the transaction
            // commit. When rawQuery throws, this line is skipped and endTransaction rolls back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            endTransaction(database);
        }

        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.getCount() > 0) {
                // what is the primary key, so at most one row matches. The loop keeps the last
                // value read and leaves null when no row exists.
                while (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Maps row _id to the event JSON text for at most the count oldest events, by ascending _id.
     * Returns null when the database is not usable and an empty map when the table is empty.
     */
    static synchronized HashMap queryRecords(int count) {
        // Created before the checks but returned only on the success path. It also stays empty
        // when every row's blob fails to parse.
        HashMap log_map = new HashMap();
        if (database == null) {
            Logger.logError("queryRecordsByCount: database wasn't initialized!");
            return null;
        }

        if (!database.isOpen()) {
            Logger.logError("queryRecordsByCount: database wasn't open!");
            return null;
        }

        if (!beginTransaction(database)) {
            return null;
        }

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM event_table order by _id asc limit ?", new String[]{String.valueOf(count)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        } finally {
            endTransaction(database);
        }

        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() > 0) {
                JSONArray logs = new JSONArray();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // A blob that is null or not valid JSON gives null, so that row is left out of
                    // the map but stays in the table.
                    JSONObject message = bytesToJson(cursor.getBlob(cursor.getColumnIndex("value")));
                    if (message != null) {
                        Logger.logDebug("query log record, row id is :" + id);
                        // The int id is boxed to an Integer key, and the JSON is stored
                        // re-serialized as a string.
                        log_map.put(id, message.toString());
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return log_map;
    }

    /**
     * Reads the blob as text in the platform default charset and joins its lines without line
     * breaks before parsing. Returns null for null bytes or for a read or parse failure.
     */
    private static JSONObject bytesToJson(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return new JSONObject(builder.toString());
            } catch (IOException | JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * replace inserts or overwrites by the primary key what, so two calls with the same key leave
     * one row holding the later value.
     */
    static synchronized void insertInfo(String key, String value) {
        if (database == null) {
            Logger.logError("insertOneRecordToTable: database wasn't initialized!");
            return;
        }
        if (!database.isOpen()) {
            Logger.logError("insertOneRecordToTable: database wasn't open!");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("what", key);
        values.put("value", value);

        if (!beginTransaction(database)) {
            return;
        }
        try {
            database.replace("info_table", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
    }

    static synchronized void insertEvent(String what, byte[] value) {
        if (database == null) {
            Logger.logError("insertOneRecordToTable: database wasn't initialized!");
            return;
        }
        if (!database.isOpen()) {
            Logger.logError("insertOneRecordToTable: database wasn't open!");
            return;
        }
        // Runs before the insert, so a table above 1000 rows is cut back to 1000 before the new
        // row is added. With exactly 1000 rows nothing is deleted and the insert makes 1001.
        trimOldRecords();
        ContentValues values = new ContentValues();
        values.put("what", what);
        values.put("value", value);

        if (!beginTransaction(database)) {
            return;
        }
        try {
            // _id comes from AUTOINCREMENT, so each new event gets a larger id than the ones
            // before it.
            database.insert("event_table", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
    }

    /**
     * Opens the database once per process and reuses it afterwards. Returns false when the SDK
     * context is missing or when file creation, opening or table creation fails. Later calls
     * return true while a handle is set, without checking isOpen.
     */
    static synchronized boolean openDatabase() {
        if (database == null) {
            Context context = CAAgent.sharedInstance().getContext();
            if (context == null) {
                Logger.logError("Please init sdk first!");
                return false;
            }
            File databaseFile = new File(context.getFilesDir().getAbsolutePath() + "/cocos_analytics.db");
            if (!databaseFile.exists()) {
                try {
                    boolean mkSuccess = databaseFile.createNewFile();
                    if (!mkSuccess) {
                        Logger.logError("create SQLite db file failed!");
                        return false;
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                    return false;
                }
            }
            try {
                database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
                Logger.logDebug("open or create table in database ...");
                // IF NOT EXISTS keeps existing tables and their rows on every open.
                database.execSQL("CREATE TABLE IF NOT EXISTS event_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB);");
                database.execSQL("CREATE TABLE IF NOT EXISTS info_table(what char PRIMARY KEY, value integer);");
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
        }
        return database != null;
    }

    /**
     * Returns false instead of throwing when the transaction cannot start, so callers can return
     * early. Callers here call endTransaction only after this returned true.
     */
    private static boolean beginTransaction(final SQLiteDatabase database) {
        boolean ret = true;
        if (database != null) {
            try {
                database.beginTransaction();
            } catch (Exception e) {
                ret = false;
                Logger.logException(e);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes the event with the given _id, and an id with no row deletes nothing. Because id is
     * an int, the concatenated SQL holds only digits and an optional minus sign.
     */
    static synchronized void deleteRecord(int id) {
        if (database == null) {
            Logger.logError("delRecordsByCount: database wasn't initialized!");
            return;
        }

        if (!database.isOpen()) {
            Logger.logError("delRecordsByCount: database wasn't open!");
            return;
        }

        if (!beginTransaction(database)) {
            return;
        }

        try {
            String whereClause = "delete from event_table where _id = " + id;
            database.execSQL(whereClause);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
    }


    /**
     * Reports whether the shared handle exists and is open, logging the result at debug level on
     * each call.
     */
    static synchronized boolean isDatabaseOpen() {
        boolean isDatabaseOpen = false;
        if (database != null) {
            isDatabaseOpen = database.isOpen();
        }
        Logger.logDebug("isDataBaseOpen : " + isDatabaseOpen);
        return isDatabaseOpen;
    }

    /**
     * Closes the transaction begun by beginTransaction. It commits if setTransactionSuccessful was
     * called and rolls back otherwise. Every caller here ignores the returned flag.
     */
    private static boolean endTransaction(final SQLiteDatabase database) {
        boolean ret = true;
        if (database != null) {
            try {
                database.endTransaction();
            } catch (Exception e) {
                ret = false;
                Logger.logException(e);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the number of event rows, or 0 on any failure, so a failure cannot be told apart
     * from an empty table.
     */
    static synchronized int countRecords() {
        if (database == null) {
            Logger.logError("queryRecordsCount: database wasn't initialized!");
            return 0;
        }
        if (!database.isOpen()) {
            Logger.logError("queryRecordsCount: database wasn't open!");
            return 0;
        }
        if (!beginTransaction(database)) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT count(*) FROM event_table", null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        } finally {
            endTransaction(database);
        }
        if (cursor == null) {
            return 0;
        }
        try {
            // count(*) yields exactly one row, so moving to the first row is enough.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    // Keeps only the oldest keep events.
    static synchronized void trimRecords(int keep) {
        if (database == null) {
            Logger.logError("delRecordsByCount: database wasn't initialized!");
            return;
        }
        if (!database.isOpen()) {
            Logger.logError("delRecordsByCount: database wasn't open!");
            return;
        }
        if (!beginTransaction(database)) {
            return;
        }
        try {
            // Keeps the keep rows with the lowest _id, which are the oldest, and deletes all
            // others.
            String whereClause = "delete from event_table where _id not in (select _id from event_table order by _id asc limit 0,"
                    + keep + ")";
            // Example: with 1200 rows and keep 1000, the subquery selects the 1000 lowest ids and
            // the 200 highest are removed. keep 0 empties the table, and a negative keep means no
            // limit in SQLite, so nothing is deleted.
            database.execSQL(whereClause);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
    }

    /**
     * Deletes rows one at a time until 1000 remain. Example: 1005 rows give removeNum 5, so the
     * first five rows the cursor yields are deleted through deleteOneRecord. The query has no
     * ORDER BY, so the row order is whatever SQLite returns.
     */
    private static synchronized void trimOldRecords() {
        if (database == null) {
            Logger.logError("queryMaxDel: database wasn't initialized!");
            return;
        }
        if (!database.isOpen()) {
            Logger.logError("queryMaxDel: database wasn't open!");
            return;
        }
        Cursor cursor = null;
        if (!beginTransaction(database)) {
            return;
        }
        try {
            cursor = database.query("event_table", null, null, null, null, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.getCount() > 1000) {
                int removeNum = cursor.getCount() - 1000;
                int removed = 0;
                while (cursor.moveToNext()) {
                    int delIndex = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Each deletion opens its own transaction after the query's transaction has
                    // ended. Java locks are reentrant, so calling this synchronized method while
                    // already holding the class lock does not block.
                    deleteOneRecord(delIndex);
                    if (++removed >= removeNum) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static synchronized void deleteOneRecord(int id) {
        if (database == null) {
            Logger.logError("delOneRecord: database wasn't initialized!");
            return;
        }
        if (!database.isOpen()) {
            Logger.logError("delOneRecord: database wasn't open!");
            return;
        }
        if (!beginTransaction(database)) {
            return;
        }
        String whereClause = "delete from event_table where _id  = " + id;
        try {
            database.execSQL(whereClause);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            endTransaction(database);
        }
    }

}
