/*
 * Tests TeachingUi's payload builders and paths as plain JVM code against a fixed workspace, day
 * and time, so the from-today and from-now rules give the same result on every run. refused
 * compares the exact message thrown, so the user-facing texts are part of what is checked.
 */
package com.selvero.manfen.teacher

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TeachingRulesTest {
    /**
     * Grades 1 and 5, one student with id 12, and one course C501 that belongs to grade 5.
     */
    private val workspace = json(
        "grades" to json("1" to "一年级", "5" to "五年级"),
        "students" to JSONArray(listOf(json("id" to "12", "name" to "陈子涵"))),
        "courses" to JSONArray(listOf(json("id" to "C501", "grade" to "5"))),
    )
    /**
     * Fixed clock passed in as today and now; exam times are checked against now to the minute.
     */
    private val today = LocalDate.of(2026, 5, 10)
    private val now = LocalDateTime.of(2026, 5, 10, 9, 30)

    /**
     * Any exception type passes, but its message must match exactly.
     */
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(Exception::class.java) { block() }.message)

    /**
     * The defaults make a valid seven-day draft: start today, end six days later, one new lesson.
     */
    private fun daily(start: String = "2026-05-10", end: String = "2026-05-16", new: String = "1", review: String = "0", grade: String = "5", audience: String = "grade", student: String = "") =
        TeachingUi.daily(workspace, " 作业 ", grade, audience, student, setOf("C501"), start, end, new, review, "", today)

    private fun exam(start: String = "2026-05-10T09:30", end: String = "2026-05-10T10:30", counts: Map<String, String> = mapOf("spelling" to "5"), duration: String = "30") =
        TeachingUi.exam(workspace, "考试", "5", "grade", "", "C501", duration, start, end, counts, "", now)

    @Test
    fun dailyHomeworkKeepsDatesWithinSevenDaysFromChinaTodayAndCountsInRange() {
        val payload = daily()
        // The title is trimmed.
        assertEquals("作业", payload.getString("title"))
        assertEquals(1, payload.getInt("new_word_lessons_per_day"))
        // Zero new lessons is allowed when review is above zero.
        assertEquals(0, daily(end = "2026-05-10", new = "0", review = "3").getInt("new_word_lessons_per_day"))
        // A start before today, an end before the start, or a date not in ISO form all give the
        // same message.
        refused("请选择今天起有效的起止日期。") { daily(start = "2026-05-09") }
        refused("请选择今天起有效的起止日期。") { daily(start = "2026-05-12", end = "2026-05-11") }
        refused("请选择今天起有效的起止日期。") { daily(start = "2026/05/10") }
        // Start to seven days later is eight days, one too many.
        refused("每日作业周期为1至7天。") { daily(end = "2026-05-17") }
        // Counts must be plain integers: no leading zero, not empty, at most 1000.
        refused("每天新词课时数 请填写整数。") { daily(new = "01") }
        refused("每天复习课时数 请填写整数。") { daily(review = "") }
        refused("每天新词课时数 应为0至1000。") { daily(new = "1001") }
        refused("新词和复习至少一项大于0。") { daily(new = "0") }
    }

    @Test
    fun audienceNeedsAListedGradeAndOneListedStudent() {
        // The student id is parsed as a number, so 012 becomes 12L.
        assertEquals(12L, daily(audience = "one_student", student = "012").get("target_student_id"))
        // A grade audience sends target_student_id as null.
        assertEquals(true, daily().isNull("target_student_id"))
        // Grade 1 is listed but refused while the course set holds only C501, a grade 5 course.
        refused("请先选择年级。") { daily(grade = "1") }
        refused("请选择一名学生。") { daily(audience = "one_student") }
        // Student 13 isn't in the workspace list.
        refused("请选择当前列表中的本人学生。") { daily(audience = "one_student", student = "13") }
    }

    @Test
    fun examNeedsFutureTimesAndOneToHundredQuestions() {
        val payload = exam(counts = mapOf("single_choice" to "60", "spelling" to "40"))
        // Times are sent with the +08:00 offset.
        assertEquals("2026-05-10T09:30+08:00", payload.getString("starts_at"))
        // Counts are written in the order of TeachingUi.questionTypes.
        assertEquals(TeachingUi.questionTypes.keys.toList(), payload.getJSONObject("question_type_counts").keys().asSequence().toList())
        // A start one minute before now, or an end equal to the start, is refused.
        refused("开始时间不能早于现在，截止时间须晚于开始时间。") { exam(start = "2026-05-10T09:29") }
        refused("开始时间不能早于现在，截止时间须晚于开始时间。") { exam(end = "2026-05-10T09:30") }
        // The total must be 1 to 100: 60 + 40 passes, 60 + 41 = 101 fails.
        refused("题目总数应为1至100道。") { exam(counts = emptyMap()) }
        refused("题目总数应为1至100道。") { exam(counts = mapOf("single_choice" to "60", "spelling" to "41")) }
        refused("题型不存在，请刷新。") { exam(counts = mapOf("essay" to "5")) }
        refused("拼写题题数 请填写整数。") { exam(counts = mapOf("spelling" to "")) }
        refused("整卷时长最少1分钟。") { exam(duration = "0") }
    }

    @Test
    fun publishSendsOnlyAValidPreviewHashToAValidTaskPath() {
        val hash = "a".repeat(64)
        val id = "01HZX3K8Q4V6N2M7P9R5T1W3Y8"
        // A 64-character lowercase hash with any recipient_count, 0 included, gives a body holding
        // only preview_hash.
        assertEquals(json("preview_hash" to hash).toString(), TeachingUi.publish(json("hash" to hash, "recipient_count" to 0)).toString())
        val stale = "服务器尚未提供有效的发布预览，请刷新，不能直接发布。"
        // An uppercase hash, a null recipient_count or a missing one counts as no valid preview.
        refused(stale) { TeachingUi.publish(json("hash" to hash.uppercase(), "recipient_count" to 3)) }
        refused(stale) { TeachingUi.publish(json("hash" to hash, "recipient_count" to null)) }
        refused(stale) { TeachingUi.publish(json("hash" to hash)) }
        assertEquals("teacher/grade-exams/$id/withdraw", TeachingUi.path("grade-exams", id, "withdraw"))
        assertEquals("teacher/daily-homeworks", TeachingUi.path("daily-homeworks"))
        // Record ids must have full length; one character short is refused.
        refused("教学记录编号无效。") { TeachingUi.path("daily-homeworks", id.drop(1), "publish") }
        // An action without an id is refused, as are the delete action and an unknown family.
        refused("教学操作无效。") { TeachingUi.path("daily-homeworks", action = "publish") }
        refused("教学操作无效。") { TeachingUi.path("daily-homeworks", id, "delete") }
        refused("教学入口不存在，请刷新。") { TeachingUi.path("homeworks") }
    }
}
