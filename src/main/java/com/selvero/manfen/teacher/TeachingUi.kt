/*
 * Turns server status codes and timestamps into Chinese display text, and checks teacher form
 * input before building JSON request bodies for daily homework and exams. Both builders first run
 * common, which checks the title, grade, audience and student against the workspace JSON, and then
 * add fields specific to their family. Numeric fields go through count. publish reduces a server
 * preview to a body that carries only its hash. path and pendingFamily build and recognise request
 * paths under teacher/.
 */
package com.selvero.manfen.teacher

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal object TeachingUi {
    /**
     * family, path and pendingFamily all check against this list.
     */
    val families = listOf("daily-homeworks", "grade-exams")
    /**
     * A linked map keeps insertion order, so exam builds its per-type counts in this order, and
     * only these keys are accepted from the form.
     */
    val questionTypes = linkedMapOf(
        "single_choice" to "单选题",
        "multiple_choice" to "多选题",
        "true_false" to "判断题",
        "fill_blank" to "填空题",
        "short_answer" to "简答题",
        "spelling" to "拼写题",
        "dictation" to "听写题",
        "sentence_cloze" to "例句填空题",
        "collocation" to "搭配题",
        "meaning_discrimination" to "词义辨析题",
        "sentence_reading" to "句子朗读",
        "sentence_english_to_chinese" to "整句英译中",
        "sentence_chinese_to_english" to "整句中译英",
    )
    /**
     * Used for the today and now defaults and for every timestamp conversion.
     */
    val china: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * Unknown values throw IllegalArgumentException, so label's else branch can only be reached by
     * grade-exams.
     */
    fun family(value: String): String {
        require(value in families) { "教学入口不存在，请刷新。" }
        return value
    }

    fun label(value: String) = when (family(value)) {
        "daily-homeworks" -> "每日作业"
        else -> "考试"
    }

    fun taskStatus(value: String) = when (value) {
        "published" -> "已发布"
        "draft" -> "草稿"
        "withdrawn" -> "已撤回"
        "" -> "状态未记录"
        else -> value
    }

    fun dayStatus(value: String) = when (value) {
        "not_started" -> "未开始"
        "in_progress" -> "进行中"
        "completed" -> "已完成"
        "missed" -> "未达标"
        else -> value
    }

    /**
     * Returns a yyyy-MM-dd string, with fixed fallbacks for blank input and for unparseable input.
     */
    fun dailyDate(value: String): String {
        if (value.isBlank()) return "未记录日期"
        return runCatching {
            val text = value.trim()
            if (Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$").matches(text)) {
                // A plain calendar date is kept as is; only timestamps are converted to China time.
                LocalDate.parse(text).toString()
            } else {
                // A timestamp at 20:00 with offset Z is 04:00 the next day at UTC+8, so it shows
                // as the following date.
                OffsetDateTime.parse(text).atZoneSameInstant(china).toLocalDate().toString()
            }
        }.getOrDefault("日期异常，请刷新")
    }

    fun time(value: String): String {
        if (value.isBlank()) return "未记录"
        return runCatching {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            OffsetDateTime.parse(value).atZoneSameInstant(china).format(formatter)
        }.getOrDefault(value.replace('T', ' ').take(19))
    }

    fun attemptStatus(value: String) = when (value) {
        "in_progress" -> "作答中"
        "submitted" -> "已提交"
        "auto_submitted" -> "自动交卷"
        "abandoned" -> "未参加"
        else -> value
    }

    fun gradingStatus(value: String) = when (value) {
        "pending", "SYSTEM_GRADING" -> "等待评分"
        "SYSTEM_GRADING_RETRY" -> "等待评分重试"
        "SYSTEM_GRADING_FAILED", "failed" -> "评分失败"
        "processing" -> "评分中"
        "SYSTEM_GRADED", "completed" -> "评分完成"
        "NOT_REQUIRED" -> "无需系统评分"
        "" -> "暂无最终评分"
        else -> value
    }

    /**
     * JSONObject key order is not fixed, so the result is sorted. Numeric grades come first in
     * ascending order, then high, then any other key. For example, keys 9, high and 3 come out as
     * 3, 9, high. Grades 1 and 2 are dropped.
     */
    fun grades(workspace: JSONObject): List<Pair<String, String>> {
        val values = workspace.obj("grades")
        return values.keys().asSequence().toList()
            .map { it to values.str(it) }
            .filter { (grade, _) -> grade !in listOf("1", "2") }
            .sortedBy { it.first.toIntOrNull() ?: if (it.first == "high") Int.MAX_VALUE - 1 else Int.MAX_VALUE }
    }

    /**
     * The grade is checked here but not stored, because daily stores it as grade and exam as
     * teaching_grade. target_student_id stays null for whole-grade tasks.
     */
    private fun common(workspace: JSONObject, title: String, grade: String, audience: String, student: String, instructions: String): JSONObject {
        require(title.trim().length in 1..160) { "请填写名称，最多160字。" }
        require(grades(workspace).any { it.first == grade }) { "请先选择年级。" }
        require(audience in listOf("grade", "one_student")) { "请选择布置对象。" }
        val studentId = if (audience == "one_student") {
            val id = student.toLongOrNull() ?: error("请选择一名学生。")
            // Matches on string form, so the parsed Long must equal the row id exactly. An id of
            // 07 parses as 7 and is rejected unless a row says 7.
            require(workspace.rows("students").any { it.str("id") == id.toString() }) { "请选择当前列表中的本人学生。" }
            id
        } else null
        require(instructions.length <= 2000) { "补充说明最多2000字。" }
        return json(
            "title" to title.trim(),
            "audience_mode" to audience,
            "target_student_id" to studentId,
            "instructions" to instructions,
        )
    }

    private fun count(input: String, maximum: Int, label: String): Int {
        // Allows 0 or up to four digits without a leading zero, so toInt cannot overflow before
        // the range check. Input such as 01 or -1 is rejected.
        require(input.matches(Regex("^(0|[1-9][0-9]{0,3})$"))) { "$label 请填写整数。" }
        return input.toInt().also { require(it in 0..maximum) { "$label 应为0至$maximum。" } }
    }

    fun daily(workspace: JSONObject, title: String, grade: String, audience: String, student: String, courses: Set<String>, start: String, end: String, newCount: String, reviewCount: String, instructions: String, today: LocalDate = LocalDate.now(china)): JSONObject {
        val payload = common(workspace, title, grade, audience, student, instructions)
        val startDate = runCatching { LocalDate.parse(start) }.getOrNull()
        val endDate = runCatching { LocalDate.parse(end) }.getOrNull()
        require(startDate != null && endDate != null && !startDate.isBefore(today) && !endDate.isBefore(startDate)) { "请选择今天起有效的起止日期。" }
        // A difference of 0 to 6 days counts both ends inclusively, so equal start and end dates
        // make a one-day task.
        require(ChronoUnit.DAYS.between(startDate, endDate) in 0..6) { "每日作业周期为1至7天。" }
        val new = count(newCount, 1000, "每天新词课时数")
        val review = count(reviewCount, 1000, "每天复习课时数")
        require(new + review > 0) { "新词和复习至少一项大于0。" }
        // An empty course set passes. Sorting gives the array a stable order for identical
        // selections.
        require(courses.size <= 100 && courses.all { id -> workspace.rows("courses").any { it.str("id") == id } }) { "作业课程身份无效。" }
        return payload
            .put("grade", grade)
            .put("course_ids", JSONArray(courses.sorted()))
            .put("start_date", start)
            .put("end_date", end)
            .put("new_word_lessons_per_day", new)
            .put("review_lessons_per_day", review)
    }

    fun exam(workspace: JSONObject, title: String, grade: String, audience: String, student: String, course: String, duration: String, start: String, end: String, counts: Map<String, String>, instructions: String, now: LocalDateTime = LocalDateTime.now(china)): JSONObject {
        val payload = common(workspace, title, grade, audience, student, instructions)
        require(workspace.rows("courses").any { it.str("id") == course }) { "请选择已授权的考试课程。" }
        val minutes = count(duration, 600, "整卷时长")
        require(minutes >= 1) { "整卷时长最少1分钟。" }
        // Input is read as a local China time with no offset, and compared with now in the same
        // zone.
        val startTime = runCatching { LocalDateTime.parse(start) }.getOrNull()
        val endTime = runCatching { LocalDateTime.parse(end) }.getOrNull()
        require(startTime != null && endTime != null && !startTime.isBefore(now) && endTime.isAfter(startTime)) { "开始时间不能早于现在，截止时间须晚于开始时间。" }
        require(counts.keys.all { it in questionTypes }) { "题型不存在，请刷新。" }
        // Every type gets a value, and missing ones count as 0. Each type allows up to 100, but
        // the total must still be between 1 and 100.
        val parsed = questionTypes.keys.associateWith { count(counts[it] ?: "0", 100, "${questionTypes[it]}题数") }
        require(parsed.values.sum() in 1..100) { "题目总数应为1至100道。" }
        return payload
            .put("teaching_grade", grade)
            .put("course_id", course)
            .put("duration_minutes", minutes)
            .put("starts_at", startTime.atZone(china).toOffsetDateTime().toString())
            .put("due_at", endTime.atZone(china).toOffsetDateTime().toString())
            .put("question_type_counts", JSONObject(parsed))
            .put("assessment_type", "exam")
    }

    fun publish(preview: JSONObject): JSONObject {
        val hash = preview.str("hash")
        // Publishing requires a 64-character lowercase hex hash and a non-null recipient_count
        // from the preview.
        require(hash.matches(Regex("^[a-f0-9]{64}$")) && preview.has("recipient_count") && !preview.isNull("recipient_count")) { "服务器尚未提供有效的发布预览，请刷新，不能直接发布。" }
        return json("preview_hash" to hash)
    }

    fun path(family: String, id: String = "", action: String = ""): String {
        family(family)
        // An id must be exactly 26 ASCII letters or digits, and an action is only allowed together
        // with an id.
        if (id.isNotEmpty()) require(id.matches(Regex("^[A-Za-z0-9]{26}$"))) { "教学记录编号无效。" }
        if (action.isNotEmpty()) require(id.isNotEmpty() && action in listOf("publish", "withdraw")) { "教学操作无效。" }
        return "teacher/$family" + (if (id.isEmpty()) "" else "/$id") + (if (action.isEmpty()) "" else "/$action")
    }

    /**
     * The trailing slash in the prefix test stops teacher/daily-homeworksX from matching
     * daily-homeworks.
     */
    fun pendingFamily(path: String): String? = families.firstOrNull { family ->
        path == "teacher/$family" || path.startsWith("teacher/$family/")
    }
}
