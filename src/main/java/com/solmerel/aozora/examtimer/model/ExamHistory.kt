/*
 * Realm model of one session as taken, with its own question count and exam time; the move skips
 * histories whose logicalDeletedAt is set.
 */
package com.solmerel.aozora.examtimer.model

import io.realm.RealmList
import io.realm.RealmObject

import java.util.Date

open class ExamHistory : RealmObject() {
    var numberOfExamQuestions: Int = 0
    var examTime: Int = 0
    var time: Int = 0
    var answerHistories: RealmList<AnswerHistory>? = null
    var answerResults: RealmList<AnswerResult>? = null
    var startedAt: Date? = null
    var endedAt: Date? = null
    var logicalDeletedAt: Date? = null
}
