package com.selvero.manfen.teacher

import com.selvero.manfen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun teacherSignsInAndOtherAttemptsAreRefused() {
        val app = AppDriver.launch()
        // An empty password is refused locally, so no auth/login request may appear.
        app.signIn("13800000001", "")
        assertTrue(app.has("请填写11位老师登录手机号和密码。"))
        assertTrue(StandIn.requests().none { it.apiPath == "auth/login" })
        app.type("login-password", "wrong-password").click("登录")
        assertTrue(app.has("手机号或密码错误。"))
        // An account that signs in but is not a teacher's is refused and signed out. An authorized
        // logout call ends the session it just opened.
        app.type("login-phone", "13800000003").type("login-password", "study123").click("登录")
        assertTrue(app.has("请使用老师账号登录。"))
        assertFalse(app.vm.loggedIn)
        assertTrue(StandIn.requests().any { it.apiPath == "auth/logout" && it.header("Authorization") != null })
        app.type("login-phone", "13800000001").type("login-password", "teach123").click("登录").waitFor("钱包")
        assertEquals(Page("students"), app.vm.page)
        assertTrue(app.vm.data.getJSONArray("items").length() > 0)
    }

    @Test
    fun firstSignInForcesANewPasswordThenSignsInWithIt() {
        val first = AppDriver.launch().signIn("13800000002", "init123").waitFor("首次登录 · 设置新密码")
        assertFalse(first.has("钱包"))
        val before = StandIn.requests().size
        val app = first.restart().waitFor("首次登录 · 设置新密码")
        // A restart with the saved session opens the form again without a refused profile call.
        assertEquals("", app.vm.error)
        assertTrue(StandIn.requests().drop(before).none { it.apiPath.startsWith("teacher/") })
        app.type("current_password", "init123").type("password", "fresh123").type("password_confirmation", "fresh124").click("提交")
        assertTrue(app.has("两次输入的密码不一致。"))
        app.type("password_confirmation", "fresh123").click("提交").waitFor("密码已修改，请使用新密码重新登录。")
        assertFalse(app.vm.loggedIn)
        app.signIn("13800000002", "fresh123").waitFor("钱包")
        assertNull(app.vm.form)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnce() {
        val app = AppDriver.signedIn()
        // After the access tokens expire, exactly one refresh call restores the session, and the
        // tab loads with no error shown.
        StandIn.expireAccessTokens()
        app.click("tab-0").waitFor("钱包")
        assertTrue(app.vm.loggedIn)
        assertEquals("", app.vm.error)
        assertEquals(1, StandIn.requests().count { it.apiPath == "auth/refresh" })
        assertEquals(Page("wallet"), app.vm.page)
    }
}
