/*
 * Keeps one token in private "session" preferences. read gives an empty string until a write, and
 * write applies asynchronously.
 */
package cn.velvofen.billinbox

import android.content.Context

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read() = preferences.getString("token", "")!!

    fun write(token: String) = preferences.edit().putString("token", token).apply()
}
