package com.selvero.manfen.teacher

import org.json.JSONObject

/** Rules for the one reserved write that may wait for confirmation. */
object TeacherWriteIntent {
    /**
     * Keys are 16 to 100 characters of letters, digits, '_' or '-'.
     */
    private val keyPattern = Regex("^[A-Za-z0-9_-]{16,100}$")
    /**
     * Record ids are exactly 26 letters or digits.
     */
    private val recordId = Regex("^[A-Za-z0-9]{26}$")

    /**
     * A write may be reserved or replayed only by a known teacher with a valid key; while one is
     * reserved, only that very owner, path, method, payload and key may go out.
     */
    fun validate(existing: JSONObject?, owner: String, path: String, method: String, payload: JSONObject, key: String) {
        require(owner.isNotBlank()) { "老师身份未加载，请刷新后重试。" }
        require(keyPattern.matches(key)) { "原请求身份无效，不能提交。" }
        // Payloads are compared as serialized text, not field by field.
        require(existing == null || (str(existing, "owner") == owner && str(existing, "path") == path &&
            str(existing, "method") == method && obj(existing, "payload").toString() == payload.toString() &&
            str(existing, "key") == key)) { "存在待确认的原操作，请先重试并核对原操作。" }
    }

    /** A new record must come back with its id; an action on a record must name that record. */
    fun confirmedTeachingId(path: String, result: JSONObject): String {
        val id = str(obj(result, "data"), "id")
        // For "teacher/<family>/<id>/…" the prefix is dropped, so split gives ["", id, …] and
        // index 1 is the id. A path that is just the family yields null, and any valid id passes.
        val target = TeachingUi.pendingFamily(path)?.let { path.removePrefix("teacher/$it").split('/').getOrNull(1) }
        require(recordId.matches(id) && (target == null || target == id)) { "服务器尚未确认教学记录，保留原操作，请重试核对。" }
        return id
    }

    /** A request the server refused for what it holds ends the reservation; sign-in, timeouts and throttling keep it. */
    fun clearAfterRejection(status: Int) = status in 400..499 && status !in listOf(401, 408, 429)
}
