/*
 * Keeps the app's data in a local SQLite database through SQLiteOpenHelper, in four tables:
 * tblParams of name and key pairs, tblRazdel, tblFavorites, and tblTempList of fetched items
 * grouped by parentUrl. Each data method apart from query opens the database itself with
 * getReadableDatabase or getWritableDatabase, runs its statements, and closes it before returning,
 * so callers never hold a connection. List reads first count the matching rows, size a String[][]
 * from that count, then fill it from a second query with the same WHERE clause. Single-row reads
 * return a one-row array whose cells stay null when nothing matches. Tracker filters build their
 * LIKE pattern with trackerLike, and changeRazdel and changeFavorites toggle a row by looking it
 * up first.
 */
package com.pelvitro.rutrackerrss;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * onCreate and onUpgrade are not called here but by SQLiteOpenHelper, on the first
 * getReadableDatabase or getWritableDatabase call made by any method below.
 */
public class MyDB extends SQLiteOpenHelper {
    public final static boolean Debug = false;
    public final static String DB_NAME = "rutrackerrss.db";                    // Название Базы данных
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open for any install
     * whose stored version is lower.
     */
    public final static int DB_VERS = 46;
    public static final String DATABASE_PARAMS_name = "tblParams";
    public static final String DATABASE_RAZDEL_name = "tblRazdel";
    public static final String DATABASE_FAVORITES_name = "tblFavorites";
    public static final String DATABASE_TEMPLIST_name = "tblTempList";

    /**
     * Passed to DebugLog with each caught SQLiteException and used to show the favorite toasts; it
     * is kept for the life of the helper.
     */
    public Context _context;
    /**
     * Shared by every insert method: it holds the row id from the last insert made through this
     * instance and is what those methods return. It starts at 0 and is not reset between calls.
     */
    long id;
    private static final String TAG = "!!!!!!!!!!!!!";                      // Debug

