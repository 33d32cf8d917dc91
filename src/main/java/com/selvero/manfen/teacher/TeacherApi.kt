/*
 * Wraps the teacher portal's HTTPS API, keeping the session tokens in memory and mirrored in
 * TokenVault. call builds a JSON or multipart body and sends it through raw with the current
 * access token. raw turns every non-2xx or malformed reply into an ApiFailure with a readable
 * message. On a 401, call refreshes the tokens once under a mutex and repeats the request.
 * reserveWrite and clearWrite keep a pending write intent in the vault, matched by its idempotency
 * key.
 */
package com.selvero.manfen.teacher

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class TeacherApi(context: Context) {
    private val vault = TokenVault(context)
    /**
     * Redirects are not followed, so a 3xx reply is not 2xx and raw throws it as an ApiFailure.
     * With connection retries off, each raw call sends a request, including its Idempotency-Key,
     * at most once.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    private val lock = Mutex()
    /**
     * Volatile so calls running on IO threads see tokens set by accept or clear. It starts from
     * the vault, so a saved session is still available after a restart.
     */
    @Volatile private var tokens = vault.read()

    val hasSession get() = str(tokens, "access_token").isNotBlank()
    val mustChangePassword get() = obj(tokens, "user").optBoolean("must_change_password")
    val deviceId get() = vault.deviceId
    fun pendingWrite() = vault.pending()

    suspend fun reserveWrite(
        owner: String,
        path: String,
        method: String,
        payload: JSONObject,
        key: String,
        retainedIdentity: JSONObject? = null
    ): Unit = withContext(Dispatchers.IO) {
        // The new intent is checked against the one already reserved before it is overwritten.
        val existing = vault.pending()
        TeacherWriteIntent.validate(existing, owner, path, method, payload, key)
        // Student-return paths must carry the retained identity, and every other path must not.
        // The identity is stored under "retained_identity" only when it is given.
        if (StudentReturnUi.action(path) != null) {
            val identity = checkNotNull(retainedIdentity) { "原学生身份未保存，不能提交恢复。" }
            StudentReturnUi.validateReserved(existing, owner, path, method, payload, key, identity)
        } else require(retainedIdentity == null) { "原学生身份只能用于档案恢复。" }
        vault.savePending(json(
            "owner" to owner,
            "path" to path,
            "method" to method,
            "payload" to payload,
            "key" to key
        ).also { item -> retainedIdentity?.let { item.put("retained_identity", it) } })
    }

    suspend fun clearWrite(key: String) = withContext(Dispatchers.IO) {
        // Clears only when the stored key matches, so a late clear for an older key leaves a newer
        // reservation in place.
        if (vault.pending()?.let { str(it, "key") } == key) vault.clearPending()
    }

    fun accept(data: JSONObject) {
        // The tokens are persisted before the in-memory copy changes.
        vault.save(data)
        tokens = data
    }

    fun clear() {
        tokens = null
        vault.clear()
    }

    private fun raw(path: String, method: String, body: RequestBody?, key: String?, token: String?): JSONObject {
        // Paths containing a scheme or ".." are rejected, which keeps every request under
        // /api/v1/.
        require(!path.contains("://") && !path.contains(".."))
        val request = Request.Builder()
            .url("https://www.teacher-portal.example/api/v1/$path")
            .header("Accept", "application/json")
            .header("User-Agent", "ManfenTeacherAndroid/1.0.11")
        if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
        key?.let { request.header("Idempotency-Key", it) }
        client.newCall(request.method(method, body).build()).execute().use { answer ->
            val text = answer.body?.string().orEmpty()
            // A reply that is not JSON becomes an empty object. On failure it falls back to the
            // status text, and on success it fails the data/message check below.
            val response = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!answer.isSuccessful) {
                val errors = response.optJSONObject("errors")
                // Every field's errors are flattened, with arrays expanded, duplicates removed and
                // one message per line. For example, {"name":["必填"],"phone":"必填"} yields just
                // "必填".
                val message = errors?.keys()?.asSequence()
                    ?.flatMap { field ->
                        val array = errors.optJSONArray(field)
                        if (array != null) (0 until array.length()).map(array::optString).asSequence()
                        else sequenceOf(errors.optString(field))
                    }
                    ?.toList()
                    ?.distinct()
                    ?.joinToString("\n")
                    ?: ""
                // The server's "message" is used only when errors yield nothing, and the
                // status-code text only when that is blank too.
                val fallback = str(response, "message").ifBlank {
                    when (answer.code) {
                        401 -> "登录已失效，请重新登录。"
                        403 -> "当前账号无权操作，请联系校区负责人。"
                        404 -> "内容不存在或已无权访问，请刷新后重试。"
                        429 -> "操作过于频繁，请稍后再试。"
                        else -> "服务暂时不可用（${answer.code}），请稍后重试。"
                    }
                }
                throw ApiFailure(answer.code, str(response, "code"), message.ifBlank { fallback })
            }
            // A 2xx reply must contain data or message. Otherwise it is reported as a 502 with
            // code invalid_response.
            if (!response.has("data") && !response.has("message")) {
                throw ApiFailure(502, "invalid_response", "服务器返回内容异常，请重试。")
            }
            return response
        }
    }

    suspend fun call(
        path: String,
        method: String = "GET",
        payload: JSONObject? = null,
        key: String? = null,
        authenticated: Boolean = true,
        avatar: ByteArray? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val body = when {
            method == "GET" -> null
            // Form fields are strings, so "true" and "false" are sent as "1" and "0". The image
            // goes in an "avatar" part named portrait.jpg.
            avatar != null -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                payload?.keys()?.forEach { name ->
                    val value = str(payload, name)
                        .let { item -> if (item == "true") "1" else if (item == "false") "0" else item }
                    addFormDataPart(name, value)
                }
                addFormDataPart("avatar", "portrait.jpg", avatar.toRequestBody("image/jpeg".toMediaType()))
            }.build()
            else -> (payload ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        }
        // The token is captured here so the refresh step can tell whether another call has already
        // replaced it.
        var sentToken = if (authenticated) tokens?.let { str(it, "access_token") } else null
        val failure = try {
            return@withContext raw(path, method, body, key, sentToken)
        } catch (failure: ApiFailure) {
            // Only a 401 on an authenticated, non-refresh call goes on to the refresh step;
            // everything else reaches the caller.
            if (failure.status != 401 || !authenticated || path.startsWith("auth/refresh")) throw failure
            failure
        }
        lock.withLock {
            // Refresh only if no other call has already replaced the rejected token.
            if (tokens?.let { str(it, "access_token") } == sentToken) {
                val refreshToken = str(tokens, "refresh_token")
                // Without a refresh token the original 401 is rethrown. A failed refresh call
                // propagates its own ApiFailure.
                if (refreshToken.isEmpty()) throw failure
                val refreshBody = json("refresh_token" to refreshToken, "device_id" to deviceId)
                    .toString()
                    .toRequestBody("application/json".toMediaType())
                accept(obj(raw("auth/refresh", "POST", refreshBody, null, null), "data"))
            }
        }
        // The request is repeated once with whatever token is now current, so a second 401 goes to
        // the caller.
        sentToken = tokens?.let { str(it, "access_token") }
        return@withContext raw(path, method, body, key, sentToken)
    }

}
