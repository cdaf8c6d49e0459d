// Stand-in for Realm's io.realm.RealmList: a list of model objects that sums a numeric field.
package io.realm

class RealmList<E : RealmObject> : ArrayList<E>() {
    /**
     * Truncates floating fields to Long; Realm returns Double for them.
     */
    fun sum(fieldName: String): Number = sumOf { (valueOf(fieldName, it) as Number).toLong() }
}
