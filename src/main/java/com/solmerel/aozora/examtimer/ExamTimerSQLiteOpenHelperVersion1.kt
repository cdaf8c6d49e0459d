/*
 * Copies the legacy SQLite data in the database named by DB_NAME into Realm objects: exams from
 * TASK_MST, auto targets from TASK_DETAIL_MST and past sessions from TASK_HISTORY.
 * moveFromSQLiteToRealm calls migrateExam, which builds every Exam first and then asks the helpers
 * for targets and sessions grouped by exam id, attaching each group to its exam. The session
 * helpers share one TASK_HISTORY cursor and a sumTimeMap that the answer pass fills before the
 * session pass reads it. Every object is made with realm.createObject, so the caller must hold an
 * open Realm write transaction.
 */
package com.solmerel.aozora.examtimer

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseArray

import com.solmerel.aozora.examtimer.model.AnswerHistory
import com.solmerel.aozora.examtimer.model.AnswerResult
import com.solmerel.aozora.examtimer.model.AnswerTarget
import com.solmerel.aozora.examtimer.model.Exam
import com.solmerel.aozora.examtimer.model.ExamHistory

import io.realm.Realm
import io.realm.RealmList

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Construction is private; callers go through getInstance, and the helper opens DB_NAME at schema
 * version 2.
 */
class ExamTimerSQLiteOpenHelperVersion1 private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 2) {
    companion object {
        private const val DB_NAME = "MARCODB"
        private var instance: ExamTimerSQLiteOpenHelperVersion1? = null
        /**
         * The first call creates and caches the helper; later calls return that same instance and
         * do not use their context argument.
         */
        fun getInstance(context: Context): ExamTimerSQLiteOpenHelperVersion1 {
            if (instance == null) {
                instance = ExamTimerSQLiteOpenHelperVersion1(context)
            }
            return instance!!
        }
    }
    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun moveFromSQLiteToRealm(realm: Realm) {
        val db = this.readableDatabase
        migrateExam(db, realm)
    }
    /**
     * Fails fast with TableNotFoundException when TASK_MST is absent, before any Realm object is
     * created.
     */
    private fun migrateExam(db: SQLiteDatabase, realm: Realm) {
        db.rawQuery("select tbl_name from sqlite_master where tbl_name = ?;", arrayOf("TASK_MST")).use {
            if (it.count <= 0) throw TableNotFoundException()
        }

        val now = Date()
        val exams = SparseArray<Exam>()
        val tableName = "TASK_MST"
        val selectColumns = arrayOf("_id", "title", "num", "time_limit")
        val orderBy = "_id"
        // Rows come in _id order; an empty table gives the range 0..-1, so no exams are created
        // and both maps stay empty.
        db.query(tableName, selectColumns, null, null, null, null, orderBy).use {
            it.moveToFirst()
            for (i in 0..(it.count - 1)) {
                // The legacy _id, narrowed to Int, becomes the Realm primary key and also the
                // SparseArray key, so the helpers can match rows by task_id.
                val exam = realm.createObject(Exam::class.java, it.getLong(0).toInt())
                exam.name = it.getString(1)
                exam.number = it.getInt(2)
                exam.time = it.getInt(3)
                exam.createdAt = now
                exam.updatedAt = now
                exams.put(exam.id, exam)
                it.moveToNext()
            }

            // Called only after every exam is in the array, because building sessions reads each
            // exam's number and time.
            val migrateAnswerTargets = getMigrateAnswerTargets(db, realm)
            val migrateExamHistories = getMigrateExamHistories(db, realm, exams)
            for (i in 0..(exams.size() - 1)) {
                val key = exams.keyAt(i)
                val exam = exams[key]
                // indexOfKey returns a negative value for an absent key, so exams with no targets
                // or sessions keep their default lists.
                if (migrateAnswerTargets.indexOfKey(exam.id) > -1) {
                    exam.answerTargets = migrateAnswerTargets[exam.id]
                }
                if (migrateExamHistories.indexOfKey(exam.id) > -1) {
                    exam.examHistories = migrateExamHistories[exam.id]
                }
            }
        }
    }

    /**
     * Only rows with auto = 1 are taken; they are grouped into one RealmList per task_id, in _id
     * order within each list.
     */
    private fun getMigrateAnswerTargets(db: SQLiteDatabase, realm: Realm): SparseArray<RealmList<AnswerTarget>> {
        val answerTargets = SparseArray<RealmList<AnswerTarget>>()
        val tableName = "TASK_DETAIL_MST"
        val selectColumns = arrayOf("task_id", "task_no", "time_limit")
        val selection = "auto = ?"
        val selectionArgs = arrayOf("1")
        val orderBy = "_id"
        db.query(tableName, selectColumns, selection, selectionArgs, null, null, orderBy).use {
            it.moveToFirst()
            for (i in 0..(it.count - 1)) {
                val answerTarget = realm.createObject(AnswerTarget::class.java)
                answerTarget.number = it.getLong(1).toInt()
                answerTarget.time = it.getLong(2).toInt()

                val taskId = it.getLong(0).toInt()
                if (answerTargets.indexOfKey(taskId) <= -1) {
                    val answerTargetList = RealmList<AnswerTarget>()
                    answerTargets.put(taskId, answerTargetList)
                }
                answerTargets[taskId].add(answerTarget)
                it.moveToNext()
            }
        }
        return answerTargets
    }

