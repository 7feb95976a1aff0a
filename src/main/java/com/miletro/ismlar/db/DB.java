/*
 * Stores names, per-gender letter indexes and translated words in SQLite, and answers the list,
 * prefix-search, random-pick and favourite queries run against them. insertNames wipes and refills
 * the name table on a background task. indexNames then walks every name in sort order and stores,
 * overall and per gender, the row position where each first letter begins, as JSON in the setting
 * table. getIndexer and hasBothGenderNames read those settings back, so they return null or false
 * until indexing has run. Only the two-argument constructor yields an instance whose onCreate
 * creates tables.
 */
package com.miletro.ismlar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;

import com.gartavan.util.Strings;
import com.miletro.ismlar.adapter.Index;
import com.miletro.ismlar.adapter.NameIndexer;
import com.miletro.ismlar.model.Name;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB extends SQLiteOpenHelper {
    private Context context;
    private String dbName;
    /**
     * Set only by the single-argument constructor; when true, onCreate and onUpgrade run no
     * statements.
     */
    private boolean isGeneralDB = false;
    /**
     * Orders indexes by ascending position and treats a pair as equal when either side is null.
     */
    private Comparator<Index> indexComparator = new Comparator<Index>() {
        @Override
        public int compare(Index lhs, Index rhs) {
            return lhs != null && rhs != null? lhs.getPosition().compareTo(rhs.getPosition()) : 0;
        }
    };

    /**
     * Opens app.db at schema version 1 with no tables of its own, and leaves dbName null.
     */
    public DB(Context context) {
        super(context, "app.db", null, 1);
        this.context = context;
        isGeneralDB = true;
    }

    /**
     * Opens the named database at version 12. When an older version exists, onUpgrade drops and
     * recreates all three tables, so stored names, favourites, descriptions and settings are lost.
     */
    public DB(Context context, String dbName) {
        super(context, dbName, null, 12);
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Type 1 selects the male index, 2 the female index, 3 names marked as both, and any other
     * value the index over all names. Returns null when IndexTask has not yet stored that key.
     */
    public NameIndexer getIndexer(int type) {
        NameIndexer indexer = null;
        String key = "";
        switch (type) {
            case 1:
                key = "male_indexer";
                break;
            case 2:
                key = "female_indexer";
                break;
            case 3:
                key = "both_indexer";
                break;
            default:
                key = "all_indexer";
                break;
        }

        // key is the primary key of setting, so at most one row matches.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("setting", null, "key=?", new String[]{key}, null, null, null);
        if (c.moveToFirst()) {
            String value = c.getString(c.getColumnIndex("value"));
            indexer = NameIndexer.getFromJson(value);
        }
        c.close();

        return indexer;
    }

    /**
     * Gender 1, 2 or 3 filters on that value, and any other value returns every name. Rows come in
     * name_sort order, and the caller must close the returned cursor.
     */
    public Cursor getNames(int gender) {
        String sql;
        if (gender == 1) {
            sql = "SELECT * FROM name WHERE gender=1 ORDER BY name_sort";
        } else if (gender == 2) {
            sql = "SELECT * FROM name WHERE gender=2 ORDER BY name_sort";
        } else if (gender == 3) {
            sql = "SELECT * FROM name WHERE gender=3 ORDER BY name_sort";
        } else {
            sql = "SELECT * FROM name ORDER BY name_sort";
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        return c;
    }

    /**
     * Prefix search. The search column holds the upper-cased name, so the argument is upper-cased
     * and given a trailing % wildcard; for example, "an" becomes "AN%" and matches ANNA. Gender
     * filtering follows getNames(int), and name must not be null.
     */
    public Cursor getNames(String name, int gender) {
        String sql;
        if (gender == 1) {
            sql = "SELECT * FROM name WHERE gender=1 AND search LIKE ? ORDER BY name_sort";
        } else if (gender == 2) {
            sql = "SELECT * FROM name WHERE gender=2 AND search LIKE ? ORDER BY name_sort";
        } else if (gender == 3) {
            sql = "SELECT * FROM name WHERE gender=3 AND search LIKE ? ORDER BY name_sort";
        } else {
            sql = "SELECT * FROM name WHERE search LIKE ? ORDER BY name_sort";
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{name.toUpperCase() + "%"});

        return c;
    }

    /**
     * Returns null when no row has this id; the cursor is closed on both paths.
     */
    public Name getName(Long id) {
        Name name;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("name", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            name = new Name(c);
            c.close();
        } else {
            c.close();

            name = null;
        }

        return name;
    }

    /**
     * Returns a cursor over rows whose is_favourite equals 1, in name_sort order. Rows inserted by
     * InsertTask leave is_favourite null, so they appear only after setFavourite marks them.
     */
    public Cursor getFavouriteNames() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("name", null, "is_favourite=1", null, null, null, "name_sort");

        return c;
    }

    /**
     * Writes 1 or 0; an id with no matching row updates nothing.
     */
    public void setFavourite(Long nameId, boolean isFavourite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_favourite", isFavourite ? 1 : 0);
        db.update("name", cv, "_id=?", new String[]{String.valueOf(nameId)});
    }

    /**
     * Gender 0 picks from all names, and any other value is matched exactly, so unlike getNames a
     * value such as 4 picks only rows with gender 4. Returns null when nothing matches.
     */
    public Name getRandomName(int gender) {
        Name name = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        if (gender == 0) {
            c = db.rawQuery("SELECT * FROM name ORDER BY RANDOM() LIMIT 1", null);
        } else {
            c = db.rawQuery("SELECT * FROM name WHERE gender=? ORDER BY RANDOM() LIMIT 1", new String[]{String.valueOf(gender)});
        }
        if (c.moveToFirst()) {
            name = new Name(c);
            c.close();
        } else {
            c.close();
        }

        return name;
    }

    /**
     * InsertTask never sets description, so it stays null until saved here.
     */
    public void saveDescription(Long nameId, String description) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("description", description);
        db.update("name", cv, "_id=?", new String[]{String.valueOf(nameId)});
    }

    /**
     * Reads the flag stored by IndexTask; returns false when indexing has not run or found no
     * named row with gender 3.
     */
    public boolean hasBothGenderNames() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("setting", null, "key=?", new String[]{"has_both_gender_names"}, null, null, null);
        if (c.moveToFirst()) {
            int hasBothNames = c.getInt(c.getColumnIndex("value"));
            c.close();
            return hasBothNames == 1;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Passes db, names and callback in that order, which InsertTask reads back by index. The
     * callback fires on the main thread after all rows are written.
     */
    public void insertNames(List<Name> names, DBCallback callback) {
        SQLiteDatabase db = getWritableDatabase();
        new InsertTask().execute(db, names, callback);
    }

    /**
     * The index is built from the current name table, so run this after insertNames has completed.
     * The cursor comes in name_sort order, and IndexTask closes it.
     */
    public void indexNames(DBCallback callback) {
        Cursor c = getNames(0);
        SQLiteDatabase db = getWritableDatabase();
        new IndexTask().execute(db, c, callback);
    }

    /**
     * Replaces the whole translation table with the map: a null map leaves the table untouched,
     * and an empty map clears it. The database is closed afterwards.
     */
    public void saveWords(Map<String, String> words) {
        if (words != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM translation");
            ContentValues cv = new ContentValues();
            // The same ContentValues is reused, and each pass overwrites both keys, so every
            // insert carries only the current pair.
            for (String key : words.keySet()) {
                cv.put("key", key);
                cv.put("value", words.get(key));
                db.insertWithOnConflict("translation", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.close();
        }
    }

    /**
     * Returns every translation with a non-empty key, or an empty map when none exist. The
     * database is closed before returning.
     */
    public Map<String, String> getWords() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("translation", new String[]{"key", "value"}, null, null, null, null, null);
        int keyIndex = c.getColumnIndex("key");
        int valIndex = c.getColumnIndex("value");
        Map<String, String> words = new HashMap<>();
        if (c.moveToFirst()) {
            do {
                String key = c.getString(keyIndex);
                String val = c.getString(valIndex);
                if (Strings.isNotEmpty(key)) {
                    words.put(key, val);
                }
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return words;
    }

    /**
     * name_sort and search hold the derived sort and search keys that InsertTask writes alongside
     * the name.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        List<String> queryList = new ArrayList<>();
        if (isGeneralDB == false) {
            queryList.add("CREATE TABLE name(_id INTEGER PRIMARY KEY, name TEXT, gender INTEGER, description TEXT, is_favourite INTEGER, name_sort TEXT, search TEXT);");
            queryList.add("CREATE TABLE setting(key TEXT PRIMARY KEY, value);");
            queryList.add("CREATE TABLE translation(key TEXT PRIMARY KEY, value);");
        }
        for (String query : queryList) {
            db.execSQL(query);
        }
    }

    /**
     * Any version change discards all data and rebuilds the same schema as onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> queryList = new ArrayList<>();
        if (isGeneralDB == false) {
            queryList.add("DROP TABLE IF EXISTS name");
            queryList.add("DROP TABLE IF EXISTS setting");
            queryList.add("DROP TABLE IF EXISTS translation");
            queryList.add("CREATE TABLE name(_id INTEGER PRIMARY KEY, name TEXT, gender INTEGER, description TEXT, is_favourite INTEGER, name_sort TEXT, search TEXT);");
            queryList.add("CREATE TABLE setting(key TEXT PRIMARY KEY, value);");
            queryList.add("CREATE TABLE translation(key TEXT PRIMARY KEY, value);");
        }
        for (String query : queryList) {
            db.execSQL(query);
        }
    }

    /**
     * Copies the database file in 1024-byte chunks into a Names folder on external storage,
     * creating the folder and file as needed. Nothing is copied when external storage is not
     * writable or the source file is missing, and any exception is printed rather than thrown.
     */
    public void copyDbToSdcard() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // Built under the system data directory from the package name and dbName.
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + dbName ;
                String backupDBPath = "Names";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                backupDB.mkdirs();

                File backupDBFile = new File(backupDB, dbName);
                if (!backupDBFile.exists())
                    backupDBFile.createNewFile();

                if (currentDB.exists()) {
                    InputStream in = new FileInputStream(currentDB);
                    OutputStream out = new FileOutputStream(backupDBFile);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the database, the name list and the callback at indexes 0, 1 and 2.
     */
    class InsertTask extends AsyncTask<Object, Void, Object> {
        private SQLiteDatabase db;
        private DBCallback callback;

        @Override
        protected Object doInBackground(Object... params) {
            db = (SQLiteDatabase) params[0];
            callback = (DBCallback) params[2];
            List<Name> names = (ArrayList<Name>) params[1];
            ContentValues cv = new ContentValues();
            // Removes all existing names first, so afterwards the table holds only this list.
            db.execSQL("DELETE FROM name");
            int i = 0;
            // Rows are committed in batches. After 2048 inserted rows the transaction is committed
            // and a new one begun, so 5000 names commit after 2048, after 4096 and with the final
            // 904.
            db.beginTransaction();
            for (Name name : names) {
                String nameStr = name.getName();
                // The sort key is the name trimmed and lower-cased, with ё replaced by е followed
                // by є. By code point ё sorts after я; the replacement places these names just
                // after the е names and before ж. Names whose text is null are skipped and not
                // counted.
                nameStr = nameStr != null ? nameStr.trim().toLowerCase().replace("ё", "еє") : null;

                if (nameStr != null) {
                    cv.put("_id", name.getId());
                    cv.put("name", name.getName());
                    cv.put("gender", name.getGender());
                    cv.put("name_sort", nameStr);
                    cv.put("search", name.getName().toUpperCase());
                    // All five keys are overwritten on each pass of the reused ContentValues.
                    // CONFLICT_IGNORE keeps the first row when two names share an id. search
                    // stores the upper-cased, untrimmed name for prefix queries.
                    db.insertWithOnConflict("name", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                    i++;

                    // i counts rows in the current transaction, not in total.
                    if (i >= 2048) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        i = 0;
                        db.beginTransaction();
                    }
                }
            }

            // Commits the last partial batch. An empty or all-null list still opens and commits
            // one empty transaction after the delete.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (callback != null)
                callback.onComplete();
        }
    }

    /**
     * Walks the cursor over all names in name_sort order. For each first letter it records the row
     * position where that letter first appears, once over all names and once for each of genders
     * 1, 2 and 3.
     */
    class IndexTask extends AsyncTask<Object, Void, Object> {
        private SQLiteDatabase db;
        private DBCallback callback;
        private boolean hasBothGenderNames = false;

        @Override
        protected Object doInBackground(Object... params) {
            db = (SQLiteDatabase) params[0];
            Cursor c = (Cursor) params[1];
            callback = (DBCallback) params[2];

            Map<String, Integer> indexMap = new HashMap<>();
            Map<String, Integer> maleMap = new HashMap<>();
            Map<String, Integer> femaleMap = new HashMap<>();
            Map<String, Integer> bothMap = new HashMap<>();

            // position counts every row, while malePos, femalePos and bothPos count only rows of
            // their gender, so each map holds offsets within that gender's rows. For example,
            // Alex(1), Anna(2), Boris(1) give all A=0 B=2, male A=0 B=1, female A=0.
            int position = 0;
            int malePos = 0;
            int femalePos = 0;
            int bothPos = 0;

            if (c.moveToFirst()) {
                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    int gender;
                    // A null gender is treated as 0, which takes part only in the overall index.
                    if (c.isNull(c.getColumnIndex("gender"))) {
                        gender = 0;
                    } else {
                        gender = c.getInt(c.getColumnIndex("gender"));
                    }
                    // Rows with an empty or null name still advance their counters, so later
                    // positions stay aligned with the cursor rows, but they add no letter and do
                    // not set the both-gender flag.
                    if (Strings.isEmpty(name)) {
                        if (gender == 1)
                            malePos++;
                        else if (gender == 2)
                            femalePos++;
                        else if (gender == 3)
                            bothPos++;

                        position++;
                        continue;
                    }

                    // The key is the upper-cased first character. Only the first row seen for a
                    // letter records a position, which is the earliest one because rows arrive in
                    // name_sort order.
                    String firstLetter = name.substring(0, 1).toUpperCase();

                    if (gender == 1) {
                        if (!maleMap.containsKey(firstLetter))
                            maleMap.put(firstLetter, malePos);
                        malePos++;
                    } else if (gender == 2) {
                        if (!femaleMap.containsKey(firstLetter))
                            femaleMap.put(firstLetter, femalePos);
                        femalePos++;
                    } else if (gender == 3) {
                        hasBothGenderNames = true;
                        if (!bothMap.containsKey(firstLetter)) {
                            bothMap.put(firstLetter, bothPos);
                        }
                        bothPos++;
                    }

                    if (!indexMap.containsKey(firstLetter)) {
                        indexMap.put(firstLetter, position);
                    }

                    position++;
                } while (c.moveToNext());
            }

            // строим индекс всех имен
            List<Index> indexList = new ArrayList<>(indexMap.size());
            // Each map becomes a list of Index entries sorted by position, since HashMap iteration
            // order is unspecified. The list is stored as JSON under its setting key, and
            // CONFLICT_REPLACE on that primary key overwrites any previous index.
            for (String key : indexMap.keySet()) {
                indexList.add(new Index(indexMap.get(key), key));
            }

            Collections.sort(indexList, indexComparator);
            NameIndexer indexer = new NameIndexer();
            indexer.setIndexList(indexList);
            String js = indexer.toJson();
            System.out.println(js);
            ContentValues cv = new ContentValues();
            cv.put("key", "all_indexer");
            cv.put("value", indexer.toJson());
            db.insertWithOnConflict("setting", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // строим индекс мужских имен
            List<Index> maleIndexList = new ArrayList<>(maleMap.size());
            for (String key : maleMap.keySet()) {
                maleIndexList.add(new Index(maleMap.get(key), key));
            }

            Collections.sort(maleIndexList, indexComparator);
            NameIndexer maleIndexer = new NameIndexer();
            maleIndexer.setIndexList(maleIndexList);
            ContentValues cv2 = new ContentValues();
            cv2.put("key", "male_indexer");
            cv2.put("value", maleIndexer.toJson());
            db.insertWithOnConflict("setting", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);

            // строим индекс женских имен
            List<Index> femaleIndexList = new ArrayList<>(femaleMap.size());
            for (String key : femaleMap.keySet()) {
                femaleIndexList.add(new Index(femaleMap.get(key), key));
            }

            Collections.sort(femaleIndexList, indexComparator);
            NameIndexer femaleIndexer = new NameIndexer();
            femaleIndexer.setIndexList(femaleIndexList);
            ContentValues cv3 = new ContentValues();
            cv3.put("key", "female_indexer");
            cv3.put("value", femaleIndexer.toJson());
            db.insertWithOnConflict("setting", null, cv3, SQLiteDatabase.CONFLICT_REPLACE);

            // строим индекс унисекс имен
            List<Index> bothIndexList = new ArrayList<>(bothMap.size());
            for (String key : bothMap.keySet()) {
                bothIndexList.add(new Index(bothMap.get(key), key));
            }

            Collections.sort(bothIndexList, indexComparator);
            NameIndexer bothIndexer = new NameIndexer();
            bothIndexer.setIndexList(bothIndexList);
            ContentValues cv4 = new ContentValues();
            cv4.put("key", "both_indexer");
            cv4.put("value", bothIndexer.toJson());
            db.insertWithOnConflict("setting", null, cv4, SQLiteDatabase.CONFLICT_REPLACE);

            // Stored as 1 only when at least one row with a non-empty name had gender 3.
            ContentValues cv6 = new ContentValues();
            cv6.put("key", "has_both_gender_names");
            cv6.put("value", hasBothGenderNames ? 1 : 0);
            db.insertWithOnConflict("setting", null, cv6, SQLiteDatabase.CONFLICT_REPLACE);

            // The cursor and database are closed on the worker thread; the callback then runs on
            // the main thread in onPostExecute.
            c.close();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (callback != null)
                callback.onComplete();
        }
    }
}
