/*
 * Realm model of a question's target time, kept per exam and per answer.
 */
package com.solmerel.aozora.examtimer.model

import io.realm.RealmObject

open class AnswerTarget : RealmObject() {
    var number: Int = 0
    var time: Int = 0
}
