/*
 * At launch, an existing new database file ends onCreate; otherwise the file gets its schema,
 * legacy tables are copied into the default realm inside one transaction, and the realm is then
 * written to the file. Missing legacy tables only skip the copy, so settings still move.
 */
package com.solmerel.aozora.examtimer

import android.app.Activity
import android.os.Bundle

import io.realm.Realm

/**
 * The launcher: on the first launch it moves the legacy database into Realm, then Realm into the
 * new database; once the new database exists, nothing is moved again.
 */
class MainActivity : Activity() {
    companion object {
        const val DB_NAME = "examtimer.db"
        const val DB_VERSION = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getDatabasePath(DB_NAME).exists()) return

        // Must come first, because the second helper updates the settings row that this creates.
        openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null).use(::createNewSchema)
        Realm.init(this)
        Realm.getDefaultInstance().use { realm ->
            try {
                realm.executeTransaction {
                    ExamTimerSQLiteOpenHelperVersion1.getInstance(this).use { helper -> helper.moveFromSQLiteToRealm(realm) }
                }
            } catch (e: ExamTimerSQLiteOpenHelperVersion1.TableNotFoundException) {
                // No legacy tables: there is nothing to move into Realm.
            }
            ExamTimerSQLiteOpenHelperVersion2(this, DB_NAME, DB_VERSION).use { it.moveFromRealmToSQLite(realm) }
        }
    }
}
