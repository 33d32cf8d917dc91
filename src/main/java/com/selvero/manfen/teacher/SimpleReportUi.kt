/*
 * Turns report JSON into Chinese display labels and groups a report by day and course for a
 * teacher view. `days` gathers dates from daily totals, daily lessons, sessions, test results and
 * speech rows, then splits each date's lessons, sessions and tests into per-course buckets. The
 * formatting helpers turn single rows or pages from those buckets into labels. Missing or blank
 * fields give fixed "not recorded" labels instead of errors. No member keeps state, so the
 * functions can be called in any order.
 */
package com.selvero.manfen.teacher

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONObject

object SimpleReportUi {
    /**
     * Each counter is clamped at zero before adding, so a negative value in one field cannot
     * cancel time recorded in the other.
     */
    fun seconds(row: JSONObject): Long =
        row.optLong("elapsed_seconds").coerceAtLeast(0L) +
            row.optLong("device_reported_seconds").coerceAtLeast(0L)

    /**
     * For example, 3725 gives 1 hour 2 minutes 5 seconds, 65 gives 1 minute 5 seconds and 42 gives
     * only seconds. Minutes still appear when they are zero if hours are present, so 3605 shows 0
     * minutes.
     */
    fun duration(seconds: Long): String {
        if (seconds <= 0L) return "未记录"
        val hours = seconds / 3_600
        val minutes = seconds % 3_600 / 60
        val remaining = seconds % 60
        val hourPart = if (hours > 0) "${hours}小时" else ""
        val minutePart = when {
            hours > 0 -> "${minutes}分"
            minutes > 0 -> "${minutes}分"
            else -> ""
        }
        return "$hourPart$minutePart${remaining}秒"
    }

    /**
     * DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting one indexes this
     * Monday-first list. On a parse failure the raw input is returned, or a placeholder if the
     * input is blank.
     */
    fun dateLabel(value: String): String = runCatching {
        val date = LocalDate.parse(value)
        val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        "${date.monthValue}月${date.dayOfMonth}日 · ${weekdays[date.dayOfWeek.value - 1]}"
    }.getOrDefault(value.ifBlank { "日期未记录" })

    /**
     * "completed" is checked first, so it wins over an in-progress label. Unknown states fall back
     * to the row's own label.
     */
    fun status(row: JSONObject): String = when {
        row.str("state") == "completed" -> "已完成"
        row.str("state") in listOf("active", "learning", "in_progress") ||
            row.str("state_label") == "学习中" -> "未完成"
        else -> row.str("state_label").ifBlank { "完成情况未记录" }
    }

    fun answerLabel(row: JSONObject): String = when {
        row.optInt("attempts") <= 0 -> "暂无作答结果"
        // An attempt count of zero or less returns before correctness is read. An absent or null
        // correct count gets its own text instead of showing as zero.
        row.has("correct") && !row.isNull("correct") ->
            "作答${row.optInt("attempts")}次，答对${row.optInt("correct")}次"
        else -> "作答${row.optInt("attempts")}次，答对次数未提供"
    }

    fun sessionHeadline(row: JSONObject): String = listOf(
        row.str("mode_label").ifBlank { "学习记录" },
        status(row),
        "用时" + duration(seconds(row))
    ).joinToString(" · ")

    /**
     * Each part is added only when its count is positive, so a row with neither part yields an
     * empty string.
     */
    fun sessionProgress(row: JSONObject): String = buildList {
        if (row.optInt("progress_total") > 0) {
            add("进度${row.optInt("progress_completed")}/${row.optInt("progress_total")}项")
        }
        if (row.optInt("attempts") > 0) add(answerLabel(row))
    }.joinToString(" · ")

    fun lessonSummary(row: JSONObject): String =
        "词汇练习 · 作答${row.optInt("attempts")}次"

    fun linkedSummaryNote(): String = "当天汇总与学习轮次可能重叠，请勿相加"

    /**
     * The first ten characters are kept only if they parse as a date. Malformed timestamps give an
     * empty key, which `days` then treats as a date of its own.
     */
    fun speechDate(row: JSONObject): String =
        row.str("created_at").take(10)
            .takeIf { runCatching { LocalDate.parse(it) }.isSuccess }.orEmpty()

    fun speechSource(row: JSONObject): String = listOf("course", "unit", "lesson")
        .map(row::str)
        .filter(String::isNotBlank)
        .joinToString(" · ")
        .ifBlank { "课程和课时未记录" }

    /**
     * Blank fields compare equal, so two rows missing all three fields count as the same source.
     */
    fun sameSpeechSource(first: JSONObject, second: JSONObject): Boolean =
        listOf("course", "unit", "lesson").all { first.str(it) == second.str(it) }

