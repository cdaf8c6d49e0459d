/*
 * Writes app data from Realm and shared preferences into SQLite tables: settings, exams, targets,
 * records, answers and questions. moveFromRealmToSQLite runs settings and then exams inside one
 * transaction, so a failure in either rolls both back. For each exam not logically deleted it
 * inserts the exam, uses the new row id as exam_id for its targets and records, and uses each
 * record id for that session's answers and per-question rows. Durations are stored as the Realm
 * values times 1000.
 */
package com.solmerel.aozora.examtimer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import androidx.preference.PreferenceManager

import com.solmerel.aozora.examtimer.model.AnswerTarget
import com.solmerel.aozora.examtimer.model.Exam

import io.realm.Realm
import io.realm.RealmList

class ExamTimerSQLiteOpenHelperVersion2(
    private val context: Context,
    name: String,
    version: Int
) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * endTransaction without setTransactionSuccessful rolls back, so an exception leaves no
     * partial migration behind.
     */
    fun moveFromRealmToSQLite(realm: Realm) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            migrateSettings(db)
            migrateExam(db, realm)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

    }

    /**
     * Each boolean preference, defaulting to false, is stored as 1 or 0 in the settings row with
     * id 1; update only changes a row that already exists.
     */
    private fun migrateSettings(db: SQLiteDatabase) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val values = ContentValues()
        val operationSoundEnabled = if (pref.getBoolean("pref_key_sound_action", false)) 1 else 0
        values.put("operation_sound", operationSoundEnabled)
        val examTimeoutSoundEnabled = if (pref.getBoolean("pref_key_sound_time_up_exam", false)) 1 else 0
        values.put("exam_timeout_sound", examTimeoutSoundEnabled)
        val targetTimeoutSoundEnabled = if (pref.getBoolean("pref_key_sound_time_up_question", false)) 1 else 0
        values.put("target_timeout_sound", targetTimeoutSoundEnabled)
        val examTimeoutVibrationEnabled = if (pref.getBoolean("pref_key_vibrate_time_up_exam", false)) 1 else 0
        values.put("exam_timeout_vibration", examTimeoutVibrationEnabled)
        val targetTimeoutVibrationEnabled = if (pref.getBoolean("pref_key_vibrate_time_up_question", false)) 1 else 0
        values.put("target_timeout_vibration", targetTimeoutVibrationEnabled)
        val nextInTimeoutEnabled = if (pref.getBoolean("pref_key_next_action", false)) 1 else 0
        values.put("next_in_timeout", nextInTimeoutEnabled)

        db.update("settings", values, "id = ?", arrayOf("1"))
    }

    private fun migrateExam(db: SQLiteDatabase, realm: Realm) {
        // Exams with logicalDeletedAt set are skipped, and so are their targets and sessions.
        val results = realm.where(Exam::class.java).isNull("logicalDeletedAt").findAll()
        results.forEach { exam ->
            val values = ContentValues()
            values.put("name", exam.name)
            values.put("number", exam.number)
            values.put("time", exam.time * 1000)
            values.put("created_at", exam.createdAt!!.time)
            values.put("updated_at", exam.updatedAt!!.time)

            // The returned row id becomes the foreign key for this exam's targets and records.
            val examId = db.insert("exams", null, values)

            exam.answerTargets?.forEach { answerTarget ->
                val values = ContentValues()
                values.put("exam_id", examId)
                values.put("number", answerTarget.number)
                values.put("time", answerTarget.time * 1000)

                db.insert("targets", null, values)
            }

            // Logically deleted sessions are dropped; each kept session needs non-null startedAt
            // and endedAt.
            exam.examHistories?.filter { it.logicalDeletedAt == null}?.forEach { examHistory ->
                val values = ContentValues()
                values.put("exam_id", examId)
                values.put("exam_number", examHistory.numberOfExamQuestions)
                values.put("exam_time", examHistory.examTime * 1000)
                values.put("started_at", examHistory.startedAt!!.time)
                values.put("ended_at", examHistory.endedAt!!.time)

                val recordId = db.insert("records", null, values)

                // Answers with zero time are not written.
                examHistory.answerHistories?.filter { it.time > 0 }?.forEach { answerHistory ->
                    val values = ContentValues()
                    values.put("record_id", recordId)
                    values.put("number", answerHistory.number)
                    values.put("time", answerHistory.time * 1000)

                    db.insert("answers", null, values)
                }

                // Computed once per session and used for every question number without its own
                // target.
                val averageTime = getAverageTime(examHistory.numberOfExamQuestions, examHistory.examTime, exam.answerTargets)
                // One questions row is written for every question number from 1 to the session's
                // stored count, whether or not it was answered.
                for (n in 1..examHistory.numberOfExamQuestions) {
                    val result = examHistory.answerResults?.firstOrNull { it.number == n }
                    val target = exam.answerTargets?.firstOrNull { it.number == n }
                    val targetTime = if (target != null) target.time * 1000 else averageTime

                    val values = ContentValues()
                    values.put("record_id", recordId)
                    values.put("number", n)
                    values.put("target_time", targetTime)
                    // 0 means no result recorded, 1 means AnswerResult.result was true, 2 means it
                    // was false.
                    values.put("result", if (result == null) 0 else if (result.result) 1 else 2)

                    db.insert("questions", null, values)
                }
            }
        }
    }

    /**
     * Spreads the exam time left after targeted questions evenly over the rest, scaled by 1000.
     * With 10 questions, time 600 and targets of 60 and 90, 8 remain and (600 - 150) * 1000 / 8
     * gives 56250; integer division drops any remainder.
     */
    private fun getAverageTime(number: Int, time: Int, answerTargets: RealmList<AnswerTarget>? = null): Int {
        val targetedQuestions = answerTargets?.filter { it.time > 0 }?.size ?: 0
        val untargetedQuestions = number - targetedQuestions

        // Returns 0 when every question has a positive target or the count is not positive, which
        // also avoids dividing by zero.
        if (untargetedQuestions <= 0) return 0

        val targetedTime = answerTargets?.sum("time")?.toInt() ?: 0
        return (time - targetedTime) * 1000 / untargetedQuestions
    }
}
