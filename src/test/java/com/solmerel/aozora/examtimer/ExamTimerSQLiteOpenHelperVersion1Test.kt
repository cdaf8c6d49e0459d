/*
 * Checks the copy from the legacy tables into Realm against the createLegacyDatabase fixture, and
 * the exception thrown when those tables are absent. The helper singleton is cleared before each
 * test, so getInstance binds to that test's context.
 */
package com.solmerel.aozora.examtimer

import com.solmerel.aozora.examtimer.model.Exam

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ExamTimerSQLiteOpenHelperVersion1Test {
    private val context = RuntimeEnvironment.getApplication()
    private val realm = Realm.getDefaultInstance()

    @Before
    fun setUp() = resetLegacyHelper()

    @Test
    fun movesExamsTargetsAndHistoriesIntoRealm() {
        createLegacyDatabase(context)
        ExamTimerSQLiteOpenHelperVersion1.getInstance(context).moveFromSQLiteToRealm(realm)

        val exams = realm.where(Exam::class.java).findAll()
        assertEquals(listOf("1 Math 3 600", "2 English 2 300"), exams.map { "${it.id} ${it.name} ${it.number} ${it.time}" })
        // Exam 1's detail row with auto 0 is left out of its targets.
        assertEquals(listOf("1 100"), exams[0].answerTargets!!.map { "${it.number} ${it.time}" })
        assertEquals(listOf("1 120"), exams[1].answerTargets!!.map { "${it.number} ${it.time}" })
        // An exam without history rows keeps a null list, not an empty one.
        assertNull(exams[1].examHistories)

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
        val histories = exams[0].examHistories!!.map {
            // time sums the session's finished_time values, 60 + 35 = 95, and endedAt is startedAt
            // plus that: 13:07:00 + 95 s = 13:08:35.
            listOf(it.numberOfExamQuestions, it.examTime, format.format(it.startedAt!!), format.format(it.endedAt!!), it.time).joinToString(" ")
        }
        // "24:00" is midnight at the start of the same date.
        assertEquals(listOf("3 600 2020/04/05 13:07:00 2020/04/05 13:08:35 95", "3 600 2020/04/06 00:00:00 2020/04/06 00:00:30 30"), histories)
        val first = exams[0].examHistories!![0]
        // Each answer's target comes from its own row's task_no and meyasu_time, so question 2
        // gets time 0, not its detail row's 50.
        assertEquals(
            listOf("1 60 1 100", "2 35 2 0"),
            first.answerHistories!!.map { "${it.number} ${it.time} ${it.answerTarget!!.number} ${it.answerTarget!!.time}" }
        )
        // A stored result 0 means true, anything else false, and NULL no result at all.
        assertEquals(listOf("1 true", "2 false"), first.answerResults!!.map { "${it.number} ${it.result}" })
        // The second session's only row has a NULL result, so answerResults stays null.
        assertNull(exams[0].examHistories!![1].answerResults)
    }

    @Test(expected = ExamTimerSQLiteOpenHelperVersion1.TableNotFoundException::class)
    fun withoutLegacyTablesThrowsTableNotFound() {
        ExamTimerSQLiteOpenHelperVersion1.getInstance(context).moveFromSQLiteToRealm(realm)
    }
}
