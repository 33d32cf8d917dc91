/*
 * Checks, without UI, how SimpleReportUi.days groups report data by day and course. Also checks
 * how StudentRecordUi builds and refuses record paths, checks a detail's identity and picks the
 * sections to show.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    @Test
    fun daysGroupNewestFirstAndKeepUnknownCoursesApart() {
        val report = JSONObject(
            """{"daily":[{"date":"2026-03-01","elapsed_seconds":0,"attempts":0,"session_count":0},{"date":"2026-03-02","attempts":4}],
            "sessions":[{"date":"2026-03-03","course_id":"C1","course":"甲","chapter_id":"1"},{"date":"2026-03-03","course":"乙"}],
            "daily_lessons":[{"date":"2026-03-03","course_id":"C1","course":"甲","chapter_id":"1","attempts":3}],
            "test_results":[{"date":"2026-03-03","course":"乙"},{"date":"2026-03-03","course_id":"C1","type":"lesson_posttest"}],
            "sentence_speech":{"data":[{"created_at":"2026-03-02 08:00:00"},{"created_at":"昨天"}]}}"""
        )
        val days = SimpleReportUi.days(report)
        // Days come newest first. The all-zero day 2026-03-01 is dropped. The speech entry whose
        // created_at is not a date lands in a trailing day with an empty date.
        assertEquals(listOf("2026-03-03", "2026-03-02", ""), days.map { it.date })
        val courses = days[0].courses
        // Entries with a course_id share one group. Entries without one each get their own
        // unresolved key, even when their titles match.
        assertEquals(listOf("id:C1", "unresolved:2", "unresolved:3"), courses.map { it.key })
        assertEquals(listOf(1, 1, 1), courses[0].let { listOf(it.lessons.size, it.sessions.size, it.tests.size) })
        assertEquals(listOf("乙", "乙"), courses.drop(1).map { it.title })
        assertEquals(4, days[1].summary.optInt("attempts"))
        // Both 2026-03-02 and the undated day get one speech entry.
        assertEquals(listOf(1, 1), days.drop(1).map { it.speech.size })
    }

    @Test
    fun recordPathsAndDetailsKeepTheirStudentSectionAndRecord() {
        val id = "01HZX3K4M5N6P7Q8R9S0T1V2W3"
        assertEquals("students/12/records?assignment_page=2", StudentRecordUi.path("12", "assignments", 2))
        // Student ids must be plain positive numbers: no sign, no leading zero, not zero, not
        // empty.
        listOf("+5", "007", "0", "", "x").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { StudentRecordUi.path(bad, "assessments", 1) }
        }
        assertThrows(IllegalArgumentException::class.java) { StudentRecordUi.path("12", "exams", 1) }
        assertThrows(IllegalArgumentException::class.java) { StudentRecordUi.path("12", "assessments", 0) }
        // Unstarted records have no detail path. A 25-character record id is refused too.
        assertThrows(IllegalArgumentException::class.java) { StudentRecordUi.detailPath("12", "unstarted", id) }
        assertThrows(IllegalArgumentException::class.java) { StudentRecordUi.detailPath("12", "assessments", id.drop(1)) }
        val answer = JSONObject().put("id", id).put("kind", "assessment").put("student", JSONObject().put("id", "12"))
        StudentRecordUi.requireDetailIdentity(answer, "12", "assessments", id)
        // A detail is refused when its student, kind or id differs from what was asked for.
        listOf(
            { StudentRecordUi.requireDetailIdentity(answer, "13", "assessments", id) },
            { StudentRecordUi.requireDetailIdentity(answer, "12", "assignments", id) },
            { StudentRecordUi.requireDetailIdentity(JSONObject(answer.toString()).put("id", "X" + id.drop(1)), "12", "assessments", id) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        val data = JSONObject().put("assignments", JSONObject().put("total", 0))
        // A section with total 0 is hidden. Assessments and unstarted are listed even though data
        // holds no entries for them.
        assertEquals(listOf("assessments", "unstarted"), StudentRecordUi.visibleSections(data).keys.toList())
    }
}
