/*
 * Shared test fixtures: the legacy database, query rows as strings, and clearing the legacy helper
 * singleton.
 */
package com.solmerel.aozora.examtimer

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Builds a small legacy MARCODB in the app's database directory: exam 1 with a target for question
 * 1 (another one has auto = 0) and two sessions, exam 2 with a target and no history.
 */
fun createLegacyDatabase(context: Context) = context.openOrCreateDatabase("MARCODB", Context.MODE_PRIVATE, null).use { db ->
    db.execSQL("create table TASK_MST (_id integer primary key, title text, num integer, time_limit integer)")
    // The move leaves rows with auto 0 out of an exam's targets.
    db.execSQL("create table TASK_DETAIL_MST (_id integer primary key, task_id integer, task_no integer, time_limit integer, auto integer)")
    db.execSQL(
        "create table TASK_HISTORY (_id integer primary key, task_id integer, task_no integer, done_datetime text," +
            " meyasu_time integer, finished_time integer, result integer, cnt integer)"
    )
    db.insertRows("TASK_MST", arrayOf(1, "Math", 3, 600), arrayOf(2, "English", 2, 300))
    db.insertRows("TASK_DETAIL_MST", arrayOf(1, 1, 1, 100, 1), arrayOf(2, 1, 2, 50, 0), arrayOf(3, 2, 1, 120, 1))
    // Rows 1 and 2 share cnt and done_datetime and form one session; row 3, with cnt 2, forms
    // another.
    db.insertRows(
        "TASK_HISTORY",
        arrayOf(1, 1, 1, "2020/04/05 13:07", 100, 60, 0, 1),
        arrayOf(2, 1, 2, "2020/04/05 13:07", 0, 35, 1, 1),
        arrayOf(3, 1, 1, "2020/04/06 24:00", 100, 30, null, 2)
    )
}

/**
 * Binds one ? per value; the table name is spliced into the SQL, so pass only fixed names.
 */
private fun SQLiteDatabase.insertRows(table: String, vararg rows: Array<Any?>) =
    rows.forEach { execSQL("insert into $table values (${it.joinToString { "?" }})", it) }

/** Each row of the query as its columns joined by spaces. */
fun SQLiteDatabase.rows(sql: String): List<String> = rawQuery(sql, null).use {
    // getString gives integers as decimal text and NULL as null, which joinToString writes as the
    // word null.
    generateSequence { if (it.moveToNext()) (0 until it.columnCount).joinToString(" ") { i -> it.getString(i) } else null }.toList()
}

/** getInstance keeps the helper of the first test's context, whose data directory is gone. */
fun resetLegacyHelper() = ExamTimerSQLiteOpenHelperVersion1::class.java.getDeclaredField("instance").run {
    // The static field must keep the name instance; the old helper is closed so that the next
    // getInstance builds one for the current context.
    isAccessible = true
    (get(null) as ExamTimerSQLiteOpenHelperVersion1?)?.close()
    set(null, null)
}
