/*
 * Normalizes and validates a teacher's student-facing profile fields and builds the editable field
 * list. prepareProfile runs the normalizers on a copy before it is sent. savedProfile checks the
 * server's reply against the owner id and, optionally, against the requested values, throwing
 * IllegalArgumentException with a user-facing message on any mismatch.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

object TeacherProfileUi {
    /**
     * Checks isNull first so that a JSON null alias reads as an empty string.
     */
    fun alias(profile: JSONObject): String =
        if (profile.isNull("student_alias")) "" else profile.optString("student_alias", "")

    fun normalizedAlias(value: String): String? {
        // The 100 limit counts code points before trimming, so surrounding spaces count and a
        // surrogate pair counts once.
        require(value.codePointCount(0, value.length) <= 100 && value.none(Char::isISOControl)) {
            "学生展示别名最多100字，不能含控制字符。"
        }
        // Blank input such as "  " becomes null, meaning no alias.
        return value.trim().ifEmpty { null }
    }

    /**
     * A valid alias wins; otherwise student_name is used, falling back to name when it is blank.
     * An invalid stored alias throws here.
     */
    fun displayName(profile: JSONObject): String =
        normalizedAlias(alias(profile))
            ?: str(profile, "student_name").ifBlank { str(profile, "name") }

    fun normalizedName(value: String): String =
        normalizedAlias(value) ?: throw IllegalArgumentException("请填写供学生展示的姓名。")

    fun normalizedPhone(value: String): String? {
        val normalized = value.trim().ifEmpty { null }
        if (normalized != null) {
            // Eleven digits that start with 1 followed by 3–9: "13812345678" passes, "12812345678"
            // fails.
            require(Regex("^1[3-9][0-9]{9}$").matches(normalized)) {
                "学生展示电话请填11位中国大陆手机号，或留空不提供。"
            }
        }
        return normalized
    }

    fun prepareProfile(values: JSONObject): JSONObject =
        JSONObject(values.toString()).apply {
            put("student_name", normalizedName(str(this, "student_name")))
            // An empty phone or alias is stored as JSON null, so the key stays present.
            put("student_phone", normalizedPhone(str(this, "student_phone")) ?: JSONObject.NULL)
            put("student_alias", normalizedAlias(str(this, "student_alias")) ?: JSONObject.NULL)
            put("biography", str(this, "biography").trim())
            put("wechat", str(this, "wechat").trim())
        }

    fun studentFields(profile: JSONObject): List<Field> = listOf(
        Field("student_name", "学生展示姓名", str(profile, "student_name").ifBlank { str(profile, "name") }),
        Field("student_alias", "学生展示别名（选填）", alias(profile)),
        Field("student_phone", "学生展示电话（选填）", str(profile, "student_phone"), "phone"),
        Field("wechat", "微信号（选填）", str(profile, "wechat")),
        Field("biography", "个人简介", str(profile, "biography"), "multiline"),
    )

    fun savedProfile(
        result: JSONObject,
        ownerId: String,
        requestedAlias: String? = null,
        requested: JSONObject? = null,
    ): JSONObject {
        val data = result.optJSONObject("data") ?: throw IllegalArgumentException(
            "服务器尚未返回完整的本人资料，保存结果未确认，请返回后刷新核对。"
        )
        val textKeys = listOf(
            "name", "student_name", "student_phone", "student_alias", "biography", "wechat", "avatar_url",
        )
        // The id must match the non-blank ownerId and every text key must exist; the three
        // nullable keys must be null or strings.
        require(ownerId.isNotBlank() && data.optString("id") == ownerId &&
            textKeys.all(data::has) && data.opt("student_name") is String &&
            str(data, "student_name").isNotBlank() &&
            listOf("student_phone", "student_alias", "avatar_url").all {
                data.isNull(it) || data.opt(it) is String
            }
        ) {
            "服务器尚未返回完整的本人资料，保存结果未确认，请返回后刷新核对。"
        }
        requestedAlias?.let {
            require(normalizedAlias(it) == normalizedAlias(alias(data))) {
                "服务器返回的别名与本次保存不一致，请刷新核对；草稿未丢弃。"
            }
        }
        requested?.let {
            // Name and phone are normalized on both sides; biography and wechat are trimmed only
            // on the requested side.
            require(
                normalizedName(str(data, "student_name")) == normalizedName(str(it, "student_name")) &&
                    normalizedPhone(str(data, "student_phone")) == normalizedPhone(str(it, "student_phone")) &&
                    str(data, "biography") == str(it, "biography").trim() &&
                    str(data, "wechat") == str(it, "wechat").trim()
            ) { "服务器返回的学生展示资料与本次保存不一致，请刷新核对；草稿未丢弃。" }
        }
        // Returns a copy, detached from the result object.
        return JSONObject(data.toString())
    }
}
