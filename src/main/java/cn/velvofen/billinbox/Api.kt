/*
 * Sends blocking OkHttp requests to the bill API. call and upload parse the reply as a JSON object
 * and raw returns its text. All three go through send, which adds the bearer token when one is set
 * and throws ApiException on non-2xx replies.
 */
package cn.velvofen.billinbox

import java.net.URLEncoder
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiException(val code: Int, message: String) : Exception(message)

/**
 * A missing "items" array gives an empty list.
 */
fun JSONObject.items() = List(optJSONArray("items")?.length() ?: 0) { getJSONArray("items").getJSONObject(it) }

class Api {
    var token = ""
    private val client = OkHttpClient()

    fun call(path: String, method: String = "GET", body: JSONObject? = null) = JSONObject(send(path, method, body?.toString()?.toRequestBody()))

    fun raw(path: String) = send(path, "GET", null)

    fun upload(name: String, bytes: ByteArray) = JSONObject(send("/imports?name=" + URLEncoder.encode(name, "UTF-8"), "POST", bytes.toRequestBody()))

    private fun send(path: String, method: String, body: RequestBody?): String {
        // The billinbox.api system property is read on every request and overrides the built-in
        // base URL.
        val request = Request.Builder().url((System.getProperty("billinbox.api") ?: BuildConfig.API_BASE_URL) + path)
            .method(method, body ?: if (method == "POST") ByteArray(0).toRequestBody() else null)
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        client.newCall(request.build()).execute().use {
            val text = it.body!!.string()
            // The message is the reply's JSON "error" field, or the HTTP reason phrase if the
            // reply has no such field.
            if (!it.isSuccessful) throw ApiException(it.code, runCatching { JSONObject(text).getString("error") }.getOrDefault(it.message))
            return text
        }
    }
}