    /**
     * Only the exact space-separated layout matches. substring(11) drops the date and the space,
     * leaving the time, while a "T" separator fails the match.
     */
    fun speechTime(row: JSONObject): String {
        return row.str("created_at")
            .takeIf { Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""").matches(it) }
            ?.substring(11)
            ?: "提交时间未记录"
    }

    fun speechStatus(row: JSONObject): String =
        row.str("status")
            .removeSuffix("（客户端回传）")
            .ifBlank { "评测状态未记录" }

    /**
     * A score is shown only for a finished evaluation with a finite, non-negative number. Values
     * between 0 and 0.005 would round to zero, so they get a "below 0.01" label instead. For
     * example, 87.5 becomes 87.50 and then "87.5", and 90.0 becomes "90" through toPlainString.
     */
    fun speechScore(row: JSONObject): String {
        val score = (row.obj("scores").opt("suggested_score") as? Number)?.toDouble()
        return when {
            speechStatus(row).startsWith("评测完成") && score != null && score.isFinite() &&
                score >= 0 ->
                if (score > 0 && score < 0.005) "本条建议分小于0.01"
                else "本条建议分" +
                BigDecimal.valueOf(score)
                    .setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString()
            else -> "未获得评分"
        }
    }

    /**
     * speechStatus strips this same marker from the status, so this note is where provenance stays
     * visible.
     */
    fun speechProvenance(row: JSONObject): String =
        if (row.str("result_provenance") == "client_reported" ||
            row.str("status").contains("客户端回传")
        ) "客户端回传，未服务端复核" else ""

    /**
     * A positive total with no rows means the current page is empty, not the selected date.
     */
    fun speechEmptyMessage(page: JSONObject): String =
        if (page.optInt("total") > 0) "当前跟读页暂无记录；可切换页码核对。"
        else "所选日期暂无已同步的学习记录"

    /**
     * current_page and last_page both default to 1, so a page without paging data disables both
     * directions.
     */
    fun speechCanPrevious(page: JSONObject): Boolean = page.optInt("current_page", 1) > 1

    fun speechCanNext(page: JSONObject): Boolean =
        page.optInt("current_page", 1) < page.optInt("last_page", 1)

    fun speechHasPages(page: JSONObject): Boolean =
        speechCanPrevious(page) || speechCanNext(page)

    fun lessonId(row: JSONObject): String =
        row.str("chapter_id").ifBlank { row.str("lesson_id") }

    /**
     * A linked title is used only when exactly one distinct non-blank title matches both ids. If
     * two titles conflict, the row's own lesson or chapter title is used.
     */
    fun lessonTitle(row: JSONObject, report: JSONObject): String {
        val id = lessonId(row)
        val courseId = row.str("course_id")
        if (id.isNotBlank() && courseId.isNotBlank()) {
            val matchedTitles = (report.rows("daily_lessons") + report.rows("chapters"))
                .filter { lessonId(it) == id && it.str("course_id") == courseId }
                .mapNotNull { lesson -> lesson.str("lesson", lesson.str("chapter")).takeIf(String::isNotBlank) }
                .distinct()
            if (matchedTitles.size == 1) return matchedTitles.single()
        }
        return row.str("lesson", row.str("chapter")).ifBlank { "课时未记录" }
    }

    fun testTitle(row: JSONObject): String = when (row.str("type")) {
        "lesson_pretest" -> "课时测前"
        "lesson_posttest" -> "课时测后"
        "chapter_simulation" -> "模拟练习"
        else -> row.str("type_label").ifBlank { "测试记录" }
    }

    fun days(report: JSONObject): List<SimpleReportDay> {
        val dailyRows = report.rows("daily")
        val dailyLessons = report.rows("daily_lessons")
        val sessions = report.rows("sessions")
        val tests = report.rows("test_results")
        val speeches = report.obj("sentence_speech").rows("data")
        // Daily rows add a date only when they hold time, attempts or sessions, while the other
        // sources add every date. A descending string sort puts ISO dates newest first.
        val dates = (
            dailyRows.filter { row ->
                seconds(row) > 0 || row.optInt("attempts") > 0 || row.optInt("session_count") > 0
            }
                .map { it.str("date") } +
                dailyLessons.map { it.str("date") } +
                sessions.map { it.str("date") } +
                tests.map { it.str("date") } +
                speeches.map(::speechDate)
            )
            .distinct()
            .sortedDescending()
        return dates.map { date ->
            val lessons = dailyLessons.filter { it.str("date") == date }
            val daySessions = sessions.filter { it.str("date") == date }
            val daySpeeches = speeches.filter { speechDate(it) == date }
            val dayTests = tests.filter { it.str("date") == date }
            // Indexes into combined: lessons first, then sessions, then tests.
            val combined = lessons + daySessions + dayTests
            // Rows without a course id get a key based on their index, so each becomes a separate
            // group.
            val courseKeys = combined.mapIndexed { index, row ->
                row.str("course_id").takeIf(String::isNotBlank)
                    ?.let { "id:$it" } ?: "unresolved:$index"
            }
            // groupBy keeps keys in first-seen order and indexes ascending, so slicing the index
            // ranges splits each group back into lessons, sessions and tests. The course name
            // comes from the group's first row.
            val courses = combined.indices.groupBy { courseKeys[it] }.map { (key, indexes) ->
                SimpleReportCourse(
                    key,
                    combined[indexes.first()].str("course").ifBlank { "课程未记录" },
                    indexes.filter { it < lessons.size }.map { combined[it] },
                    indexes.filter { it >= lessons.size && it < lessons.size + daySessions.size }
                        .map { combined[it] },
                    indexes.filter { it >= lessons.size + daySessions.size }
                        .map { combined[it] }
                )
            }
            // A date found only in non-daily sources gets an empty daily object.
            SimpleReportDay(
                date,
                dailyRows.firstOrNull { it.str("date") == date } ?: JSONObject(),
                courses,
                daySpeeches
            )
        }
    }

    fun lessonOnlyRows(course: SimpleReportCourse): List<JSONObject> =
        course.lessons.filter { lesson ->
            val id = lessonId(lesson)
            // A lesson counts as lesson-only when its id is blank or when no session in the same
            // non-blank course has the same id.
            id.isBlank() || course.sessions.none { session ->
                lessonId(session) == id &&
                    session.str("course_id") == lesson.str("course_id") &&
                    session.str("course_id").isNotBlank()
            }
        }

    /**
     * This is the complement of lessonOnlyRows: lessons that share an id and course with at least
     * one session.
     */
    fun linkedLessonRows(course: SimpleReportCourse): List<JSONObject> =
        course.lessons.filterNot(lessonOnlyRows(course)::contains)
}
