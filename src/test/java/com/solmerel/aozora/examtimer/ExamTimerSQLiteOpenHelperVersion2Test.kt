/*
 * Checks the move from Realm into the new database. Settings come from the default shared
 * preferences, kept exams and sessions become rows with their times scaled by 1000, and a failure
 * partway leaves the tables untouched. Each test builds new.db with createNewSchema in its fresh
 * data directory, then builds realm objects with the helpers below and links them through
 * RealmLists.
 */
package com.solmerel.aozora.examtimer

import androidx.preference.PreferenceManager

import com.solmerel.aozora.examtimer.model.AnswerHistory
import com.solmerel.aozora.examtimer.model.AnswerResult
import com.solmerel.aozora.examtimer.model.AnswerTarget
import com.solmerel.aozora.examtimer.model.Exam
import com.solmerel.aozora.examtimer.model.ExamHistory

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExamTimerSQLiteOpenHelperVersion2Test {
    private val context = RuntimeEnvironment.getApplication()
    private val realm = Realm.getDefaultInstance()
    private val helper = ExamTimerSQLiteOpenHelperVersion2(context, "new.db", 1).apply { createNewSchema(writableDatabase) }

    /**
     * Dates move as epoch milliseconds: createdAt 1000 and updatedAt 2000 become created_at and
     * updated_at.
     */
    private fun exam(id: Int, number: Int, createdAt: Date?) = realm.createObject(Exam::class.java, id).apply {
        name = "Exam $id"
        this.number = number
        time = 600
        this.createdAt = createdAt
        updatedAt = Date(2000)
    }

    private fun history(deletedAt: Date?) = realm.createObject(ExamHistory::class.java).apply {
        numberOfExamQuestions = 4
        examTime = 600
        startedAt = Date(10000)
        endedAt = Date(70000)
        logicalDeletedAt = deletedAt
    }

    private fun target(number: Int, time: Int) = realm.createObject(AnswerTarget::class.java).apply {
        this.number = number
        this.time = time
    }

    private fun answer(number: Int, time: Int) = realm.createObject(AnswerHistory::class.java).apply {
        this.number = number
        this.time = time
    }

    private fun result(number: Int, result: Boolean) = realm.createObject(AnswerResult::class.java).apply {
        this.number = number
        this.result = result
    }

    private fun <E : RealmObject> listOfObjects(vararg objects: E) = RealmList<E>().apply { addAll(objects) }

    @Test
    fun movesSettingsAndKeptExamsIntoTheNewSchema() {
        // Keys map to settings columns: sound_action to operation_sound, time_up_exam to
        // exam_timeout_sound and vibrate_time_up_question to target_timeout_vibration; unset keys
        // give 0.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("pref_key_sound_action", true)
            .putBoolean("pref_key_sound_time_up_exam", false)
            .putBoolean("pref_key_vibrate_time_up_question", true)
            .commit()
        // This exam is logically deleted, so it must get no exams row.
        exam(2, 1, Date(1000)).logicalDeletedAt = Date()
        // The exam now has 3 questions; its history keeps the 4 it was taken with.
        val kept = exam(1, 3, Date(1000))
        kept.answerTargets = listOfObjects(target(1, 100), target(3, 50))
        val history = history(null)
        history.answerHistories = listOfObjects(answer(1, 0), answer(2, 30))
        history.answerResults = listOfObjects(result(1, true), result(2, false))
        // The second history is logically deleted and must get no records row.
        kept.examHistories = listOfObjects(history, history(Date()))

        helper.moveFromRealmToSQLite(realm)

        val db = helper.readableDatabase
        assertEquals(listOf("1 1 0 0 0 1 0"), db.rows("select * from settings"))
        // number 3 comes from the exam, and time 600 becomes 600000.
        assertEquals(listOf("1 Exam 1 3 600000 1000 2000"), db.rows("select * from exams"))
        assertEquals(listOf("1 1 1 100000", "2 1 3 50000"), db.rows("select * from targets"))
        // exam_number 4 comes from the history's own question count, not the exam's 3.
        assertEquals(listOf("1 1 4 600000 10000 70000"), db.rows("select * from records"))
        // answer(1, 0) gets no row; only answer 2 appears, with its 30 stored as 30000.
        assertEquals(listOf("1 1 2 30000"), db.rows("select * from answers"))
        // Questions without a target share the time left: (600 - 150) * 1000 / 2.
        assertEquals(
            listOf("1 1 1 100000 1", "2 1 2 225000 2", "3 1 3 50000 0", "4 1 4 225000 0"),
            db.rows("select * from questions")
        )
    }

    @Test
    fun aFailingExamRollsBackTheWholeMigration() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_next_action", true).commit()
        exam(1, 1, null)

        // An exam with a null createdAt and no targets makes the move throw.
        assertThrows(NullPointerException::class.java) { helper.moveFromRealmToSQLite(realm) }

        val db = helper.readableDatabase
        // next_in_timeout is still NULL although next_action was set, so the settings update was
        // rolled back together with the exam rows.
        assertEquals(listOf("1"), db.rows("select count(*) from settings where id = 1 and next_in_timeout is null"))
        assertEquals(listOf("0"), db.rows("select count(*) from exams"))
    }
}
