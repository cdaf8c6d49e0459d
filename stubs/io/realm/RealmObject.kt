// Stand-in for Realm's io.realm.RealmObject: the base class of the model classes, with a helper
// that reads a model's field by its name for RealmQuery and RealmList.
package io.realm

/**
 * Empty here, lacking Realm's isValid, deleteFromRealm and other members.
 */
abstract class RealmObject

internal fun valueOf(name: String, obj: Any): Any? =
    obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)
