/*
 * Runs the teaching tab against StandIn: daily homework and exam drafts, preview, publish,
 * withdraw, and the per-student list. teachingTab keeps the workspace the screen loaded. draft
 * uses it to build a payload with TeachingUi.daily and send it through vm.teachingWrite, skipping
 * the form. posts() collects every teacher POST, so tests check the path used and that refused
 * drafts send nothing.
 */
package com.selvero.manfen.teacher

import com.selvero.manfen.stubs.StandIn
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeachingJobsTest {
    /**
     * Today in TeachingUi.china, the zone used for the date rules, so typed dates pass the
     * from-today rule.
     */
    private val today = LocalDate.now(TeachingUi.china)
    private var workspace = JSONObject()

    /**
     * Reassigns workspace on each call, so drafts use the data of the latest tab opened.
     */
    private fun teachingTab() = AppDriver.signedIn().click("tab-4").waitFor("布置每日作业").also { workspace = it.vm.data.obj("workspace") }

    /** A one-day homework draft sent as the create screen sends it; the app then shows its detail. */
    private fun AppDriver.draft(title: String, grade: String = "5", audience: String = "grade", student: String = "") = apply {
        // One-day draft for course C501 with one new-word lesson and no review; settle waits for
        // the write and the detail that follows.
        vm.teachingWrite("daily-homeworks", TeachingUi.daily(workspace, title, grade, audience, student, setOf("C501"), "$today", "$today", "1", "0", ""))
        settle()
    }

    private fun posts() = StandIn.requests().filter { it.method == "POST" && it.apiPath.startsWith("teacher/") }

    @Test
    fun dailyHomeworkDraftIsSavedAndPreviewed() {
        val app = teachingTab().click("布置每日作业")
            .type("task-title", "第一周词汇").click("grade-5").click("course-C501")
            .type("start", "$today").type("end", "${today.plusDays(6)}").type("new-count", "2").type("review-count", "1")
            .click("补充说明（可选）").type("instructions", "每天晚上完成")
            .click("保存草稿并预览").waitFor("发布预览")
        // The form sends the per-day counts and the optional instructions as typed.
        val sent = JSONObject(posts().single().text)
        assertEquals("teacher/daily-homeworks", posts().single().apiPath)
        assertEquals(2, sent.getInt("new_word_lessons_per_day"))
        assertEquals("每天晚上完成", sent.getString("instructions"))
        assertEquals("teaching-detail", app.vm.page.kind)
        // The preview shows the draft status, 10 recipients and the inclusive date range.
        assertTrue(app.has("草稿") && app.has("10名学生") && app.has("$today 至 ${today.plusDays(6)}"))
    }

    @Test
    fun examDraftIsSavedFromTheExamFamily() {
        // Starts at 08:00 tomorrow so it is after now at any time of day; the end is one hour
        // later.
        val start = LocalDateTime.now(TeachingUi.china).plusDays(1).withHour(8).withMinute(0).withSecond(0).withNano(0)
        val app = teachingTab().click("family-grade-exams").waitFor("布置考试").click("布置考试")
            .type("task-title", "期中考试").click("grade-5").click("course-C501").type("duration", "40")
            .type("start", "$start").type("end", "${start.plusHours(1)}").type("count-single_choice", "5").type("count-spelling", "10")
            .click("保存草稿并预览").waitFor("发布预览")
        assertEquals("teacher/grade-exams", posts().single().apiPath)
        // The new exam opens as a detail under the grade-exams owner.
        assertEquals(Page("teaching-detail", app.vm.page.id, owner = "grade-exams"), app.vm.page)
        assertTrue(app.has("单选题5道、拼写题10道") && app.has("40分钟") && app.has("暂无完成记录"))
    }

    @Test
    fun publishedExamShowsEachAttemptsStatusGradingAndScore() {
        val app = teachingTab().click("family-grade-exams").waitFor("Unit 6 单元考试").click("查看详情").waitFor("完成记录")
        listOf("已发布", "陈子涵", "已提交", "评分完成", "92", "等待评分", "作答中", "未参加").forEach { assertTrue(it, app.has(it)) }
        // Attempts without a final score or details show placeholders; the counts fix how many
        // rows lack each.
        assertEquals(2, app.texts().count { it == "暂无最终评分" })
        assertEquals(3, app.texts().count { it == "暂无" })
    }

    @Test
    fun draftIsPublishedOnlyAfterConfirmingThePreview() {
        val app = teachingTab().draft("复习作业").waitFor("发布预览").click("发布")
        // Publishing asks first, naming the 10 recipients, and cancelling sends no publish
        // request.
        assertTrue(app.has("发布后发送给10名学生。"))
        app.click("取消")
        assertTrue(posts().none { it.apiPath.endsWith("/publish") })
        app.click("发布").click("确认").waitFor("已发布")
        // The publish body carries exactly the hash of the preview the app loaded.
        val hash = JSONObject(posts().single { it.apiPath.endsWith("/publish") }.text).getString("preview_hash")
        assertEquals(app.vm.data.obj("preview").getString("hash"), hash)
        // Every recipient starts as not started.
        assertEquals(10, app.texts().count { it == "未开始" })
    }

    @Test
    fun publishedHomeworkIsWithdrawn() {
        val app = teachingTab().draft("复习作业")
        // Publishes through the view model with the preview's hash, skipping the dialog, to reach
        // the withdraw step.
        app.vm.teachingWrite("daily-homeworks", TeachingUi.publish(app.vm.data.obj("preview")), app.vm.page.id, "publish")
        app.settle()
        app.waitFor("已发布").click("撤回").click("确认").waitFor("已撤回")
        // Withdraw posts to the record's withdraw path, and the withdraw button is gone
        // afterwards.
        assertEquals("teacher/daily-homeworks/${app.vm.page.id}/withdraw", posts().last().apiPath)
        assertFalse(app.texts().contains("撤回"))
    }

    @Test
    fun draftBreakingDateOrCountRulesIsRefusedLocally() {
        // Today to seven days later spans eight days and is refused.
        val app = teachingTab().click("布置每日作业").type("task-title", "超长作业").click("grade-5")
            .type("start", "$today").type("end", "${today.plusDays(7)}").type("new-count", "1").type("review-count", "0")
            .click("保存草稿并预览")
        assertTrue(app.has("每日作业周期为1至7天。"))
        app.type("end", "$today").type("new-count", "0").click("保存草稿并预览")
        assertTrue(app.has("新词和复习至少一项大于0。"))
        // Both refusals happen on the device: no POST, and the page stays on the teaching list.
        assertTrue(posts().isEmpty())
        assertEquals("teaching", app.vm.page.kind)
    }

    @Test
    fun oneStudentsListShowsOnlyTheirTasks() {
        // One draft targets student 1 alone and one targets grade 3, so a list for student 1 must
        // leave out the second.
        val app = teachingTab().draft("陈子涵专项", audience = "one_student", student = "1").draft("三年级作业", grade = "3")
        app.vm.open(Page("teaching", "1", owner = "daily-homeworks"))
        app.waitFor("学生：陈子涵")
        // The list request for student 1 carries target_student_id=1.
        assertTrue(StandIn.requests().last { it.apiPath == "teacher/daily-homeworks" }.path.endsWith("?target_student_id=1"))
        assertTrue(app.has("陈子涵专项"))
        assertFalse(app.has("三年级作业"))
    }
}
