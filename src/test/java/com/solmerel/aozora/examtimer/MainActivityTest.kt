/*
 * Starts the manifest's launcher under Robolectric and reads the examtimer.db it leaves. With the
 * legacy fixture it holds the settings and converted exam data; without it, only the settings.
 * setUp clears the legacy helper singleton and sets two preferences.
 */
package com.solmerel.aozora.examtimer

import android.app.Activity
import android.database.sqlite.SQLiteDatabase

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetLegacyHelper()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("pref_key_sound_time_up_exam", true)
            .putBoolean("pref_key_next_action", true)
            .commit()
    }

    /** Starts the activity that the manifest names as the launcher, as the phone's home screen does. */
    private fun launch() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, so onCreate runs the move.
        Robolectric.buildActivity(activity, intent).setup()
    }

    private fun newDatabase() = SQLiteDatabase.openDatabase(context.getDatabasePath("examtimer.db").path, null, 0)

    @Test
    fun firstLaunchMovesLegacyDataIntoTheNewDatabase() {
        createLegacyDatabase(context)
        launch()
        // The second launch finds examtimer.db and returns early; single copies of each row show
        // that nothing moved twice.
        launch()

        newDatabase().use { db ->
            assertEquals(listOf("1 0 1 0 0 0 1"), db.rows("select * from settings"))
            assertEquals(listOf("1 Math 3 600000", "2 English 2 300000"), db.rows("select id, name, number, time from exams"))
            assertEquals(listOf("1 1 1 100000", "2 2 1 120000"), db.rows("select * from targets"))
            // Durations are the legacy finished_time sums in milliseconds: 60 + 35 = 95 s, and
            // then 30 s.
            assertEquals(
                listOf("1 1 3 600000 95000", "2 1 3 600000 30000"),
                db.rows("select id, exam_id, exam_number, exam_time, ended_at - started_at from records")
            )
            assertEquals(listOf("1 1 1 60000", "2 1 2 35000", "3 2 1 30000"), db.rows("select * from answers"))
            // Exam 1 targets only question 1, so questions 2 and 3 share (600 - 100) * 1000 / 2 =
            // 250000. Legacy result 0 gives 1, result 1 gives 2, and NULL leaves session 2 at 0.
            assertEquals(
                listOf("1 1 100000 1", "1 2 250000 2", "1 3 250000 0", "2 1 100000 0", "2 2 250000 0", "2 3 250000 0"),
                db.rows("select record_id, number, target_time, result from questions")
            )
        }
    }

    @Test
    fun launchWithoutLegacyDataMovesOnlyTheSettings() {
        launch()

        newDatabase().use { db ->
            assertEquals(listOf("1 0 1 0 0 0 1"), db.rows("select * from settings"))
            // Without legacy tables the copy throws and is skipped, but the settings still move.
            assertEquals(listOf("0"), db.rows("select count(*) from exams"))
        }
    }
}
