/*
 * Builds request paths for a student's record pages and turns JSON record rows into Chinese
 * display text. The path builders check their inputs and throw IllegalArgumentException with a
 * user-facing message: detailPath runs path's checks first, and requireDetailIdentity runs
 * detailPath before comparing the server's reply with the request. The formatting helpers replace
 * null or empty fields with placeholder labels.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

internal object StudentRecordUi {
    val sections = linkedMapOf(
        "assessments" to "考试记录",
        "assignments" to "历史作业",
        "unstarted" to "未开始 / 未参加",
    )

    // The assignments section is shown only when the data reports at least one assignment.
    fun visibleSections(data: JSONObject): Map<String, String> {
        return sections.filterKeys { it != "assignments" || data.obj(it).optInt("total") > 0 }
    }

    fun path(studentId: String, section: String, page: Int): String {
        // The regex rejects forms toLongOrNull would accept, so "007" and "+5" both fail.
        val validId = studentId.toLongOrNull()?.takeIf { it > 0 && studentId.matches(Regex("^[1-9][0-9]*$")) }
            ?: throw IllegalArgumentException("学生身份无效，请返回学生档案。")
        if (!sections.containsKey(section) || page <= 0) throw IllegalArgumentException("记录页码无效，请刷新。")
        // Section keys are plural but query keys are singular: "assignments" with page 2 gives
        // "students/42/records?assignment_page=2".
        val pageKey = when (section) {
            "assessments" -> "assessment"
            "assignments" -> "assignment"
            else -> "unstarted"
        }
        return "students/$validId/records?${pageKey}_page=$page"
    }

    /**
     * A score of 85 shows "85 / 100分" when total_points is present, otherwise "85分".
     */
    fun score(row: JSONObject): String =
        if (row.isNull("score")) "暂无最终成绩" else "${row.str("score")}${if (!row.isNull("total_points")) " / ${row.str("total_points")}分" else "分"}"

    fun accuracy(row: JSONObject): String =
        if (row.isNull("accuracy")) "暂无可比作答" else "${row.str("accuracy")}%"

    fun detailPath(studentId: String, section: String, recordId: String): String {
        // Page 1 is only passed to reuse path's checks; the returned path is discarded.
        path(studentId, section, 1)
        // "unstarted" records have no detail path, and a record id must be exactly 26 letters or
        // digits.
        if (section !in listOf("assessments", "assignments") ||
            !recordId.matches(Regex("^[A-Za-z0-9]{26}$"))) {
            throw IllegalArgumentException("记录身份无效，请返回记录列表。")
        }
        return "students/$studentId/records/$section/$recordId"
    }

    fun requireDetailIdentity(data: JSONObject, studentId: String, section: String, recordId: String) {
        detailPath(studentId, section, recordId)
        // The kind is compared in singular form, matching the section mapping used in path.
        if (data.str("id") != recordId ||
            data.obj("student").str("id") != studentId ||
            data.str("kind") != if (section == "assessments") "assessment" else "assignment") {
            throw IllegalArgumentException("服务器返回的学生记录身份不一致，请返回档案重新查看。")
        }
    }

    fun answer(row: JSONObject, key: String): String =
        when {
            row.isNull(key) -> "未记录"
            // Multi-answer fields are joined with "、", while a blank single answer shows "未填写".
            row.optJSONArray(key) != null -> row.optJSONArray(key)!!.let { answers ->
                (0 until answers.length()).joinToString("、") { answers.optString(it) }
            }
            else -> row.str(key).ifBlank { "未填写" }
        }

    fun answerResult(row: JSONObject): String = when {
        // The reading flag is checked first, so it overrides any is_correct value.
        row.optBoolean("reading") -> "朗读按评分展示，不判断对错"
        row.isNull("is_correct") -> "暂无对错结果"
        row.optBoolean("is_correct") -> "正确"
        else -> "需加强"
    }

    /**
     * Only non-final assessments hide the score, and assignments always fall through to score.
     */
    fun detailScore(row: JSONObject): String =
        if (row.str("kind") == "assessment" && !row.optBoolean("is_final")) "尚未形成最终成绩" else score(row)

    fun questionType(value: String): String =
        TeachingUi.questionTypes[value] ?: if (value == "recognition") "认识判断" else value.ifBlank { "未记录题型" }

    /**
     * Zero or negative durations count as not recorded.
     */
    fun responseTime(row: JSONObject): String =
        if (row.isNull("response_ms") || row.optLong("response_ms") <= 0L) "未记录"
        else "${row.str("response_ms")} 毫秒"
}
