// Stand-in for Realm's io.realm.RealmObject: the base class of the model classes, with helpers
// that read a model's field by its name for RealmQuery and RealmList.
package io.realm

import java.lang.reflect.Field

abstract class RealmObject

internal fun fieldOf(name: String, obj: Any): Field =
    obj.javaClass.getDeclaredField(name).apply { isAccessible = true }

internal fun valueOf(name: String, obj: Any): Any? = fieldOf(name, obj).get(obj)
