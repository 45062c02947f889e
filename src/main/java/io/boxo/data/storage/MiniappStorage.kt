/*
 * Gives each miniapp its own private preferences file, named from its app id. It maps arbitrary
 * values onto the typed preference setters, and reads probe each type to get them back. Writes use
 * apply, so they reach disk asynchronously.
 */
package io.boxo.data.storage

import android.content.Context

class MiniappStorage(
    context: Context,
    appId: String
) : IMiniappStorage {
    private val sp = context.getSharedPreferences(
        "BoxoSDK_MiniApp_$appId",
        Context.MODE_PRIVATE
    )

    private val editor = sp.edit()

    private fun get(key: String): Any? {
        // Tries each typed getter in turn. A getter called on a key of another type throws and is
        // skipped, so the last one to succeed wins. A stored Int comes back as an Int because only
        // getInt succeeds. A missing key lets every getter succeed with its default, so the final
        // getString leaves null.
        var value: Any? = null
        val boolValue = runCatching { sp.getBoolean(key, false) }
        if (boolValue.isSuccess) {
            value = boolValue.getOrNull()
        }

        val floatValue = runCatching { sp.getFloat(key, 0f) }
        if (floatValue.isSuccess) {
            value = floatValue.getOrNull()
        }

        val intValue = runCatching { sp.getInt(key, 0) }
        if (intValue.isSuccess) {
            value = intValue.getOrNull()
        }

        val longValue = runCatching { sp.getLong(key, 0) }
        if (longValue.isSuccess) {
            value = longValue.getOrNull()
        }

        val stringValue = runCatching { sp.getString(key, null) }
        if (stringValue.isSuccess) {
            value = stringValue.getOrNull()
        }

        return value
    }

    override fun getKeys(count: Int, offset: Int): List<String> {
        val keys = sp.all.keys.toList()
        return keys.drop(offset).take(count)
    }

    override fun set(key: String, value: Any) {
        with(editor) {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    override fun get(keys: Array<String>): Map<String, *> {
        val values = mutableMapOf<String, Any?>()
        keys.forEach { key ->
            values[key] = get(key)
        }
        return values
    }

    override fun remove(key: String) {
        editor.remove(key).apply()
    }

    override fun clear() {
        editor.clear().apply()
    }
}
