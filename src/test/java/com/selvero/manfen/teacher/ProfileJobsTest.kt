/*
 * Drives the signed-in app through AppDriver and checks the wallet, the student-facing profile
 * form, avatar upload and reset, password change, logout and the course picker. Each test checks
 * both what is shown and the requests that StandIn recorded. Every AppDriver launch resets
 * StandIn, so no test depends on what another one did. The last two profile tests call
 * TeacherProfileUi and loadSquareJpeg directly, without a screen.
 */
package com.selvero.manfen.teacher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.selvero.manfen.stubs.StandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Opens the profile tab, tagged tab-3, as the default teacher. It waits for the student-facing
     * heading so the form is there before anything is typed.
     */
    private fun profileTab() = AppDriver.signedIn().click("tab-3").waitFor("学生看到的资料")

    /**
     * Keeps only PUT requests to teacher/profile. Both saved values and the multipart avatar
     * upload go this way. Tests count them to prove that a refused input sent nothing.
     */
    private fun puts() = StandIn.requests().filter { it.method == "PUT" && it.apiPath == "teacher/profile" }

    @Test
    fun walletListsBalanceChangesAndLoadsTheNextPage() {
        val app = AppDriver.signedIn().click("tab-0").waitFor("购买 刘思远 · 雅思 180天")
        assertTrue(app.has("-¥1500.00") && app.has("¥5000.00"))
        // This entry exists only on the second wallet page, so it must be missing before "load
        // more" is clicked.
        assertFalse(app.has("校区充值"))
        app.click("加载更多").waitFor("校区充值")
        assertTrue(StandIn.requests().any { it.path.endsWith("teacher/wallet?page=2") })
        // The first page's purchase row is still shown, so page two is added to the list rather
        // than replacing it. The load-more control is gone after the second page.
        assertTrue(app.has("购买 刘思远 · 雅思 180天") && !app.has("加载更多"))
    }

    @Test
    fun studentFacingProfileIsCheckedLocallyThenSaved() {
        val app = profileTab()
        // Five digits fail the local phone check. The error is set, and the empty puts() shows no
        // request went out.
        app.type("student_phone", "12345").click("保存学生资料")
        assertTrue(app.vm.error.startsWith("学生展示电话请填11位"))
        assertTrue(puts().isEmpty())
        app.type("student_phone", " 13912345678 ").type("student_alias", "王老师（英语）").click("保存学生资料").waitFor("资料已保存")
        val sent = JSONObject(puts().single().text)
        assertEquals("13912345678", sent.getString("student_phone"))
        assertEquals("王老师（英语）", app.vm.profile.getString("student_alias"))
        assertTrue(app.texts().contains("王老师（英语）"))
    }

    @Test
    fun pickedAvatarIsUploadedSquareAndDefaultRestored() {
        val app = profileTab()
        // A 300×200 image is not square. The 512×512 avatar that StandIn ends up holding shows the
        // app reshaped it before uploading.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://picker.test/portrait.png")
        // Lets the activity's content resolver open the PNG bytes under this uri, as if a picker
        // had supplied it.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        app.click("更换头像")
        val picking = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picking.intent.action)
        // Returns the picker result with the uri, as a user choosing a file would. Then the looper
        // is settled and the test waits for the background upload to finish.
        shadowOf(app.activity).receiveResult(picking.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.settle()
        app.waitFor("已上传")
        val avatar = StandIn.avatar()!!
        assertEquals(512 to 512, avatar.width to avatar.height)
        assertTrue(puts().single().header("Content-Type")!!.startsWith("multipart/form-data"))
        // Restoring the default avatar removes it from StandIn and sets avatar_url to JSON null in
        // the view model's profile.
        app.click("恢复默认头像")
        assertNull(StandIn.avatar())
        assertTrue(app.texts().contains("默认头像"))
        assertTrue(app.vm.profile.isNull("avatar_url"))
    }

    @Test
    fun voluntaryPasswordChangeEndsInSignInWithTheNewPassword() {
        val app = profileTab().click("修改登录密码")
        app.type("current_password", "teach123").type("password", "newpass9").type("password_confirmation", "newpass9").click("提交")
        app.waitFor("密码已修改，请使用新密码重新登录。")
        assertFalse(app.vm.loggedIn)
        // Signing in again with the new password works, which shows the change was stored and not
        // only the sign-out.
        app.signIn("13800000001", "newpass9").waitFor("钱包")
        assertTrue(app.vm.loggedIn)
    }

    @Test
    fun logoutWaitsForTheConfirmDialog() {
        val app = profileTab().click("退出登录").waitFor("退出当前账号？").click("取消")
        assertTrue(app.vm.loggedIn && !app.has("退出当前账号？"))
        // Cancel closed the dialog and kept the session. Only the confirm button signs out and
        // sends auth/logout.
        app.click("退出登录").click("确认退出").waitFor("已安全退出登录。")
        assertFalse(app.vm.loggedIn)
        assertTrue(StandIn.requests().any { it.apiPath == "auth/logout" })
    }

    @Test
    fun courseChoicesSearchWithinTheGrade() {
        val app = AppDriver.signedIn()
        app.vm.open(Page("courses", "1", owner = "5"))
        app.settle()
        app.waitFor("五年级上册词汇").click("加载更多").waitFor("小升初衔接")
        app.type("course-search", "分级阅读").click("搜索").waitFor("五年级分级阅读 6")
        // Search results replace the list, so earlier rows from outside the match are gone.
        assertFalse(app.has("五年级上册词汇") || app.has("三年级核心词汇"))
        assertTrue(StandIn.requests().last().path.contains("student_grade=5"))
        app.type("course-search", "雅思").click("搜索").waitFor("当前范围内暂无匹配课程")
    }

    @Test
    fun studentFacingValuesAreNormalizedOrRefused() {
        // Padded and blank values. prepareProfile trims text and turns blank optional fields into
        // JSON null.
        val values = json("student_name" to " 王老师 ", "student_alias" to "  ", "student_phone" to " ", "wechat" to " w ", "biography" to " 简介 ")
        val prepared = TeacherProfileUi.prepareProfile(values)
        assertEquals("王老师", prepared.getString("student_name"))
        // Blank alias and phone stay as keys holding null, not removed, so the save still sends
        // those fields.
        assertTrue(prepared.isNull("student_alias") && prepared.has("student_phone") && prepared.isNull("student_phone"))
        assertEquals("w" to "简介", prepared.getString("wechat") to prepared.getString("biography"))
        // Each case copies values by parsing it again and changes one key. Refused are a blank
        // name, a 101-character alias, a control character, and a phone that does not start with
        // 1.
        listOf("student_name" to " ", "student_alias" to "字".repeat(101), "student_alias" to "a\u0007", "student_phone" to "23912345678").forEach { (key, bad) ->
            assertThrows(IllegalArgumentException::class.java) { TeacherProfileUi.prepareProfile(JSONObject(values.toString()).put(key, bad)) }
        }
        // An empty student_name and a null alias fall back to name. A trimmed alias wins over
        // student_name.
        val profile = json("name" to "王老师", "student_name" to "", "student_alias" to null)
        assertEquals("王老师", TeacherProfileUi.displayName(profile))
        assertEquals("Miss Wang", TeacherProfileUi.displayName(profile.put("student_name", "王").put("student_alias", " Miss Wang ")))
    }

    @Test
    fun passwordChangeRefusalsKeepTheSession() {
        val app = profileTab().click("修改登录密码")
        app.type("current_password", "teach123").type("password", "newpass9").type("password_confirmation", "newpass8").click("提交")
        assertEquals("两次输入的密码不一致。", app.vm.error)
        // Five characters is under the six-character minimum. Like the mismatch above, it is
        // refused before any auth/password request.
        app.type("password", "abc12").type("password_confirmation", "abc12").click("提交")
        assertEquals("密码最低 6 位。", app.vm.error)
        assertTrue(StandIn.requests().none { it.apiPath == "auth/password" })
        // A wrong current password reaches the server. The refusal leaves the session signed in
        // and the form open.
        app.type("current_password", "wrong99").type("password", "newpass9").type("password_confirmation", "newpass9").click("提交")
        assertEquals("当前密码不正确。", app.vm.error)
        assertTrue(app.vm.loggedIn && app.vm.form != null)
    }

    @Test
    fun avatarImagesUnder128PixelsAreRefused() {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://picker.test/narrow.png")
        // Only the width, 127, is under 128. A 400-pixel height does not save the image.
        // runBlocking is needed because loadSquareJpeg suspends.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(127, 400, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { loadSquareJpeg(context, uri) } }
    }
}
