package com.selvero.manfen.teacher

import com.selvero.manfen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun teacherSignsInToTheStudentsTab() {
        val app = AppDriver.launch().signIn("13800000001", "teach123").waitFor("钱包")
        assertEquals(Page("students"), app.vm.page)
        assertTrue(app.vm.data.getJSONArray("items").length() > 0)
    }
}
