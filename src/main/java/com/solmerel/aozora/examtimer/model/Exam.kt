/*
 * Realm exam keyed by id, holding its targets and session histories; the move skips exams whose
 * logicalDeletedAt is set.
 */
package com.solmerel.aozora.examtimer.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class Exam : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var number: Int = 0
    var time: Int = 0
    var answerTargets: RealmList<AnswerTarget>? = null
    var examHistories: RealmList<ExamHistory>? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var logicalDeletedAt: Date? = null
}
