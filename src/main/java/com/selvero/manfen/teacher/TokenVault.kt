package com.selvero.manfen.teacher

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * The session token bag, this install's device id and the one reserved write, in private
 * preferences. clear drops the session only: a reserved write outlives a logout.
 */
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("teacher_vault", Context.MODE_PRIVATE)

    /**
     * Created and stored on first read, then reused by this install.
     */
    val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /**
     * A stored value that isn't valid JSON makes JSONObject throw here.
     */
    fun read(): JSONObject? = prefs.getString("session", null)?.let(::JSONObject)
    fun save(data: JSONObject) = prefs.edit().putString("session", data.toString()).apply()
    fun clear() = prefs.edit().remove("session").apply()

    fun pending(): JSONObject? = prefs.getString("pending", null)?.let(::JSONObject)
    /**
     * Only one reserved write is held. Saving another replaces it.
     */
    fun savePending(item: JSONObject) = prefs.edit().putString("pending", item.toString()).apply()
    fun clearPending() = prefs.edit().remove("pending").apply()
}
