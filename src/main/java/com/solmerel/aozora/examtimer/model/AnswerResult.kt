/*
 * A question number and its result; the move writes true as 1 and false as 2.
 */
package com.solmerel.aozora.examtimer.model

import io.realm.RealmObject

open class AnswerResult : RealmObject() {
    var number: Int = 0
    var result: Boolean = false
}
