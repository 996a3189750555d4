/** Stand-in for AndroidX WorkManager's Data and workDataOf: the key-value input of a work request. */
package androidx.work

class Data(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
}

/**
 * Takes a value of any type. WorkManager's workDataOf throws IllegalArgumentException for a type
 * that Data cannot hold.
 */
fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(linkedMapOf(*pairs))
