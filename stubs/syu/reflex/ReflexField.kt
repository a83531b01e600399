// Stand-in for the maker's syu.reflex library (ReflexField): reads and writes a (private) field by reflection.
// A field that cannot be found or accessed reads as null and ignores writes.
package syu.reflex

import java.lang.reflect.Field

class ReflexField<T>(cls: Class<*>, fieldName: String) {
    private val field: Field? = try {
        cls.getDeclaredField(fieldName).apply { isAccessible = true }
    } catch (e: ReflectiveOperationException) {
        null
    }

    @Suppress("UNCHECKED_CAST")
    fun getFieldValue(obj: Any?): T? = try {
        field?.get(obj) as T?
    } catch (e: Exception) {
        null
    }

    fun setField(obj: Any?, value: T) {
        try {
            field?.set(obj, value)
        } catch (e: Exception) {
        }
    }
}

/** Lets `ReflexField(cls, name)` be written without a type argument. */
fun ReflexField(cls: Class<*>, fieldName: String): ReflexField<Any?> = ReflexField<Any?>(cls, fieldName)
