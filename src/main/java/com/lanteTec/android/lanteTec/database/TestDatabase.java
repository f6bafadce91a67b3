/*
 * SQLite helper over four tables, all keyed by user_id and test_id: test_json holds a downloaded
 * test's JSON and metadata, ttaken_table its taken id, and resume_test with resume_question the
 * state of an unfinished test. The generic helpers count, read, update and delete through a raw
 * where clause, while the two insert methods each add one row without looking for an existing one.
 * Every call opens the database through getReadableDatabase or getWritableDatabase, so callers
 * need no open or close step.
 */
package com.lanteTec.android.lanteTec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of downloaded tests: their JSON, taken ids and resume state.
 */
public class TestDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tests.db";
    private static final int DATABASE_VERSION = 1;

    public TestDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no primary key or unique constraint, so a second insert for the same
        // user and test adds another row, which getCount then counts.
        db.execSQL("CREATE TABLE test_json (user_id TEXT, main_cat_id TEXT, test_id TEXT, json TEXT, isMock INTEGER, language INTEGER, test_name TEXT, total_questions INTEGER, time_in_minutes TEXT, total_sec INTEGER, is_evaluated INTEGER, entered_via_analysis INTEGER)");
        db.execSQL("CREATE TABLE ttaken_table (user_id TEXT, test_id TEXT, ttakenId TEXT)");
        db.execSQL("CREATE TABLE resume_test (user_id TEXT, test_id TEXT, language TEXT)");
        db.execSQL("CREATE TABLE resume_question (user_id TEXT, test_id TEXT, question_id TEXT, answer TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The where clause is raw SQL with no bound arguments, so values must be quoted inside it, as
     * in "test_id = '101' AND user_id = '42'"; a null where counts the whole table.
     */
    public int getCount(String table, String where) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where);
    }

    /**
     * The column of the first matching row, or null when no row matches.
     */
    public String getValue(String table, String column, String where) {
        // Reads through query with no distinct and no bound arguments; when several rows match, no
        // ordering is given, so which row is first depends on SQLite's row order.
        String[] values = query(false, table, column, where, null);
        return values.length > 0 ? values[0] : null;
    }

    /**
     * Reads one column of every matching row into an array sized by the cursor's count, so no
     * match gives an empty array, never null, and SQL NULLs come back as null entries;
     * try-with-resources closes the cursor even when reading throws.
     */
    public String[] query(boolean distinct, String table, String column, String where, String[] whereArgs) {
        try (Cursor cursor = getReadableDatabase().query(distinct, table, new String[]{column}, where, whereArgs, null, null, null, null)) {
            String[] values = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                values[i] = cursor.getString(0);
            }
            return values;
        }
    }

    /**
     * "Y" when the test of this user has been evaluated, "N" when not or when it is not stored.
     */
    public String getEvaluationStatus(String testId, String userId) {
        // Counts matching rows instead of reading is_evaluated, so one row with is_evaluated 1
        // gives "Y" even when a duplicate row for the same test holds 0.
        long evaluated = DatabaseUtils.queryNumEntries(getReadableDatabase(), "test_json",
                "test_id = ? AND user_id = ? AND is_evaluated = 1", new String[]{testId, userId});
        return evaluated > 0 ? "Y" : "N";
    }

    public int delete(String table, String where, String[] whereArgs) {
        return getWritableDatabase().delete(table, where, whereArgs);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return getWritableDatabase().update(table, values, where, whereArgs);
    }

    /**
     * Always adds a new row and never replaces a stored test; the row id that insert returns, -1
     * on failure, is not passed back.
     */
    public void insertTest(String userId, String mainCatId, String testId, String json, int isMock, int language, String testName, int totalQuestions, String timeInMinutes, long totalSec, int isEvaluated, int enteredViaAnalysis) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("main_cat_id", mainCatId);
        values.put("test_id", testId);
        values.put("json", json);
        values.put("isMock", isMock);
        values.put("language", language);
        values.put("test_name", testName);
        values.put("total_questions", totalQuestions);
        values.put("time_in_minutes", timeInMinutes);
        values.put("total_sec", totalSec);
        values.put("is_evaluated", isEvaluated);
        values.put("entered_via_analysis", enteredViaAnalysis);
        getWritableDatabase().insert("test_json", null, values);
    }

    public void insertTakenId(String userId, String testId, String takenId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("test_id", testId);
        values.put("ttakenId", takenId);
        getWritableDatabase().insert("ttaken_table", null, values);
    }
}