    /**
     * Builds one ExamHistory per exam id and cnt pair, where TASK_HISTORY holds one row per
     * answered question of a session. The two helper passes run first on the same cursor; each
     * rewinds with moveToFirst, so this method must rewind again before its own loop.
     */
    private fun getMigrateExamHistories(db: SQLiteDatabase,
                                                    realm: Realm,
                                                    exams: SparseArray<Exam>
    ): SparseArray<RealmList<ExamHistory>> {
        val examHistories = SparseArray<RealmList<ExamHistory>>()
        val sumTimeMap = mutableMapOf<String, Int>()
        val formatter = SimpleDateFormat("yyyy'/'MM'/'dd kk':'mm", Locale.getDefault())
        val tableName = "TASK_HISTORY"
        val selectColumns = arrayOf(
            "task_id",
            "task_no",
            "done_datetime",
            "meyasu_time",
            "finished_time",
            "result",
            "cnt"
        )
        val orderBy = "_id"
        db.query(tableName, selectColumns, null, null, null, null, orderBy).use {
            val answerHistoriesMap = getMigrateAnswerHistories(it, realm, sumTimeMap)
            val answerResultsMap = getMigrateAnswerResults(it, realm)
            it.moveToFirst()
            val processed = mutableListOf<String>()
            for (i in 0..(it.count - 1)) {
                val examId = it.getLong(0).toInt()
                val historyId = it.getLong(6).toInt()
                // The session key joins exam id and cnt, e.g. task 3, cnt 2 gives "3:2"; the
                // helpers build the same string.
                val historyIdStr = examId.toString() + ":" + historyId.toString()

                // Later rows of an already built session are skipped, so its start time comes from
                // its first row in _id order.
                if (!processed.contains(historyIdStr)) {
                    // The key is always present because getMigrateAnswerHistories added every
                    // row's key before this loop.
                    val time = sumTimeMap[historyIdStr]!!
                    val examHistory = realm.createObject(ExamHistory::class.java)
                    with(examHistory) {
                        numberOfExamQuestions = exams[examId].number
                        examTime = exams[examId].time
                        startedAt = formatter.parse(it.getString(2))
                    }
                    // The end is the start plus the summed answer times in seconds, e.g. 09:00
                    // plus 30 and 45 gives 09:01:15.
                    val calendar = Calendar.getInstance()
                    val startedAt = examHistory.startedAt ?: continue
                    calendar.time = startedAt
                    calendar.add(Calendar.SECOND, time)
                    with(examHistory) {
                        endedAt = calendar.time
                        this.time = time
                        answerHistories = answerHistoriesMap[historyIdStr]
                        answerResults = answerResultsMap[historyIdStr]
                    }

                    if (examHistories.indexOfKey(examId) <= -1) {
                        val list = RealmList<ExamHistory>()
                        examHistories.put(examId, list)
                    }
                    examHistories[examId].add(examHistory)
                    processed.add(historyIdStr)
                }

                it.moveToNext()
            }
        }
        return examHistories
    }

    /**
     * Makes one AnswerHistory per cursor row, grouped by session key, and adds its finished_time
     * into sumTimeMap for that key.
     */
    private fun getMigrateAnswerHistories(
        cursor: Cursor,
        realm: Realm,
        sumTimeMap: MutableMap<String, Int>
    ): MutableMap<String, RealmList<AnswerHistory>> {
        val answerHistoriesMap = mutableMapOf<String, RealmList<AnswerHistory>>()
        cursor.moveToFirst()
        for (i in 0 .. (cursor.count -1)) {
            val examId = cursor.getLong(0).toInt()
            val historyId = cursor.getLong(6).toInt()

            val answerHistory = realm.createObject(AnswerHistory::class.java)
            answerHistory.number = cursor.getLong(1).toInt()
            answerHistory.time = cursor.getLong(4).toInt()


            // Each answer gets its own new AnswerTarget holding the row's meyasu_time, separate
            // from the exam-level targets.
            val answerTarget = realm.createObject(AnswerTarget::class.java)
            answerTarget.number = answerHistory.number
            answerTarget.time = cursor.getLong(3).toInt()
            answerHistory.answerTarget = answerTarget

            val mapId = examId.toString() + ":" + historyId.toString()
            if (!answerHistoriesMap.containsKey(mapId)) {
                answerHistoriesMap[mapId] = RealmList()
            }
            answerHistoriesMap[mapId]!!.add(answerHistory)

            if (!sumTimeMap.containsKey(mapId)) {
                sumTimeMap[mapId] = 0
            }
            sumTimeMap[mapId] = sumTimeMap[mapId]!! + answerHistory.time

            cursor.moveToNext()
        }
        return answerHistoriesMap
    }

    /**
     * Rows whose result column is null give no AnswerResult, so a session whose rows all have null
     * results gets no entry and its answerResults are set from a null lookup.
     */
    private fun getMigrateAnswerResults(cursor: Cursor, realm: Realm): MutableMap<String, RealmList<AnswerResult>> {
        val answerResultsMap = mutableMapOf<String, RealmList<AnswerResult>>()
        cursor.moveToFirst()
        for (i in 0 .. (cursor.count -1)) {
            if (!cursor.isNull(5)) {
                val examId = cursor.getLong(0).toInt()
                val historyId = cursor.getLong(6).toInt()

                val answerResult = realm.createObject(AnswerResult::class.java)
                with(answerResult) {
                    number = cursor.getLong(1).toInt()
                    // A stored 0 maps to true; any other number maps to false.
                    result = cursor.getLong(5) == 0L
                }
                val mapId = examId.toString() + ":" + historyId.toString()
                if (!answerResultsMap.containsKey(mapId)) {
                    answerResultsMap[mapId] = RealmList()
                }
                answerResultsMap[mapId]!!.add(answerResult)
            }
            cursor.moveToNext()
        }
        return answerResultsMap
    }

    /**
     * Thrown by migrateExam when sqlite_master has no TASK_MST entry.
     */
    class TableNotFoundException : RuntimeException()
}
