/*
 * Keeps a catalogue of names in SQLite, with gender, favourite flag, description and two derived
 * keys, one used for ordering and one for prefix search. It also keeps a key/value translation
 * table and a setting table that holds per-letter index data and a flag. insertNames replaces
 * every name row on a background task. indexNames then walks the rows in the same order that
 * getNames returns them and writes one letter-to-position index per gender, plus the both-genders
 * flag, into setting. Because the index is built from whatever rows exist when it runs, it
 * reflects only names inserted before it starts. hasBothGenderNames reports false until indexing
 * has run once.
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

public class NamesDB extends SQLiteOpenHelper {
    /**
     * Used, together with dbName, only by copyDbToSdcard to build the path of the database file.
     */
    private Context context;
    private String dbName;
    /**
     * When true, onCreate and onUpgrade run no statements and create no tables.
     */
    private boolean isGeneralDB = false;
    /**
     * Orders Index entries by ascending getPosition. If either side is null, the pair is reported
     * as equal.
     */
    private Comparator<Index> indexComparator = new Comparator<Index>() {
        @Override
        public int compare(Index lhs, Index rhs) {
            if (lhs != null && rhs != null) {
                return lhs.getPosition().compareTo(rhs.getPosition());
            }
            return 0;
        }
    };

    public NamesDB(Context context, String dbName) {
        // Schema version 12. When an existing file has a lower version, SQLiteOpenHelper calls
        // onUpgrade, which discards all stored rows.
        super(context, dbName, null, 12);
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Gender values 1, 2 and 3 filter by that gender, and any other value, such as 0, returns
     * every row. The caller owns the returned cursor and must close it.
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
        return getReadableDatabase().rawQuery(sql, null);
    }

    public Cursor getNames(String search, int gender) {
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
        // The search column holds the uppercased name, so uppercasing the input and appending %
        // makes this a prefix match. For example, "al" becomes "AL%" and matches "ALI". SQLite
        // LIKE folds case only for ASCII, so uppercasing both sides is what lets non-ASCII letters
        // match. search must be non-null.
        return getReadableDatabase().rawQuery(sql, new String[]{search.toUpperCase() + "%"});
    }

    public Name getName(Long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("name", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        Name name;
        // The cursor is closed on both branches, and null is returned when no row has this id.
        if (c.moveToFirst()) {
            name = new Name(c);
            c.close();
        } else {
            c.close();
            name = null;
        }
        return name;
    }

    public Cursor getFavouriteNames() {
        SQLiteDatabase db = getReadableDatabase();
        // Sorted by name_sort like the other lists. The caller must close the cursor.
        Cursor c = db.query("name", null, "is_favourite=1", null, null, null, "name_sort");
        return c;
    }

    public void setFavourite(Long nameId, boolean isFavourite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0 so that the is_favourite=1 filter in getFavouriteNames matches. Rows
        // from InsertTask leave this column NULL, so they count as not favourite until this is
        // called.
        cv.put("is_favourite", isFavourite ? 1 : 0);
        db.update("name", cv, "_id=?", new String[]{String.valueOf(nameId)});
    }

    public Name getRandomName(int gender) {
        Name name = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        // Only 0 means any gender here. Every other value filters by that number and yields null
        // when no row has that gender.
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

    public void saveDescription(Long nameId, String description) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("description", description);
        db.update("name", cv, "_id=?", new String[]{String.valueOf(nameId)});
    }

    public boolean hasBothGenderNames() {
        SQLiteDatabase db = getReadableDatabase();
        // Reads the row written by IndexTask. When the row is missing or its value is not 1, the
        // result is false.
        Cursor c = db.query("setting", null, "key=?", new String[]{"has_both_gender_names"}, null, null, null);
        if (c.moveToFirst()) {
            boolean hasBothNames = c.getInt(c.getColumnIndex("value")) == 1;
            c.close();
            return hasBothNames;
        }
        c.close();
        return false;
    }

    public void insertNames(List<Name> names, DBCallback callback) {
        // The writable handle is opened on the calling thread and handed to the task, which closes
        // it when done. The callback runs through onPostExecute.
        SQLiteDatabase db = getWritableDatabase();
        new InsertTask().execute(db, names, callback);
    }

    public void indexNames(DBCallback callback) {
        // getNames(0) gives every row in name_sort order, which is the order that the stored index
        // positions refer to. IndexTask closes this cursor.
        Cursor c = getNames(0);
        new IndexTask().execute(getWritableDatabase(), c, callback);
    }

    public void saveWords(Map<String, String> words) {
        // A null map leaves the table untouched. Otherwise all old rows are deleted first, so the
        // table ends up holding exactly the map's entries.
        if (words != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM translation");
            // One ContentValues is reused, and both keys are overwritten on each pass, so no value
            // leaks between rows.
            ContentValues cv = new ContentValues();
            for (String key : words.keySet()) {
                cv.put("key", key);
                cv.put("value", words.get(key));
                db.insertWithOnConflict("translation", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.close();
        }
    }

    public Map<String, String> getWords() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("translation", new String[]{"key", "value"}, null, null, null, null, null);
        Map<String, String> words = new HashMap<String, String>();
        if (c.moveToFirst()) {
            do {
                String key = c.getString(c.getColumnIndex("key"));
                String word = c.getString(c.getColumnIndex("value"));
                // Rows whose key fails Strings.isNotEmpty are dropped. The value may still be
                // null.
                if (Strings.isNotEmpty(key)) {
                    words.put(key, word);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return words;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<String> sqlList = new ArrayList<String>();
        if (!isGeneralDB) {
            // The value columns of setting and translation have no declared type, so the same
            // column stores the integer flag and the JSON text.
            sqlList.add("CREATE TABLE name(_id INTEGER PRIMARY KEY, name TEXT, gender INTEGER, description TEXT, is_favourite INTEGER, name_sort TEXT, search TEXT);");
            sqlList.add("CREATE TABLE setting(key TEXT PRIMARY KEY, value);");
            sqlList.add("CREATE TABLE translation(key TEXT PRIMARY KEY, value);");
        }
        for (String sql : sqlList) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> sqlList = new ArrayList<String>();
        if (!isGeneralDB) {
            sqlList.add("DROP TABLE IF EXISTS name");
            sqlList.add("DROP TABLE IF EXISTS setting");
            sqlList.add("DROP TABLE IF EXISTS translation");
            sqlList.add("CREATE TABLE name(_id INTEGER PRIMARY KEY, name TEXT, gender INTEGER, description TEXT, is_favourite INTEGER, name_sort TEXT, search TEXT);");
            sqlList.add("CREATE TABLE setting(key TEXT PRIMARY KEY, value);");
            sqlList.add("CREATE TABLE translation(key TEXT PRIMARY KEY, value);");
        }
        for (String sql : sqlList) {
            db.execSQL(sql);
        }
    }

    public void copyDbToSdcard() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Nothing is copied unless external storage reports it is writable. Any exception is
            // printed and swallowed, so callers get no failure signal.
            if (sd.canWrite()) {
                // Builds the database file path under the data directory as
                // data/<package>/databases/<dbName>.
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + dbName;
                String backupDBPath = "Names";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                // Creates a Names directory on external storage and a file there with the same
                // name as the database. The target file is created even when the source file is
                // missing, which leaves it empty.
                backupDB.mkdirs();
                File dbOut = new File(backupDB, dbName);
                if (!dbOut.exists()) {
                    dbOut.createNewFile();
                }
                if (currentDB.exists()) {
                    InputStream in = new FileInputStream(currentDB);
                    OutputStream out = new FileOutputStream(dbOut);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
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
     * Expects its parameters in the order database, name list, callback.
     */
    class InsertTask extends AsyncTask<Object, Void, Object> {
        private SQLiteDatabase db;
        private DBCallback callback;

        @Override
        protected Object doInBackground(Object... params) {
            db = (SQLiteDatabase) params[0];
            callback = (DBCallback) params[2];
            // This is a real cast to ArrayList, so passing any other List type throws
            // ClassCastException.
            List<Name> names = (ArrayList<Name>) params[1];
            ContentValues cv = new ContentValues();
            // The delete runs before the first transaction begins, so every previous row is gone
            // even if the inserts later fail.
            db.execSQL("DELETE FROM name");
            db.beginTransaction();
            int i = 0;
            for (Name name : names) {
                String nameStr = name.getName();
                // Names that are null are skipped and do not count toward the batch size.
                if (nameStr != null) {
                    // The sort key is trimmed and lowercased, and one character is swapped for a
                    // two-character sequence, which changes where such names fall in name_sort
                    // order. Display and search use the untrimmed original.
                    nameStr = nameStr.trim().toLowerCase().replace("\u0451", "\u0435\u0454");
                    cv.put("_id", name.getId());
                    cv.put("name", name.getName());
                    cv.put("gender", name.getGender());
                    cv.put("name_sort", nameStr);
                    cv.put("search", name.getName().toUpperCase());
                    // With CONFLICT_IGNORE, a duplicate _id keeps the first row inserted and
                    // silently drops the later one.
                    db.insertWithOnConflict("name", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                    i++;
                    // Commits after every 2048 inserted rows and then opens a new transaction. For
                    // example, 5000 names commit at 2048 and 4096, and the last 904 commit after
                    // the loop. A failure partway through leaves the earlier batches saved.
                    if (i >= 2048) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        i = 0;
                        db.beginTransaction();
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The callback is optional. onPostExecute runs it on the main thread after the
            // database has been closed.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Expects its parameters in the order database, a cursor sorted by name_sort, callback.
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

            Map<String, Integer> indexMap = new HashMap<String, Integer>();
            Map<String, Integer> maleMap = new HashMap<>();
            Map<String, Integer> femaleMap = new HashMap<>();
            Map<String, Integer> bothMap = new HashMap<>();
            // position counts all rows, and malePos, femalePos and bothPos count gender 1, 2 and 3
            // rows. Each map records the running count at the first name starting with each letter.
            // For example, sorted rows anna(2), Aziz(1), bek(1) give all A→0, B→2; male A→0, B→1;
            // female A→0.
            int position = 0, malePos = 0, femalePos = 0, bothPos = 0;
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    int gender = 0;
                    if (!c.isNull(c.getColumnIndex("gender"))) {
                        gender = c.getInt(c.getColumnIndex("gender"));
                    }
                    // Rows with an empty name still advance the counters, so stored positions keep
                    // matching cursor row numbers. Rows whose gender is null or outside 1 to 3
                    // count only toward the all-names position.
                    if (!Strings.isEmpty(name)) {
                        // Only the first character, uppercased, is used as the index key. For
                        // example, "anna" and "Aziz" share the key A.
                        String firstLetter = name.substring(0, 1).toUpperCase();
                        if (gender == 1) {
                            if (!maleMap.containsKey(firstLetter)) {
                                maleMap.put(firstLetter, malePos);
                            }
                            malePos++;
                        } else if (gender == 2) {
                            if (!femaleMap.containsKey(firstLetter)) {
                                femaleMap.put(firstLetter, femalePos);
                            }
                            femalePos++;
                        } else if (gender == 3) {
                            // Set only by rows that have a non-empty name and gender 3.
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
                    } else {
                        if (gender == 1) {
                            malePos++;
                        } else if (gender == 2) {
                            femalePos++;
                        } else if (gender == 3) {
                            bothPos++;
                        }
                        position++;
                    }
                } while (c.moveToNext());
            }
            // HashMap iteration order is arbitrary, so sorting by position restores the order in
            // which the letters first appeared in the sorted rows.
            List<Index> indexList = new ArrayList<Index>(indexMap.size());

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
            // setting.key is the primary key, so CONFLICT_REPLACE overwrites the previous
            // all_indexer value instead of adding a second row.
            db.insertWithOnConflict("setting", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // The male, female and both indexes are built the same way. Their positions count only
            // rows of that gender, which matches the row numbers in a getNames(gender) cursor.
            List<Index> maleIndexList = new ArrayList<Index>(maleMap.size());
            for (String key : maleMap.keySet()) {
                maleIndexList.add(new Index(maleMap.get(key), key));
            }
            Collections.sort(maleIndexList, indexComparator);
            NameIndexer maleIndexer = new NameIndexer();
            maleIndexer.setIndexList(maleIndexList);
            ContentValues mcv = new ContentValues();
            mcv.put("key", "male_indexer");
            mcv.put("value", maleIndexer.toJson());
            db.insertWithOnConflict("setting", null, mcv, SQLiteDatabase.CONFLICT_REPLACE);

            List<Index> femaleIndexList = new ArrayList<Index>(femaleMap.size());
            for (String key : femaleMap.keySet()) {
                femaleIndexList.add(new Index(femaleMap.get(key), key));
            }
            Collections.sort(femaleIndexList, indexComparator);
            NameIndexer femaleIndexer = new NameIndexer();
            femaleIndexer.setIndexList(femaleIndexList);
            ContentValues fcv = new ContentValues();
            fcv.put("key", "female_indexer");
            fcv.put("value", femaleIndexer.toJson());
            db.insertWithOnConflict("setting", null, fcv, SQLiteDatabase.CONFLICT_REPLACE);

            List<Index> bothIndexList = new ArrayList<Index>(bothMap.size());
            for (String key : bothMap.keySet()) {
                bothIndexList.add(new Index(bothMap.get(key), key));
            }
            Collections.sort(bothIndexList, indexComparator);
            NameIndexer bothIndexer = new NameIndexer();
            bothIndexer.setIndexList(bothIndexList);
            ContentValues bcv = new ContentValues();
            bcv.put("key", "both_indexer");
            bcv.put("value", bothIndexer.toJson());
            db.insertWithOnConflict("setting", null, bcv, SQLiteDatabase.CONFLICT_REPLACE);

            ContentValues cv2 = new ContentValues();
            cv2.put("key", "has_both_gender_names");
            // Stored as 1 or 0 because hasBothGenderNames compares the value to 1.
            cv2.put("value", hasBothGenderNames ? 1 : 0);
            db.insertWithOnConflict("setting", null, cv2, SQLiteDatabase.CONFLICT_REPLACE);

            // The task owns both the cursor and the database handle and closes them here, before
            // the callback runs.
            c.close();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }
}
