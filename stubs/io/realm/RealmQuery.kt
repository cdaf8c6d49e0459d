// Stand-in for Realm's io.realm.RealmQuery: filters the objects of one class held in memory.
package io.realm

class RealmQuery<E : RealmObject>(private val objects: List<E>) {
    fun isNull(fieldName: String) = RealmQuery(objects.filter { valueOf(fieldName, it) == null })

    /**
     * Returns a plain snapshot List, not Realm's live RealmResults.
     */
    fun findAll(): List<E> = objects
}