    /**
     * Passing a null CursorFactory gives the default cursor type, and the database file is not
     * opened here, only on first access.
     */
    public MyDB(Context context) {
        super(context, DB_NAME, null, DB_VERS);
        _context = context;
    }
    /**
     * Runs raw SQL with no bound arguments on a database the caller already has open, so the
     * caller must close both the returned cursor and that database.
     */
    public Cursor query(SQLiteDatabase db, String query) {
        return db.rawQuery(query, null);
    }
    // ----------------------------------- Создание таблицы -----------------------------------
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // tblParams stores one key string per name; the four inserts below seed each tracker
            // name with a starting timestamp.
            String CREATE_PARAMS_TABLE = "CREATE TABLE " + DATABASE_PARAMS_name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQ, key TEXT);";
            db.execSQL(CREATE_PARAMS_TABLE);
            Date defDate = Calendar.getInstance().getTime();
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat formateddefDate_format = new SimpleDateFormat("yyyy-MM-01 00:00:00");
            String formatteddefDate = formateddefDate_format.format(defDate);
            // Значения по умолчания для ключ_последнего_просмотра_категорий
            db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('rutracker.org', '" + formatteddefDate + "');");
            db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('tfile.me', '" + formatteddefDate + "');");
            db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('nnmclub.to', '" + formatteddefDate + "');");
            db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('mediastore.in.ua', '" + formatteddefDate + "');");
            // insertRazdel fills only category, razdel, name and url, so category_name and
            // razdel_name stay NULL for the rows it adds.
            String CREATE_RAZDEL_TABLE = "CREATE TABLE " + DATABASE_RAZDEL_name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, category INT, category_name TEXT, razdel INT, razdel_name TEXT, url TEXT UNIQ, name TEXT);";
            db.execSQL(CREATE_RAZDEL_TABLE);
            // upd holds the text true or false; it is written by insertFavorites,
            // updateFavorite_upd and clearAllFavorite, and it drives the sort in
            // selectFavoriteAll.
            String CREATE_FAVORITES_TABLE = "CREATE TABLE " + DATABASE_FAVORITES_name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQ, name TEXT, bodyHTML TEXT, screenshot TEXT, tempTorrentFile TEXT, upd TEXT);";
            db.execSQL(CREATE_FAVORITES_TABLE);
            // tsize is also added by onUpgrade, for databases whose tblTempList lacks that column.
            String CREATE_TEMPLIST_TABLE = "CREATE TABLE " + DATABASE_TEMPLIST_name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUrl TEXT, url TEXT UNIQ, name TEXT, bodyHTML TEXT, screenshot TEXT, tempTorrentFile TEXT, tsize TEXT);";
            db.execSQL(CREATE_TEMPLIST_TABLE);

        } catch (SQLiteException e) {
            // The exception is logged through DebugLog and not rethrown, so opening the database
            // carries on with whatever tables were already made.
            new DebugLog(_context, "MyDB", "onCreate", Log.getStackTraceString(e));
        }
    }

    // ----------------------------------- Обновление таблиц -----------------------------------
    @SuppressLint({"SimpleDateFormat","Range"})
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Date defDate = Calendar.getInstance().getTime();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formateddefDate_format = new SimpleDateFormat("yyyy-MM-01 00:00:00");
        // These inserts run on every upgrade whatever oldVersion is, and they sit outside any try
        // block, so an SQLiteException here reaches the code that opened the database.
        String formatteddefDate = formateddefDate_format.format(defDate);
        // Значения по умолчания для ключ_последнего_просмотра_категорий
        db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('rutracker.org', '" + formatteddefDate + "');");
        db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('tfile.me', '" + formatteddefDate + "');");
        db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('nnmclub.to', '" + formatteddefDate + "');");
        db.execSQL("INSERT INTO " + DATABASE_PARAMS_name + " (name, key) Values ('mediastore.in.ua', '" + formatteddefDate + "');");

        try {
            // ALTER TABLE throws when tsize is already present, as in databases built by onCreate.
            // The empty catch lets the upgrade finish in that case.
            db.execSQL("ALTER TABLE " + DATABASE_TEMPLIST_name + " ADD COLUMN tsize TEXT");
        } catch (SQLiteException e) { };
    }
    /**
     * The LIKE pattern that finds a tracker's rows by url. tfile is chosen as "tfile.me", while
     * every address stored for it is on tfile.co.
     */
    private static String trackerLike(String seltracker) {
        // For example, rutracker.org becomes %rutracker.org%, which matches any url containing
        // that text anywhere. A null seltracker throws NullPointerException here.
        return "%" + seltracker.replace("tfile.me", "tfile.co") + "%";
    }
    // ----------------------------------- DATABASE_PARAMS_name  -----------------------------------
    public String selectParam(String name) {
        // Returns the empty string when no row has this name. Because of LIMIT 1, the loop reads
        // at most one row.
        SQLiteDatabase db = getReadableDatabase();
        String key = "";
        String sqlQuery = "SELECT key FROM " + DATABASE_PARAMS_name + " WHERE (name = ?) LIMIT 1;";
        // String.valueOf turns a null name into the text null, which then matches only a row
        // literally named that.
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(name)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            key = cursor.getString(cursor.getColumnIndex("key"));
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
        return key;
    }
    public void updateParam(String name, String key) {
        // selectParam opens and closes its own connection before the writable one below is opened.
        String prm = selectParam(name);
        SQLiteDatabase db = getWritableDatabase();
        try {
            // A stored empty key looks the same as a missing row here, so it leads to an insert of
            // another row for the name rather than an update.
            if (prm == null || prm.equals("")) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("key",  key);
                id = db.insert(DATABASE_PARAMS_name, null, cv);
            } else {
                // The UPDATE changes every row carrying this name, not just the one selectParam
                // read.
                db.execSQL("UPDATE " + DATABASE_PARAMS_name + " SET key=? WHERE (name=?);", new Object[]{String.valueOf(key), String.valueOf(name)});
            }
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "updateParam", Log.getStackTraceString(e));
        }
        db.close();
    }
    public void updateAllParam(String key) {
        // Sets the same key on every row of tblParams, whatever its name.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("UPDATE " + DATABASE_PARAMS_name + " SET key=?;", new Object[]{String.valueOf(key)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "updateAllParam", Log.getStackTraceString(e));
        }
        db.close();
    }
    // ----------------------------------- DATABASE_RAZDEL_name  -----------------------------------
    public void changeRazdel(Integer category, Integer razdel, String name, String url) {
        String razdel_name = "";
        // selectRazdel_url always returns a one-row array, so the loop runs once and cell 2, the
        // stored name, decides the branch. A found row with a non-empty name is deleted; a missing
        // row, or one with an empty or NULL name, leads to a new insert.
        String[][] razdelselect = selectRazdel_url(url);
        if (razdelselect.length > 0) {
            for (int i = 0; i < razdelselect.length; i++) {
                String[] marker = razdelselect[i];
                razdel_name = marker[2];
            }
        }
        if (razdel_name == null || razdel_name.equals("")) {
            insertRazdel(category, razdel, name, url);
        } else {
            deleteRazdel_url(url);
        }
    }
    public long insertRazdel(Integer category, Integer razdel, String name, String url) {
        // insert reports failure by returning -1 instead of throwing for most errors. That -1 is
        // then stored in id and returned.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("category", category);
        cv.put("razdel", razdel);
        cv.put("name", name);
        cv.put("url", url);
        try {
            id = db.insert(DATABASE_RAZDEL_name, null, cv);
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "insertRazdel", Log.getStackTraceString(e));
        }
        db.close();
        return id;
    }
    public void deleteRazdel_url(String url) {
        // Removes every tblRazdel row whose url equals this one exactly, not by pattern.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(DATABASE_RAZDEL_name, "url = ?", new String[]{url});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "deleteRazdel_url", Log.getStackTraceString(e));
        }
        db.close();
    }
    public int getRazdelCount(String seltracker) {
        // ORDER BY does not change the count. The count must match selectRazdelAll's query, which
        // uses the same WHERE clause, because that method sizes its array from it.
        String countQuery = "SELECT * FROM " + DATABASE_RAZDEL_name + " WHERE url LIKE ? ORDER BY category, razdel";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{trackerLike(seltracker)});
        int cnt = cursor.getCount();
        db.close();
        cursor.close();
        return cnt;
    }
    public String[][] selectRazdelAll(String seltracker) {
        // Cells per row: 0 _id, 1 category, 2 category_name, 3 razdel, 4 razdel_name, 5 name, 6
        // url. All are read with getString, so numbers come back as decimal text and NULL columns
        // as null.
        int cols = 7;
        int rows = getRazdelCount(seltracker);
        String[][] markers = new String[rows][cols];
        String sqlQuery = "SELECT _id, category, category_name, razdel, razdel_name, name, url FROM " + DATABASE_RAZDEL_name + " WHERE url LIKE ? ORDER BY category, razdel;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{trackerLike(seltracker)});
        // The if below repeats this move. An empty cursor skips the fill and the method returns a
        // zero-row array.
        cursor.moveToFirst();
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                markers[i][0] = cursor.getString(cursor.getColumnIndex("_id"));
                markers[i][1] = cursor.getString(cursor.getColumnIndex("category"));
                markers[i][2] = cursor.getString(cursor.getColumnIndex("category_name"));
                markers[i][3] = cursor.getString(cursor.getColumnIndex("razdel"));
                markers[i][4] = cursor.getString(cursor.getColumnIndex("razdel_name"));
                markers[i][5] = cursor.getString(cursor.getColumnIndex("name"));
                markers[i][6] = cursor.getString(cursor.getColumnIndex("url"));
                i++;
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return markers;
    }
    public String[][] selectRazdel_url(String url) {
        // Only four of the five selected columns are copied: cell 1 is category, cell 2 is name,
        // cell 3 is url, and razdel is not read. With no match, every cell stays null.
        String sqlQuery = "SELECT _id, category, razdel, name, url FROM " + DATABASE_RAZDEL_name + " WHERE (url = ?) LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(url)});
        String[][] marker = new String[1][4];
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
            marker[0][1] = cursor.getString(cursor.getColumnIndex("category"));
            marker[0][2] = cursor.getString(cursor.getColumnIndex("name"));
            marker[0][3] = cursor.getString(cursor.getColumnIndex("url"));
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
        return marker;
    }
    // ----------------------------------- DATABASE_TEMPLIST_name -----------------------------------
    public void clearTempList(String parentUrl) {
        // Deletes every temp row listed under this parentUrl, whatever its url.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(DATABASE_TEMPLIST_name, "parentUrl = ?", new String[]{parentUrl});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "clearTempList", Log.getStackTraceString(e));
        }
        db.close();
    }
    public void clearAllTempList(String seltracker) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Deletes temp rows whose url contains the tracker text, across every parentUrl.
            db.execSQL("DELETE FROM " + DATABASE_TEMPLIST_name + " WHERE url LIKE ?", new Object[]{trackerLike(seltracker)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "clearAllTempList", Log.getStackTraceString(e));
        }
        db.close();
    }
    public long insertTempList(String parentUrl, String url, String name, String bodyHTML, String screenshot, String tempTorrentFile, String tsize) {
        String templist_name = "";
        // selectTempList_url puts the stored url in cell 2, so a non-empty value there means a row
        // with this url already exists and nothing is inserted.
        String[][] templistselect = selectTempList_url(url);
        if (templistselect.length > 0) {
            for (int i = 0; i < templistselect.length; i++) {
                String[] marker = templistselect[i];
                templist_name = marker[2];
            }
        }
        // The writable connection is opened even when no insert follows. When the insert is
        // skipped, the returned id is whatever the previous insert through this instance left, or
        // 0 if there was none.
        SQLiteDatabase db = getWritableDatabase();
        if (templist_name == null || templist_name.equals("")) {
            ContentValues values = new ContentValues();
            values.put("parentUrl", parentUrl);
            values.put("url", url);
            values.put("name", name);
            values.put("bodyHTML", bodyHTML);
            values.put("screenshot", screenshot);
            values.put("tempTorrentFile", tempTorrentFile);
            values.put("tsize", tsize);
            try {
                id = db.insert(DATABASE_TEMPLIST_name, null, values);
            } catch (SQLiteException e) {
                new DebugLog(_context, "MyDB", "insertTempList", Log.getStackTraceString(e));
            }
        }
        db.close();
        return id;
    }
    public String[][] selectTempList_url(String url) {
        // Cell order: 0 _id, 1 parentUrl, 2 url, 3 name, 4 bodyHTML, 5 screenshot, 6
        // tempTorrentFile, 7 tsize. All cells stay null when the url matches no row.
        String sqlQuery = "SELECT _id, parentUrl, url, name, bodyHTML, screenshot, tempTorrentFile, tsize FROM " + DATABASE_TEMPLIST_name + " WHERE (url = ?) LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(url)});
        String[][] marker = new String[1][8];
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
            marker[0][1] = cursor.getString(cursor.getColumnIndex("parentUrl"));
            marker[0][2] = cursor.getString(cursor.getColumnIndex("url"));
            marker[0][3] = cursor.getString(cursor.getColumnIndex("name"));
            marker[0][4] = cursor.getString(cursor.getColumnIndex("bodyHTML"));
            marker[0][5] = cursor.getString(cursor.getColumnIndex("screenshot"));
            marker[0][6] = cursor.getString(cursor.getColumnIndex("tempTorrentFile"));
            marker[0][7] = cursor.getString(cursor.getColumnIndex("tsize"));
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
        return marker;
    }
    public int getTempListCountParentUrl(String parentUrl) {
        // GROUP BY name yields one row per distinct name, so this counts names, not rows: three
        // rows named A, A and B give 2. Rows with a NULL or empty name are left out, since
        // name!='' is not true for either.
        String countQuery = "SELECT * FROM " + DATABASE_TEMPLIST_name + " WHERE (name!='' AND parentUrl = ?) GROUP BY name;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(parentUrl)});
        int cnt = cursor.getCount();
        db.close();
        cursor.close();
        return cnt;
    }
    public String[][] selectTempListParentUrl(String parentUrl) {
        int cols = 8;
        // The count comes from the same WHERE and GROUP BY as the query below, so the array has
        // exactly one slot per grouped row.
        int rows = getTempListCountParentUrl(parentUrl);

        String[][] markers = new String[rows][cols];
        // For a name that occurs more than once, SQLite takes the other columns from one of that
        // group's rows without saying which. Cells follow the order used by selectTempList_url.
        String sqlQuery = "SELECT _id, parentUrl, url, name, bodyHTML, screenshot, tempTorrentFile, tsize FROM " + DATABASE_TEMPLIST_name + " WHERE (name!='' AND parentUrl = ?) GROUP BY name;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(parentUrl)});
        cursor.moveToFirst();
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                markers[i][0] = cursor.getString(cursor.getColumnIndex("_id"));
                markers[i][1] = cursor.getString(cursor.getColumnIndex("parentUrl"));
                markers[i][2] = cursor.getString(cursor.getColumnIndex("url"));
                markers[i][3] = cursor.getString(cursor.getColumnIndex("name"));
                markers[i][4] = cursor.getString(cursor.getColumnIndex("bodyHTML"));
                markers[i][5] = cursor.getString(cursor.getColumnIndex("screenshot"));
                markers[i][6] = cursor.getString(cursor.getColumnIndex("tempTorrentFile"));
                markers[i][7] = cursor.getString(cursor.getColumnIndex("tsize"));
                i++;
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return markers;
    }
    public int getTempListAllCount(String seltracker) {
        // Same grouping and name filter as getTempListCountParentUrl, but across every parentUrl
        // and filtered by the tracker pattern on url. It sizes selectTempListAll's array.
        String countQuery = "SELECT * FROM " + DATABASE_TEMPLIST_name + " WHERE name!='' AND url LIKE ? GROUP BY name;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{trackerLike(seltracker)});
        int cnt = cursor.getCount();
        db.close();
        cursor.close();
        return cnt;
    }
    public String[][] selectTempListAll(String seltracker) {
        int cols = 8;
        // Rows come back one per distinct non-empty name, in the same cell order as
        // selectTempList_url.
        int rows = getTempListAllCount(seltracker);
        String[][] markers = new String[rows][cols];
        String sqlQuery = "SELECT _id, parentUrl, url, name, bodyHTML, screenshot, tempTorrentFile, tsize FROM " + DATABASE_TEMPLIST_name + " WHERE name!='' AND url LIKE ? GROUP BY name;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{trackerLike(seltracker)});
        cursor.moveToFirst();
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                markers[i][0] = cursor.getString(cursor.getColumnIndex("_id"));
                markers[i][1] = cursor.getString(cursor.getColumnIndex("parentUrl"));
                markers[i][2] = cursor.getString(cursor.getColumnIndex("url"));
                markers[i][3] = cursor.getString(cursor.getColumnIndex("name"));
                markers[i][4] = cursor.getString(cursor.getColumnIndex("bodyHTML"));
                markers[i][5] = cursor.getString(cursor.getColumnIndex("screenshot"));
                markers[i][6] = cursor.getString(cursor.getColumnIndex("tempTorrentFile"));
                markers[i][7] = cursor.getString(cursor.getColumnIndex("tsize"));
                i++;
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return markers;
    }
    public void updateTempList(String url, String bodyHTML, String screenshot, String tempTorrentFile, String tsize) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Each value goes through String.valueOf, so a null argument is stored as the text
            // null rather than SQL NULL. Every row with this url is changed, and parentUrl and
            // name are left as they were.
            db.execSQL("UPDATE " + DATABASE_TEMPLIST_name + " SET bodyHTML=?, screenshot=?, tempTorrentFile=?, tsize=? WHERE (url=?);",
                    new Object[]{String.valueOf(bodyHTML), String.valueOf(screenshot), String.valueOf(tempTorrentFile), String.valueOf(tsize), String.valueOf(url)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "updateTempList", Log.getStackTraceString(e));
        }
        db.close();
    }
    // ----------------------------------- DATABASE_FAVORITES_name -----------------------------------
    public String changeFavorites(String url, String name, String bodyHTML, String screenshot, String tempTorrentFile) {
        String favorites_name = "";
        // Cell 2 of selectFavorites_url is the stored name. A missing row, or one whose name is
        // empty or NULL, leads to insertFavorites and the result ins. Otherwise every row with
        // this url is removed and the result is del.
        String[][] favoritesselect = selectFavorites_url(url);
        if (favoritesselect.length > 0) {
            for (int i = 0; i < favoritesselect.length; i++) {
                String[] marker = favoritesselect[i];
                favorites_name = marker[2];
            }
        }
        String out;
        if (favorites_name == null || favorites_name.equals("")) {
            insertFavorites(url, name, bodyHTML, screenshot, tempTorrentFile);
            out = "ins";
        } else {
            deleteFavorites_url(url);
            out = "del";
        }
        return out;
    }
    public long insertFavorites(String url, String name, String bodyHTML, String screenshot, String tempTorrentFile) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("name", name);
        cv.put("bodyHTML", bodyHTML);
        cv.put("screenshot", screenshot);
        cv.put("tempTorrentFile", tempTorrentFile);
        // New favorites start with upd set to false, so they sort after rows already marked true
        // in selectFavoriteAll.
        cv.put("upd", "false");
        try {
            id = db.insert(DATABASE_FAVORITES_name, null, cv);
            // Toast.makeText throws on a thread without a Looper, outside this catch, so the
            // method must run on one such as the main thread. The toast appears even when insert
            // reports failure with -1.
            Toast.makeText(_context, R.string.toast_action_addfavorite, Toast.LENGTH_SHORT).show();
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "insertFavorites", Log.getStackTraceString(e));
        }
        db.close();
        return id;
    }
    public void deleteFavorites_url(String url) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(DATABASE_FAVORITES_name, "url = ?", new String[]{url});
            // The toast is shown whether or not any row matched the url.
            Toast.makeText(_context, R.string.toast_action_delfavorite, Toast.LENGTH_SHORT).show();
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "deleteFavorites_url", Log.getStackTraceString(e));
        }
        db.close();
    }
    public String[][] selectFavorites_url(String url) {
        // Cell order: 0 _id, 1 url, 2 name, 3 bodyHTML, 4 screenshot, 5 tempTorrentFile, 6 upd.
        // All cells stay null when nothing matches.
        String sqlQuery = "SELECT _id, url, name, bodyHTML, screenshot, tempTorrentFile, upd FROM " + DATABASE_FAVORITES_name + " WHERE (url = ?) LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(url)});
        String[][] marker = new String[1][7];
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
            marker[0][1] = cursor.getString(cursor.getColumnIndex("url"));
            marker[0][2] = cursor.getString(cursor.getColumnIndex("name"));
            marker[0][3] = cursor.getString(cursor.getColumnIndex("bodyHTML"));
            marker[0][4] = cursor.getString(cursor.getColumnIndex("screenshot"));
            marker[0][5] = cursor.getString(cursor.getColumnIndex("tempTorrentFile"));
            marker[0][6] = cursor.getString(cursor.getColumnIndex("upd"));
            cursor.moveToNext();
        }
        db.close();
        cursor.close();
        return marker;
    }
    public void updateFavoriteList(String url, String bodyHTML, String screenshot, String tempTorrentFile) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // name and upd are left unchanged. As in updateTempList, a null argument becomes the
            // text null.
            db.execSQL("UPDATE " + DATABASE_FAVORITES_name + " SET bodyHTML=?, screenshot=?, tempTorrentFile=? WHERE (url=?);",
                    new Object[]{String.valueOf(bodyHTML), String.valueOf(screenshot), String.valueOf(tempTorrentFile), String.valueOf(url)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "updateFavoriteList", Log.getStackTraceString(e));
        }
        db.close();
    }
    public void updateFavorite_upd(String url) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The double-quoted "true" names no column, so SQLite reads it as the string true, the
            // same text that ORDER BY upd compares.
            db.execSQL("UPDATE " + DATABASE_FAVORITES_name + " SET upd=\"true\" WHERE (url=?);", new Object[]{String.valueOf(url)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "updateFavorite_upd", Log.getStackTraceString(e));
        }
        db.close();
    }
    public void clearAllFavorite(String seltracker) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Resets upd to false for every favorite whose url contains the tracker text, and
            // leaves the rows in place.
            db.execSQL("UPDATE " + DATABASE_FAVORITES_name + " SET upd=\"false\" WHERE url LIKE ?;", new Object[]{trackerLike(seltracker)});
        } catch (SQLiteException e) {
            new DebugLog(_context, "MyDB", "clearAllFavorite", Log.getStackTraceString(e));
        }
        db.close();
    }
    public int getFavoriteCount(String seltracker) {
        // Counts favorites for the tracker. ORDER BY does not affect the count, which
        // selectFavoriteAll uses as its array size.
        String countQuery = "SELECT * FROM " + DATABASE_FAVORITES_name + " WHERE url LIKE ? ORDER BY upd DESC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{trackerLike(seltracker)});
        int cnt = cursor.getCount();
        db.close();
        cursor.close();
        return cnt;
    }
    public String[][] selectFavoriteAll(String seltracker) {
        int cols = 7;
        int rows = getFavoriteCount(seltracker);
        String[][] markers = new String[rows][cols];
        // Sorting by upd DESC compares text, and true sorts after false, so rows marked true by
        // updateFavorite_upd come first. Cells follow the order used by selectFavorites_url.
        String sqlQuery = "SELECT _id, url, name, bodyHTML, screenshot, tempTorrentFile, upd FROM " + DATABASE_FAVORITES_name + " WHERE url LIKE ? ORDER BY upd DESC;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{trackerLike(seltracker)});
        cursor.moveToFirst();
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                markers[i][0] = cursor.getString(cursor.getColumnIndex("_id"));
                markers[i][1] = cursor.getString(cursor.getColumnIndex("url"));
                markers[i][2] = cursor.getString(cursor.getColumnIndex("name"));
                markers[i][3] = cursor.getString(cursor.getColumnIndex("bodyHTML"));
                markers[i][4] = cursor.getString(cursor.getColumnIndex("screenshot"));
                markers[i][5] = cursor.getString(cursor.getColumnIndex("tempTorrentFile"));
                markers[i][6] = cursor.getString(cursor.getColumnIndex("upd"));
                i++;
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        return markers;
    }
}
