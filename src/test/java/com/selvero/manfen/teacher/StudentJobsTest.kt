/*
 * Drives the teacher app's student screens under Robolectric, with StandIn answering API calls and
 * recording each request, so each test checks both the screen and what was posted. AppDriver
 * chains clicks, typing and waits on visible text, and vm exposes the page, the loaded data and
 * any pending paid write. Money checks compare StandIn.balance() and StandIn.charges against
 * start. posts() picks the recorded POSTs for one API path. In the paid flows billing_confirmed is
 * ticked before submitting, and changing the form after ticking makes the submit send nothing.
 */
package com.selvero.manfen.teacher

import com.selvero.manfen.stubs.StandIn
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentJobsTest {
    /**
     * Teacher balance in cents that the money assertions start from; one ¥600.00 creation should
     * leave start - 60_000.
     */
    private val start = 500_000L

    /**
     * Names of the rows loaded under items, in list order, used to count pages and check filters.
     */
    private fun AppDriver.names() = vm.data.rows("items").map { it.str("name") }

    /**
     * Fills the create form for a grade 5 student and waits for the ¥600.00 quote, leaving billing
     * unticked so each test decides when to confirm.
     */
    private fun AppDriver.createForm(): AppDriver =
        click("创建学生").type("name", "林小雨").type("phone", "13900000099").click("student_grade-5").waitFor("¥600.00")

    /**
     * Recorded POSTs whose apiPath (no /api/v1/ prefix, no query) equals path, oldest first.
     */
    private fun posts(path: String) = StandIn.requests().filter { it.method == "POST" && it.apiPath == path }

    @Test
    fun listSearchesFiltersAndLoadsTheNextPage() {
        val app = AppDriver.signedIn().waitFor("退课学生")
        // The first page holds 20 rows.
        assertEquals(20, app.names().size)
        app.click("加载更多")
        // Loading more appends the remaining 6, and the button is gone once nothing is left.
        assertEquals(26, app.names().size)
        assertFalse(app.has("加载更多"))
        app.type("student-search", "1390000002").click("搜索")
        // A 10-digit phone prefix keeps only the students whose phones start with it, ids 20 to 26
        // here.
        assertEquals((20..26).map { it.toString() }, app.vm.data.rows("items").map { it.str("id") })
        app.click("status-archived")
        assertEquals(listOf("孔嘉怡", "曹子轩"), app.names())
        assertTrue(app.has("曹子轩"))
        // The status filter keeps the search, so the last list request carries both query
        // parameters.
        assertTrue(StandIn.requests().last().path.endsWith("search=1390000002&status=archived"))
    }

    @Test
    fun aStudentOpensWithItsAccountsAndEntries() {
        // The detail page counts as loaded once its number MF00003 is visible.
        val app = AppDriver.signedIn().waitFor("退课学生").type("student-search", "刘思远").click("搜索").click("刘思远").waitFor("MF00003")
        assertEquals(Page("student", "3"), app.vm.page)
        listOf("13900000003", "在读", "五年级", "雅思").forEach { assertTrue(it, app.has(it)) }
        // Each entry must open its own page for student 3, and back must return to the same detail
        // before the next entry is tried.
        mapOf(
            "学习记录" to Page("student-records", "3"),
            "学习报告" to Page("report", "3", owner = "students"),
            "courses-ielts" to Page("courses", "3", owner = "ielts"),
            "教学任务" to Page("teaching", "3", owner = "daily-homeworks"),
        ).forEach { (entry, page) ->
            app.click(entry)
            assertEquals(page, app.vm.page)
            app.click("‹ 返回").waitFor("MF00003")
        }
    }

    @Test
    fun creatingAStudentChargesTheConfirmedQuoteAndOpensTheStudent() {
        val app = AppDriver.signedIn().waitFor("退课学生").createForm()
        app.click("billing_confirmed").click("提交").waitFor("学生已创建")
        assertEquals(Page("student", "29"), app.vm.page)
        assertTrue(app.has("MF00029") && app.has("林小雨"))
        // One grade 5 creation charges the confirmed 60_000 cents exactly once.
        assertEquals(start - 60_000, StandIn.balance())
        assertEquals(1, StandIn.charges)
        assertNull(app.vm.pendingWrite)
        val sent = posts("teacher/students").single()
        // The body's request_key must equal the Idempotency-Key header, the key the replay test
        // relies on to match both attempts.
        assertEquals(sent.header("Idempotency-Key"), JSONObject(sent.text).str("request_key"))
    }

    @Test
    fun buyingAnotherGradeAndRenewingChargeEach() {
        val app = AppDriver.signedIn().waitFor("退课学生").click("孙可馨").waitFor("MF00007")
        app.click("购买其他年级").waitFor("三年级")
        // The purchase form leaves out grade 5, which the student already holds.
        assertFalse(app.has("五年级"))
        app.click("student_grade-3").waitFor("¥600.00").click("billing_confirmed").click("提交").waitFor("已购买")
        assertTrue(app.has("三年级"))
        // 90 days is refused below the 180-day minimum.
        app.click("renew-5").waitFor("¥600.00").type("valid_days", "90").waitFor("请选择至少 180 天")
        app.type("valid_days", "360").waitFor("¥1000.00").click("billing_confirmed").click("提交").waitFor("已续费")
        // Grade 3 at 60_000 plus 360 days at 100_000 makes 160_000 in total.
        assertEquals(start - 160_000, StandIn.balance())
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        val fifth = app.vm.data.rows("grade_accounts").single { it.str("grade") == "5" }
        // Only the date part of expires_at is compared, in the Asia/Shanghai day, so the time of
        // day doesn't matter: grade 5 must now expire 480 days from today.
        assertTrue(fifth.str("expires_at").startsWith(today.plusDays(480).toString()))
    }

    @Test
    fun archivingReturnsToTheListWithoutTheStudent() {
        val app = AppDriver.signedIn().waitFor("退课学生").click("孙可馨").waitFor("MF00007")
        // Archiving needs two confirmations, the submit and the read-and-confirm dialog.
        app.click("办理退课").click("提交").click("已阅读，确认提交").waitFor("学生已退课")
        assertEquals(Page("students"), app.vm.page)
        // The list is then the root page, with no back step left.
        assertFalse(app.vm.canBack)
        assertFalse("孙可馨" in app.names())
        assertEquals(true, JSONObject(posts("teacher/students/7/archive").single().text).opt("confirmed"))
    }

    @Test
    fun withdrawnStudentsAreFoundByPhoneAndRestoredOrRepurchased() {
        val app = AppDriver.signedIn().waitFor("退课学生").click("查找退课学生")
        // A 10-digit phone is refused on the device, and no lookup request is sent.
        app.type("return-phone", "1390000002").click("查找原学生档案").waitFor("请输入原学生的11位手机号。")
        assertTrue(posts("teacher/students/return/lookup").isEmpty())
        // Student 27's restore shows a ¥300.00 charge.
        app.type("return-phone", "13900000027").click("查找原学生档案").waitFor("孔嘉怡").click("查看原档案及恢复规则").waitFor("¥300.00")
        app.click("核对扣回并恢复原套餐").click("return-billing-confirm").waitFor("原学生档案已恢复")
        assertEquals(Page("student", "27"), app.vm.page)
        assertTrue(app.has("在读"))
        app.click("‹ 返回").click("查找退课学生").type("return-phone", "13900000028").click("查找原学生档案").waitFor("曹子轩")
        // Student 28 is restored with grade 6 for 180 days at ¥600.00; with the ¥300.00 before,
        // that makes 90_000.
        app.click("查看原档案及恢复规则").click("return-grade-6").click("return-days-180").waitFor("¥600.00")
        app.click("核对扣款并恢复原档案").click("return-billing-confirm").waitFor("原学生档案已恢复")
        assertEquals(Page("student", "28"), app.vm.page)
        assertEquals(start - 90_000, StandIn.balance())
    }

    @Test
    fun aPaidWriteWhoseAnswerIsLostIsReplayedOnceAndChargedOnce() {
        val app = AppDriver.signedIn().waitFor("退课学生").createForm()
        // StandIn performs the next create POST but answers 503, so the charge is booked while the
        // app sees a failure.
        StandIn.loseNextAnswer("POST", "teacher/students")
        app.click("billing_confirmed").click("提交").waitFor("重试并核对原操作")
        // The failed paid write is kept for a retry.
        assertNotNull(app.vm.pendingWrite)
        app.click("重试并核对原操作").waitFor("学生已创建")
        assertNull(app.vm.pendingWrite)
        assertFalse(app.has("重试并核对原操作"))
        assertEquals(1, StandIn.charges)
        assertEquals(start - 60_000, StandIn.balance())
        // Both attempts share one Idempotency-Key, and the server books a single charge.
        assertEquals(1, posts("teacher/students").map { it.header("Idempotency-Key") }.distinct().size)
        assertEquals(2, posts("teacher/students").size)
    }

    @Test
    fun paidFormsChargeNothingWithoutAConfirmedCurrentPriceAndEnoughBalance() {
        val app = AppDriver.signedIn().waitFor("退课学生").createForm()
        // Submitting unticked asks for the grade, days and charge to be reconfirmed.
        app.click("提交").waitFor("请重新确认本次年级、天数和实际扣款。")
        // Changing the days to 360 after ticking shows ¥1000.00 and drops the confirmation, so
        // this submit sends nothing.
        app.click("billing_confirmed").type("valid_days", "360").waitFor("¥1000.00").click("提交")
        assertTrue(posts("teacher/students").isEmpty())
        app.type("valid_days", "180")
        // The server price rises to 70_000; the submit still expects 60_000, is refused, and the
        // app shows ¥700.00.
        StandIn.setGradePrice("5", "180", 70_000)
        app.click("billing_confirmed").click("提交").waitFor("收费标准已变化").waitFor("¥700.00")
        StandIn.setBalance(50_000)
        // With 50_000 balance against 70_000, the next submit, sent without ticking again, is
        // refused for insufficient balance.
        app.click("提交").waitFor("老师余额不足，请先充值。")
        assertEquals(0, StandIn.charges)
        assertEquals(50_000, StandIn.balance())
        assertNull(app.vm.pendingWrite)
        // Each refused submit carried the price then on screen: 60_000, then 70_000.
        assertEquals(listOf(60_000, 70_000), posts("teacher/students").map { JSONObject(it.text).optInt("expected_price_cents") })
        StandIn.setBalance(start)
        // A 10-digit phone is refused on the device, so the POST count stays at 2.
        app.type("phone", "1391111000").click("提交").waitFor("请输入学生的11位手机号。")
        assertNull(app.vm.pendingWrite)
        assertEquals(2, posts("teacher/students").size)
        // The trailing space is trimmed before sending, and this third POST creates the student
        // with one charge.
        app.type("phone", "13911110003 ").click("提交").waitFor("学生已创建")
        assertEquals(1, StandIn.charges)
        assertNull(app.vm.pendingWrite)
        assertEquals("13911110003", JSONObject(posts("teacher/students").last().text).str("phone"))
    }
}
