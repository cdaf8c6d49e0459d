// Stand-in for Realm's io.realm.Realm, whose native library cannot load under Robolectric: a realm
// held in memory, whose objects live until it is closed, with the members that this app calls.
package io.realm

import android.content.Context

import io.realm.annotations.PrimaryKey

import java.io.Closeable

class Realm private constructor() : Closeable {
    private val objects = mutableListOf<RealmObject>()

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /**
     * Real Realm throws outside a write transaction; this stub never checks.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>): E =
        clazz.getDeclaredConstructor().newInstance().also { objects.add(it) }

    /** Creates an object whose @PrimaryKey field holds the given value. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        val field = clazz.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }.apply { isAccessible = true }
        return createObject(clazz).also { field.set(it, primaryKeyValue) }
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(objects.filterIsInstance(clazz))

    /**
     * No rollback here, unlike Realm, which cancels the transaction when the block throws.
     */
    fun executeTransaction(transaction: Transaction) = transaction.execute(this)

    override fun close() = objects.clear()

    companion object {
        /** The in-memory realm keeps no file, so the app's context is not needed. */
        @JvmStatic
        fun init(context: Context) {}

        @JvmStatic
        fun getDefaultInstance() = Realm()
    }
}
