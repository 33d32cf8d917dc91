/*
 * Opens report and record pages, either with TeacherViewModel.open or from the reports tab. It
 * checks the request paths StandIn recorded, paging, date filters, section switches and the Page
 * each link leads to. at() signs in, opens a page and settles. today is taken in Asia/Shanghai so
 * the expected from and to dates are built from that zone's date.
 */
package com.selvero.manfen.teacher

import com.selvero.manfen.stubs.StandIn
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    /**
     * Matches any part of a recorded path, query string included.
     */
    private fun sent(part: String) = StandIn.requests().any { part in it.path }

    private fun at(page: Page) = AppDriver.signedIn().apply { vm.open(page); settle() }

    @Test
    fun recordsShowSectionsPagesAndADetailOfTheSameStudent() {
        val app = at(Page("student-records", "1")).waitFor("第1/2页")
        assertTrue(app.has("历史作业") && app.has("未开始 / 未参加"))
        app.click("下一页").waitFor("第2/2页").waitFor("分班测试")
        assertTrue(sent("students/1/records?assessment_page=2"))
        app.click("records-unstarted").waitFor("Unit 7 单元测试")
        // Unstarted rows offer no detail button, so a detail can only be opened from another
        // section.
        assertFalse(app.has("查看详情"))
        app.click("records-assignments").waitFor("第1周词汇作业")
        val id = app.vm.data.obj("assignments").rows("items").last().str("id")
        app.click("查看详情").waitFor("原任务课时")
        // The detail Page keeps the section as owner and the student as scope.
        assertEquals(Page("record-detail", id, owner = "assignments", scope = "1"), app.vm.page)
        // The same record asked for under student 2 is refused. The error is set, the data is
        // emptied and the detail is no longer shown.
        app.vm.open(Page("record-detail", id, owner = "assignments", scope = "2"))
        app.settle()
        assertTrue(app.vm.error.isNotBlank())
        assertEquals(0, app.vm.data.length())
        assertFalse(app.has("原任务课时"))
    }

    @Test
    fun studentReportFollowsSevenDaysACustomRangeAndSpeechPages() {
        val app = at(Page("report", "1", owner = "students")).waitFor("第1/2页")
        // The default range is seven days counting today. For example, on the 10th it runs from
        // the 4th to the 10th, with speech_page starting at 1.
        assertTrue(sent("students/1/report?from=${today.minusDays(6)}&to=$today&speech_page=1"))
        app.click("下一页").waitFor("第2/2页")
        assertTrue(sent("&speech_page=2"))
        app.click("自选日期").type("report-from", "${today.minusDays(20)}").type("report-to", "${today.minusDays(12)}")
        app.click("确认筛选").waitFor("I am a student.")
        // A new custom range starts speech paging again at page 1.
        assertTrue(sent("report?from=${today.minusDays(20)}&to=${today.minusDays(12)}&speech_page=1"))
        val count = StandIn.requests().size
        // A start date after the end date is refused locally. The request count does not change.
        app.click("自选日期").type("report-from", "$today").type("report-to", "${today.minusDays(1)}").click("确认筛选")
        assertTrue(app.vm.error.startsWith("请选择有效的起止日期"))
        assertEquals(count, StandIn.requests().size)
    }

    @Test
    fun reportSectionsShowProgressTestsOverviewAndRecords() {
        val app = at(Page("report", "1", owner = "students")).waitFor("第1/2页")
        app.click("分区").click("课程进度").waitFor("5 / 24")
        app.click("分区").click("测试成绩").waitFor("Lesson 6 · 课时测后")
        assertTrue(app.has("18 / 20分"))
        app.click("分区").click("学习概况").waitFor("学习天数")
        assertTrue(app.has("作答18次，答对次数未提供") && app.has("作答174次，答对132次") && app.has("84.6%"))
        app.click("跟读下一页").waitFor("第2/2页")
        assertEquals(2, app.vm.speechPage)
        app.click("其他记录 ▾").click("考试与任务记录").waitFor("考试记录")
        // The other-records menu opens the same student's records page.
        assertEquals(Page("student-records", "1"), app.vm.page)
    }

    @Test
    fun reportsTabOpensStudentAndClassReports() {
        val app = AppDriver.signedIn().click("tab-2").waitFor("查看报告")
        // The last row's id is taken because the click below hits the last "查看报告" button.
        val last = app.vm.data.rows("items").last().str("id")
        app.click("查看报告").waitFor("学习记录")
        assertEquals(Page("report", last, owner = "students"), app.vm.page)
        app.click("‹ 返回").click("班级报告").waitFor("五年级一班")
        app.click("查看报告").waitFor("周俊熙")
        assertEquals(Page("report", "1", owner = "classes"), app.vm.page)
        app.click("查看学生报告").waitFor("学习记录")
        // A student row in the class report opens that student's own report, here student 8.
        assertEquals(Page("report", "8", owner = "students"), app.vm.page)
    }
}
