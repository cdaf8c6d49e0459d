/*
 * Runs each table statement in order on the caller's open database, then seeds the settings row;
 * the caller closes the database.
 */
package com.solmerel.aozora.examtimer

import android.database.sqlite.SQLiteDatabase

/**
 * Creates the new database's tables, with the columns that ExamTimerSQLiteOpenHelperVersion2
 * writes, and the settings row with id 1 that it updates.
 */
fun createNewSchema(db: SQLiteDatabase) {
    // Tables link only by plain exam_id and record_id columns with no foreign keys, so their order
    // here is free; the tests expect times in milliseconds, e.g. 600 stored as 600000.
    listOf(
        "create table settings (id integer primary key, operation_sound integer, exam_timeout_sound integer," +
            " target_timeout_sound integer, exam_timeout_vibration integer, target_timeout_vibration integer," +
            " next_in_timeout integer)",
        "create table exams (id integer primary key, name text, number integer, time integer," +
            " created_at integer, updated_at integer)",
        "create table targets (id integer primary key, exam_id integer, number integer, time integer)",
        "create table records (id integer primary key, exam_id integer, exam_number integer, exam_time integer," +
            " started_at integer, ended_at integer)",
        "create table answers (id integer primary key, record_id integer, number integer, time integer)",
        "create table questions (id integer primary key, record_id integer, number integer, target_time integer," +
            " result integer)"
    ).forEach(db::execSQL)
    // The other settings columns stay NULL until the move fills them.
    db.execSQL("insert into settings (id) values (?)", arrayOf(1))
}
